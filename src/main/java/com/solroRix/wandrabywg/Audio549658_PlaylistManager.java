/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age, SAVE writes the shared current playlist, and EXPAND rebuilds the
 * current playlist from four string-array resources and can then save the result. Each job moves
 * through PlaylistStatus values via setStatus, which keeps the status both in a field and in
 * private SharedPreferences, so the static getStatus helpers can read it from any component
 * without an instance. Results go out as local broadcasts carrying filename, playlist id or status
 * extras, and the static currentPlaylist is set before a success broadcast. CANCEL is handled on
 * the main thread in onStartCommand through the volatile loader, expander and cancelled fields,
 * which the worker checks around each job.
 */
package com.solroRix.wandrabywg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549658_PlaylistManager extends IntentService {
   
   private LocalBroadcastManager broadcastManager;
   /**
    * Written only by setStatus on the worker thread and read on the main thread by onDestroy,
    * hence volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader serves both loads and saves; onStartCommand and onDestroy reach it and the
    * expander from the main thread to cancel them.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared in this class; LOAD checks it after loading and
    * EXPAND checks it before building.
    */
   private volatile boolean cancelled;
   
   /**
    * Static so the playlist outlives each service instance, which IntentService stops once its
    * queue is empty; shared with callers of getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   public Audio549658_PlaylistManager() {
      super("Audio549658_PlaylistManager");
   }

   public static String getActionPrefix() {
      return "com.solroRix.wandrabywg.Audio549658.PlaylistManager.";
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns UNKNOWN when the key is absent, e.g. before any job has run; valueOf throws on a name
    * that is not a PlaylistStatus constant, so the key must only be written with status.name().
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.solroRix.wandrabywg.Audio549658.PlaylistManager", Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   /**
    * EXPANDING counts as loading too, so callers waiting on a load also wait while the playlist is
    * expanded.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(Playlist pl) {
      currentPlaylist = pl;
   }
   
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.LOAD", null, context, Audio549658_PlaylistManager.class);
      intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 accepts a saved playlist of any age
      intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      
      return intent;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A running save is left alone, anything else still in progress is cancelled
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
      // expander while an earlier intent is still inside onHandleIntent instead of waiting behind
      // it.
      if (intent != null) {
         String action = intent.getAction();
         if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // Every intent, CANCEL included, still goes to the IntentService queue, where onHandleIntent
      // does nothing for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
            // Without the extra, the default max age is one day.
            final long maxAge = intent.getLongExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               Playlist pl = loadPlaylist(filename, maxAge);

               // Checked after loadPlaylist returns: a cancel during the load leaves status at
               // LOADING inside loadPlaylist, and this branch replaces it with CANCELLED_LOADING
               // even when a playlist came back.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (pl != null) {
                  if (pl != null) {
                     Intent resultIntent = new Intent();
                     resultIntent.setAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before sending, so a receiver calling getCurrentPlaylist sees the newly
                     // loaded playlist.
                     currentPlaylist = pl;
                     resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
                     resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                     broadcastManager.sendBroadcast(resultIntent);
                  }
               }
               else {
                  // Reached for results such as STALE, NOT_FOUND or ERROR_LOADING; the status
                  // extra tells receivers which.
                  Intent resultIntent = new Intent();
                  resultIntent.setAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS", status.name());
                  resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(resultIntent);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
            // Saves whatever the static currentPlaylist holds; savePlaylist reports ERROR_SAVING
            // if it is null or the filename is null or empty.
            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is done in onStartCommand
         }
         else if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = currentPlaylist;
            if (pl != null) {
               Playlist epl = null;
               final String plID = pl.id;
               // Each id must name a string-array resource, as getStringArray throws
               // Resources.NotFoundException otherwise.
               final int filesResID = intent.getIntExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResID = intent.getIntExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResID = intent.getIntExtra("com.solroRix.wandrabywg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResID = intent.getIntExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String expandSaveFilename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
               // Saving after expansion also needs the boolean extra; a null filename passes this
               // test and is then rejected by savePlaylist with ERROR_SAVING.
               final boolean expandAndSave = !"".equals(expandSaveFilename) && intent.getBooleanExtra("com.solroRix.wandrabywg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, pl.id);
               }
               else if (pl != null) {
                  Resources res = getResources();
                  String[] files, titles, descriptions, trackTypes;
                  if (res != null) {
                     // The expander takes id and title from the current playlist and its other
                     // metadata just below; the tracks come from the four resource arrays.
                     expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                     if (expander != null) {
                        files = res.getStringArray(filesResID);
                        titles = res.getStringArray(titlesResID);
                        descriptions = res.getStringArray(descriptionsResID);
                        trackTypes = res.getStringArray(trackTypesResID);
                        
                        expander.description = pl.description;
                        expander.artwork = pl.artwork;
                        expander.author = pl.author;
                        expander.category = pl.category;
                        epl = expander.setTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Checked after the build, so a cancel from onStartCommand during setTracks or
               // build wins over any result.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plID);
               }
               else if (epl != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  AudioService.onPlaylistExpanded(pl);
                  if (epl != null) {
                     Intent resultIntent = new Intent();
                     resultIntent.setAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before sending, so receivers reading getCurrentPlaylist get the
                     // expanded playlist.
                     currentPlaylist = epl;
                     resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID", epl.id);
                     broadcastManager.sendBroadcast(resultIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                  // then SAVED or ERROR_SAVING.
                  if (expandAndSave) {
                     savePlaylist(epl, expandSaveFilename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, plID);
               }
            }
            else {
               // No current playlist to expand, so the error carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
      }
   }
   
   /**
    * Returns the playlist only when it is fresh enough, otherwise null with status STALE,
    * NOT_FOUND or ERROR_LOADING; if the loader ends cancelled it returns null and leaves status
    * unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist pl = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before load, so the age is measured from when the request began.
            final long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               final long fileAge = startTime - loader.timestamp;
               // With maxAge one day (86,400,000 ms), a file stamped 2 hours earlier gives fileAge
               // 7,200,000 and is FRESH; one stamped 25 hours earlier gives 90,000,000 and is
               // STALE, as is any timestamp after startTime, which makes fileAge negative.
               if ((maxAge <= 0L) || (fileAge >= 0L && fileAge <= maxAge)) {
                  pl = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(pl);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
                  pl = null;
               }
            }
            else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return pl;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException leaves savedIt false and ends in
    * ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist pl, String filename) {
      boolean savedIt = false;
      if ((pl != null) && (filename != null && !"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so while status is SAVING onDestroy leaves this save
         // running.
         loader = new Playlist.PlaylistLoader(pl);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               savedIt = true;
               Intent resultIntent = new Intent();
               resultIntent.setAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_SAVED");
               resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
               resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(resultIntent);
            }
            catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }
      if (!savedIt) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * Filename and id extras are added only when non-null, so receivers must expect either to be
    * missing; the status extra is always present.
    */
   private void broadcastError(String filename, String playlistID) {
      Intent resultIntent = new Intent();
      resultIntent.setAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.ERROR");
      resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
      resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistID != null) {
         resultIntent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }
      broadcastManager.sendBroadcast(resultIntent);
   }

   /**
    * Updates this instance's field and persists the name for getStatus; commit writes
    * synchronously, so the value is stored before the job's next step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.solroRix.wandrabywg.Audio549658.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager intents whose actions begin with the
 * action prefix. A load reads a playlist file, rejects it as stale when a positive maximum age is
 * exceeded, and stores the result in a static current playlist. An expand rebuilds that current
 * playlist with tracks taken from four string-array resources and may then save it; a save writes
 * the current playlist to a file. Every status change goes through setStatus, which also persists
 * the status name to shared preferences so the static status queries can be answered from any
 * context. A cancel request is caught in onStartCommand on the main thread, where it flags the
 * instance and marks the running loader or expander cancelled before the intent is queued.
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

/**
 * An {@link IntentService} subclass for handling asynchronous requests by clients asking to
 * load, expand or save playlists.
 * <p/>
 */
public class Audio549662_PlaylistManager extends IntentService {

   /**
    * The status is persisted under this preferences file and key so readStatus and the is* queries
    * can report it without a service instance.
    */
   private static final String SHARED_PREFS = "com.solroRix.wandrabywg.Audio549662.PlaylistManager";
   private static final String PREF_PLAYLIST_STATUS = "STATUS";

   /**
    * Request actions and outgoing broadcast actions (prefix plus "broadcast." and a name) share
    * this prefix; getActionPrefix exposes it to receivers.
    */
   private static final String ACTION_PREFIX = "com.solroRix.wandrabywg.Audio549662.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

   // extras use a prefix without the service ID
   private static final String EXTRA_PREFIX = "com.solroRix.wandrabywg.PlaylistManager.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
   private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
   
   /**
    * Kept in memory alongside the persisted copy so error and not-loaded broadcasts can attach the
    * latest status name; volatile because onDestroy reads it on the main thread while requests
    * update it on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so the playlist produced by a load or expand outlives this service instance and is
    * the input to later expand and save requests.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * The loader and expander are volatile because onStartCommand and onDestroy, on the main
    * thread, mark them cancelled while the worker thread is using them.
    */
   private volatile Playlist.PlaylistLoader loader;
   
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set by a cancel request in onStartCommand, then checked after a load and before an expand.
    */
   private volatile boolean cancelled;
   
   
   /**
    * Generate a 'load playlist' intent.
    * <p/>
    *
    * @param context The context in which the playlist should be loaded.
    * @param filename the name of the file to load the playlist from.
    *
    * @return a new Intent for use with this service.
    */
   static Intent createLoadIntent( final Context context,
                                   final String filename ) {
      Intent intent = new Intent( Audio549662_PlaylistManager.ACTION_LOAD, null, context, Audio549662_PlaylistManager.class );

      // all params as extras...
      intent.putExtra( EXTRA_FILENAME, filename );
      // A maximum age of 0 switches off the staleness check in loadPlaylist, so this intent
      // accepts a file of any age; without this extra onHandleIntent would fall back to one day.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

      return intent;
   }
   
   /**
    * Attempt to load a playlist from a file.
    * <p/>
    *
    * @param filename the name of the file to load the playlist from.
    * @param maxAgeMillisecs if provided, if the playlist is older than this many milliseconds, it is considered 'stale'.
    * @return the loaded playlist, if it could be loaded, null otherwise.
    */
   private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {

      Playlist pl = null;

      // Stored in the field rather than a local so a cancel request can reach this loader while
      // load runs.
      loader = new Playlist.PlaylistLoader();

         if ( this.loader != null ) {
         try {
            final long loadStartTime = System.currentTimeMillis();

            loader.load( this, filename );

            // A failed loader also yields null, with ERROR_LOADING as the reason.
            if ( !loader.isCancelled() && !loader.hasFailed() ) {
               pl = null;

               // Age is measured from when loading began back to the loader's timestamp. Example:
               // with a limit of 86,400,000 ms and a timestamp two days old, age is 172,800,000
               // ms, so the status becomes STALE and null is returned; a negative age, meaning a
               // timestamp in the future, is also STALE.
               final long loadedAge = loadStartTime - loader.timestamp;

               if ( ( 0 < maxAgeMillisecs ) &&
                       ( ( 0 > loadedAge ) || ( loadedAge > maxAgeMillisecs ) ) ) {
                  setStatus( PlaylistStatus.STALE );
                  pl = null;
               } else {
                  pl = this.loader.getPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
                  // AudioService is told about the playlist before onHandleIntent sends the
                  // PLAYLIST_LOADED broadcast.
                  AudioService.onPlaylistLoaded( pl );
               }
            } else if ( loader.hasFailed() ) {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
         } catch ( FileNotFoundException fnfex ) {
            // A missing file gets its own NOT_FOUND status instead of the general loading error.
            setStatus( PlaylistStatus.NOT_FOUND );
         } catch ( IOException ioex ) {
            ioex.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      // Null on every path except a fresh load; a cancelled loader sets no status here, leaving
      // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
      return pl;
   }

   /**
    * Receivers append names such as broadcast.PLAYLIST_LOADED or broadcast.ERROR to this prefix to
    * build their intent filters.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   public Audio549662_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audio549662_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist( final Playlist newPlaylist ) {
      currentPlaylist = newPlaylist;
   }
   
   /**
    * Read the status of the service.
    * <p/>
    *
    * @param context the context for accessing settings.
    */
   static PlaylistStatus readStatus( final ContextWrapper context ) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences settings = context.getSharedPreferences( SHARED_PREFS,
              MODE_PRIVATE );
      if ( ( null != settings ) &&
           ( settings.contains( PREF_PLAYLIST_STATUS ) ) ) {
         // Stored values are constant names written by setStatus, so valueOf maps them back; a
         // missing key leaves UNKNOWN.
         status = PlaylistStatus.valueOf( settings.getString( PREF_PLAYLIST_STATUS,
                                                              PlaylistStatus.UNKNOWN.name() ) );
      }

      return status;
   }

   /**
    * These queries read the persisted status, not the instance field, so they work from any
    * component with a ContextWrapper and reflect the last status written, even after the service
    * has stopped.
    */
   static boolean isLoadingOrExpanding( final ContextWrapper context ) {
      PlaylistStatus status = readStatus( context );

      return ( status == PlaylistStatus.LOADING )
              || ( status == PlaylistStatus.EXPANDING );
   }

   static boolean isExpanding( final ContextWrapper context ) {
      PlaylistStatus status = readStatus( context );

      return ( status == PlaylistStatus.EXPANDING );
   }

   static boolean isSavingOrExpanding( final ContextWrapper context ) {
      PlaylistStatus status = readStatus( context );

      return ( status == PlaylistStatus.SAVING )
              || ( status == PlaylistStatus.EXPANDING );
   }

   private void savePlaylist(  final Playlist pl,
                               final String filename  ) {
      // A null playlist, null filename or empty filename all end as ERROR_SAVING with an error
      // broadcast carrying whatever filename was given.
      if ( ( pl == null ) || ( filename == null ) || "".equals( filename ) ) {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename,
                         null );
      } else {
         setStatus( PlaylistStatus.SAVING );

         // The playlist is wrapped in a fresh loader that replaces the field, so a cancel request
         // during the save targets this loader, while onDestroy leaves it alone because the status
         // is SAVING.
         loader = new Playlist.PlaylistLoader(pl);
         if ( loader == null ) {
            return;
         }
         try {
            if ( false ) throw new IOException();
            loader.save( this, filename);

            setStatus( PlaylistStatus.SAVED );

            // Broadcast an intent to inform any registered RECEIVERS that playlist has been saved
            final Intent savedIntent = new Intent();
            savedIntent.setAction( Audio549662_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
            savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Receivers get the filename so they can tell which save finished.
            savedIntent.putExtra( Audio549662_PlaylistManager.EXTRA_FILENAME, filename );
            localBroadcastManager.sendBroadcast( savedIntent );
         } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename,
                            null );
         }
      }
   }
   
   private void setStatus( final PlaylistStatus newStatus ) {

      // The field is set first and the preference is written synchronously with commit, so a
      // status query made right afterwards sees the new value.
      this.status = newStatus;

      final SharedPreferences settings = getSharedPreferences(  SHARED_PREFS,
              MODE_PRIVATE );
      if ( null != settings ) {
         final SharedPreferences.Editor settingsEditor = settings.edit();
         if ( null != settingsEditor ) {
            settingsEditor.putString( PREF_PLAYLIST_STATUS, newStatus.name() );
            settingsEditor.commit();
         }
      }
   }
   
   private void broadcastError ( final String filename,
                                 final String playlistId ) {
      // Broadcast an intent to inform any registered RECEIVERS that service has encountered an error
      final Intent errorIntent = new Intent();

      errorIntent.setAction( ACTION_PREFIX+"broadcast.ERROR" );
      errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
      // The status comes from the field, so callers must call setStatus before broadcastError for
      // the broadcast to carry the right reason.
      errorIntent.putExtra( EXTRA_STATUS, status.name() );
      // Filename and playlist id are attached only when known: load and save errors pass a
      // filename, expand errors a playlist id.
      if ( filename != null ) {
         errorIntent.putExtra( EXTRA_FILENAME, filename );
      }
      if ( playlistId != null ) {
         errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }

      localBroadcastManager.sendBroadcast( errorIntent );
   }
   
   @Override
   public void onCreate() {
      super.onCreate();

      // Every broadcast goes through this manager; IntentService calls onCreate before any intent
      // is handled, so it is ready in time.
      this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled unless the status is SAVING, in which case
      // a save in progress is not interrupted; an active expander is always cancelled.
      if ( ( PlaylistStatus.SAVING != this.status ) &&
           ( this.loader != null ) &&
           ( ( this.loader.isPending() ) ||
             ( this.loader.isRunning() ) ) ) {
         // Marks the loader cancelled so that load or save still running on the worker
         // thread can stop.
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( ( this.expander != null ) &&
           ( ( this.expander.isRunning() ) ||
             ( this.expander.isPending() ) ) ) {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Handles the load, expand and save requests; cancelling is handled in {@link #onStartCommand}.
    * <p/>
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action )) {
         // LOADING is recorded before the filename is checked, so status readers see the request
         // even if it fails at once.
         setStatus( PlaylistStatus.LOADING );

         final String filename =
                 intent.getStringExtra( EXTRA_FILENAME );
         // Without the extra the limit is one day; createLoadIntent always sets 0, which disables
         // the limit.
         final long maxAgeMillisecs =
                 intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                         DateUtils.DAY_IN_MILLIS );

         if ( ( filename == null ) || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( filename,
                    null );
         } else {
            final Playlist pl = loadPlaylist( filename,
                    maxAgeMillisecs );
            // Cancellation can come from the flag set by onStartCommand, from the loader being
            // marked cancelled, or from a cancelled expander; any of them discards the result,
            // even a loaded playlist, as CANCELLED_LOADING.
            if ( !this.cancelled &&
                    ( loader == null || !loader.isCancelled() ) &&
                    ( expander == null || !expander.isCancelled() ) ) {
               if (pl != null) {
                  if ( pl != null ) {
                     // Broadcast an intent to inform any registered RECEIVERS that playlist has been loaded successfully
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is replaced only on a successful load and before the
                     // broadcast, so receivers can read it through getCurrentPlaylist.
                     this.setCurrentPlaylist(pl);
                     loadedIntent.putExtra( EXTRA_FILENAME, filename );
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                     localBroadcastManager.sendBroadcast(loadedIntent);
                  }
               } else {
                  // Broadcast an intent to inform any registered RECEIVERS that playlist has NOT been loaded
                  final Intent loadedIntent = new Intent();
                  loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                  // ERROR_LOADING, as set in loadPlaylist.
                  loadedIntent.putExtra( EXTRA_STATUS, status.name() );
                  loadedIntent.putExtra( EXTRA_FILENAME, filename );
                  localBroadcastManager.sendBroadcast(loadedIntent);
               }
            } else {
               setStatus( PlaylistStatus.CANCELLED_LOADING );
               broadcastError(filename,
                       null);
            }
         }
      } else if ( ACTION_EXPAND.equals( action )) {
         setStatus(PlaylistStatus.EXPANDING);

         // Expansion works on the static current playlist, so a load must have succeeded first;
         // without one the request ends as ERROR_EXPANDING with no filename or id.
         final Playlist originalPlaylist = getCurrentPlaylist();
         String originalPlaylistId = null;
         Playlist expPlaylist = null;

         if ( originalPlaylist != null ) {
            originalPlaylistId = originalPlaylist.id;
            // Callers must supply all four resource ids; an absent id defaults to 0, which is not
            // a valid resource id.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID,
                                                       0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID,
                                                        0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
                                                              0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
                                                            0 );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Saving is requested only when the flag is set and the filename is not empty.
            // Example: a null filename with the flag set passes this test, and savePlaylist then
            // ends in ERROR_SAVING.
            final boolean saveAfterExpanding = ( !"".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                                  false ) );
            
            // TODO handle any non-null where any of the others are null?

            if ( cancelled ) {
               expPlaylist = null;
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError(null,
                       originalPlaylist.id);
            } else if ( ( originalPlaylist != null ) ) {
               final Resources resources = this.getResources();

               if ( null != resources ) {
                  // The expander starts from the original id and title; description, category,
                  // source and artwork are copied over below, and the tracks come from the four
                  // resource arrays passed together to setTracks.
                  expander = new Playlist.PlaylistExpander( originalPlaylist.id,
                                                            originalPlaylist.title );

                  if ( expander != null ) {
                     final String[] files =
                             resources.getStringArray( filesResId );
                     final String[] titles =
                             resources.getStringArray( titlesResId );
                     final String[] descriptions =
                             resources.getStringArray( descriptionsResId );
                     final String[] trackTypes =
                             resources.getStringArray( trackTypesResId );
                     final Playlist.PlaylistExpander currentExpander = expander;
                     currentExpander.description = originalPlaylist.description;
                     currentExpander.category = originalPlaylist.category;
                     currentExpander.source = originalPlaylist.source;
                     currentExpander.artwork = originalPlaylist.artwork;
                     expPlaylist = currentExpander.setTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // A cancel that marks the expander during the build takes priority over a built
            // playlist and ends as CANCELLED_EXPANDING.
            if ( ( expander != null ) && expander.isCancelled() ) {
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError(null,
                       originalPlaylistId);
            } else {
               if (expPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the original playlist, before the current playlist is
                  // replaced by the expanded one.
                  AudioService.onPlaylistExpanded(originalPlaylist);

                  if (expPlaylist != null) {
                     // Broadcast an intent to inform any registered RECEIVERS that playlist has been expanded
                     final Intent response = new Intent();
                     response.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                     response.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one, so a later save request
                     // writes the expanded version.
                     this.setCurrentPlaylist(expPlaylist);
                     response.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
                     localBroadcastManager.sendBroadcast(response);
                  }

                  // Saving after expanding moves the status on from EXPANDED through SAVING to
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expPlaylist,
                             filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null,
                          originalPlaylistId);
               }
            }
         } else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError(null,
                    null);
         }

      } else if ( ACTION_SAVE.equals ( action )) {

         // Saves the static current playlist; if none has been loaded or expanded, savePlaylist
         // reports ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);

         final Playlist pl = getCurrentPlaylist();
         final String filename = intent.getStringExtra( EXTRA_FILENAME );

         savePlaylist( pl,
                       filename );
      } else if ( ACTION_CANCEL.equals( action )) {
         // cancelling is handled in onStartCommand
      }

      return;
   }

   @Override
   public int onStartCommand( Intent intent,
                              int flags,
                              int startId ) {
      // onStartCommand runs on the main thread as each intent arrives, before IntentService queues
      // it, so a cancel takes effect at once instead of waiting behind the running request.
      if ( ( intent != null ) &&
           ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {

         // Will need to cancel loading and/or expanding so suspend current operation (if it is currently in progress)
         this.cancelled = true;
         if ( this.loader != null ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if ( this.expander != null ) {
            this.expander.cancel();
         }
         // Stopping the service leads to onDestroy, which repeats the cancellation checks on the
         // loader and expander.
         this.stopSelf();
      }
      
      // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand( intent,
                                   flags,
                                   startId );
   }

}

/*
 * Drives a music player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and follows both through local broadcasts. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio549658_PlaylistManager, which replies with broadcasts that swap in a new Playlist object.
 * onStart binds the services and registers four receivers, and onStop undoes both, so service
 * calls only reach live objects between those two callbacks. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local and the service playlist. A per-track context
 * menu routes by group id to ringtone setting (behind write-settings and storage permission
 * steps), sharing, a track info dialog pair, and play, download and cache actions.
 */
package com.solroRix.wandrabywg;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listeners: clicks on the player buttons, row taps from AudioListAdapter, and
 * row long-presses that build the context menu. It also holds the service connections and the
 * receivers that keep the screen in step with the services.
 */
public class Audio549658 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {

    private static boolean flagDefault = true;
    /**
     * getEventName appends this to "audio", giving "audio_event".
     */
    private static final String EVENT_ACTION_SUFFIX = "_event";
    /**
     * Merged into the cache service's data by loadAndMerge, right after switchCurrent, each time
     * the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio549658_cache.dat";

    /**
     * One file name used for every load, save and expand request sent to the playlist manager, and
     * for the load intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio549658_playlist.json";
    /**
     * Set as the name of every Playlist this screen builds, both from resources in onCreate and as
     * the seed for expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio549658/playlist_992115_591227_549658";

    /**
     * Key under which setShuffleMode stores the ShuffleMode name in the getPrefs file;
     * getShuffleMode reads it back.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the RepeatMode name in the same preferences file, written by setRepeatMode and read
     * by getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Every receiver below is registered through this instance, so only local in-app broadcasts
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while its receiver is unregistered; onStart registers it only
     * when null and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared against the
     * no_track string to decide whether the title should be refreshed or cleared.
     */
    private String statusText;
    /**
     * Content view of info dialog 2. It exists only after onCreateDialog(2) has run, so every user
     * checks it for null.
     */
    private View trackInfoView;
    /**
     * The six trackInfo strings fill the sections of info dialog 2 and are saved and restored with
     * the instance state, so the dialog reopens with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. Cancelling progress dialog 3 or destroying the screen cancels it; a
     * new fetch replaces it in onPrepareDialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is not queried again by hasNewUrl. Declared
     * volatile so a write from another thread is seen here. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Set to 1, 2 or 3 (ringtone, notification, alarm) while a sound request waits for a
     * permission step, and -1 otherwise. Each dialog outcome and each permission result puts it
     * back to -1.
     */
    private int pendingRequestCode;
    /**
     * Track index belonging to pendingRequestCode, with the same -1 meaning no request is waiting.
     */
    private int pendingTrackIndex;
    /**
     * At most one cache sync runs at a time: startCacheSync cancels the previous task before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource track list needs the playlist manager to expand it. It then decides
     * whether playlists are loaded from or saved to PLAYLIST_FILENAME.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or adapter refresh to start track 0. onCreate sets it
     * false, and every place that reads it clears it afterwards.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when the screen is retained across a configuration change, and cleared again by onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Records a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Controls whether the refresh action stays in the options menu. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It takes priority
     * over playFirstOnConnect and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh item whose action view is expanded and collapsed to show expansion progress;
     * null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from the moment info dialog 2 is shown until it is confirmed or cancelled. It is saved,
     * and restoring it blocks the one-day cache limit in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is parcelled into
     * the saved state so the fetch can restart after recreation.
     */
    AudioItem pendingTrack;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheLink;
    /**
     * Views cached on first lookup. onStop drops seekBar and trackTitleView so the next
     * updatePlayerUi looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
     * them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.
     */
    int defaultColor = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Starting icon color. applyThemeColors replaces it with the swatch color or the toolbar
     * theme's text color, and leaves it unchanged when neither is available.
     */
    private int iconColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from the toolbar theme and iconColor.
     */
    private int accentColor = -536870913;
    /**
     * Swatch color from onToolbarSwatchReady, painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the time between
     * bindService and that callback, so onStop unbinds even when the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the creation of context menu entries and the handling of their
     * selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses whether the options menu keeps the share item as an always-shown action or removes
     * it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread. It is used
     * to move dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Built in the constructor. Its runnable flips the current time label's visibility on each
     * tick while playback is paused.
     */
    private Blinker blinker;
    /**
     * Visibility the next blink tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    private Runnable progressUpdater;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Runs when AudioService binds. It adopts or hands over the playlist, then handles any pending
     * automatic play and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is reached through the binder's reference, and every later use checks
            // audioService for null.
            audioService = (AudioService) serviceBinder.service.get();
            Audio549658.this.serviceBound = true;
            // Runs before any playlist swap; updatePlayerUi shows the idle state itself when the
            // service is not on this playlist.
            updatePlayerUi();
            
            // A service left paused on this playlist gets the blinking time label again, because
            // blinking stopped when the old screen went away.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // The service keeps a non-empty playlist that isSameAs ours. The screen then switches
            // to the service's object so both share one current index and one set of states. When
            // the service has no playlist, or an empty one, it gets ours. A non-empty playlist
            // that differs is left playing and is not replaced.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        Audio549658.this.playlist = p;
                        // startIndex 0 with autoplay off hands over the list without starting
                        // playback; playback starts only through an explicit play request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track wins over playFirstOnConnect. Both flags are cleared so
                // a later reconnect, for example after onStop and onStart, does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The persisted modes may differ from the service's, so the indicators are redrawn
            // from preferences after each connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. onStop's unbind check still sees bindRequested and
            // unbinds the connection.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It loads cache data and then reconciles the playlist with
     * it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;

            // The order matters: switch to the shared cache file, merge this screen's own cache
            // file into it, and only then sync, so the sync sees the merged entries.
            audioCacheService.switchCurrent("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Only the flag and cacheLink are reset; audioCacheService keeps its reference, and
            // the menu actions check it for null.
            cacheLink = null;
        }
    };

    /**
     * Both pending fields start at -1, which means no sound request is waiting for a permission.
     */
    public Audio549658() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        // Each tick applies the visibility stored in blinkVisible, then flips it. Example: a tick
        // with blinkVisible false hides the label and sets it true, and the next tick shows the
        // label again.
        blinker = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility = View.INVISIBLE;

                    if (blinkVisible)
                    {
                        visibility = View.VISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Moves the seek bar and the time label from the service's position. The runnable reposts
        // itself every 1000 ms only while the service is playing, so it stops by itself after a
        // pause or a stop.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    String time;
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus EVENT_ACTION_SUFFIX.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + EVENT_ACTION_SUFFIX;
    }

    /**
     * Dispatches the player control buttons by view id. Transport actions go to the service as
     * started-service intents, or move only the local cursor when the service is on another
     * playlist.
     */
    @Override
    public void onClick(View view)
    {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index. Example: with no playlist the index sent is 0, and with current index 4 it is 4.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                playerIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it holds, with no
                // isPlayingCurrentPlaylist check.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // On our playlist the service moves to the previous track. Otherwise only the local
            // cursor moves and the rows redraw, with no playback. With no playlist a toast reports
            // the error.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same three-way choice as prev. The local advance passes MANUAL as the reason.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL. The
            // string passed is shown as a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen comes from the shared static checker, queried with
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored and the permission is checked again. If it was
        // granted and a request is pending, that request goes on to the storage permission step;
        // if it was refused, the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } 
            else 
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id picks the action, as set up in
        // onTrackContextMenu. Id -1 is no track and goes to super.
        int menuItemIndex = item.getItemId();
        Intent shareIntent;

        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are the groups onTrackContextMenu adds. The other groups each map to
        // one play, pause, stop, reset, download, cancel or delete action on the track.
        int group = item.getGroupId();

        switch (group) {

            // Groups 1 to 3 share one path. With write-settings access it goes straight to the
            // storage permission check; without it the user is first asked to grant write
            // settings, and onActivityResult resumes the request.
            case 1://MENU_GROUP_RINGTONE
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case 2://MENU_GROUP_NOTIFICATION_SOUND
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case 3://MENU_GROUP_ALARM_SOUND
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            // Shares a plain-text description of the chosen track through ACTION_SEND. A missing
            // playlist or item gives an error toast instead, and then no intent is started.
            case 4://MENU_GROUP_SHARE
                if (shareMenuEnabled) {
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String trackDescString = describeTrack(audioItem);
                            if (trackDescString.length() == 0) {
                                String siteTitle = AppInfo.getAppName(this, defaultColor);
                                trackDescString = getString(R.string.listening_to, siteTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3. onPrepareDialog(3) starts the actual
            // fetch for pendingTrack, so the order of these two lines matters.
            case 6://MENU_GROUP_TRACK_INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Both groups play the row's track and do the same thing.
            case 14:
            case 15:
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pauses only when the service is on this playlist and the chosen row is its
                // current track; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;

            case 17:

                // The same guard as pause, so stop affects only the service's current track on
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;

            case 18:

                // Resets a track's saved position to 0. For the track being played the service
                // seeks to 0 and the cache entry is reset as well. For another track only the
                // cache entry is reset, which needs the bound cache service. Rows redraw only when
                // one of these resets happened.
                if (audioService != null && playlist != null) {
                    boolean positionWasReset = false;

                    boolean isSameAsAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayingCurrentPlaylistTrack = isSameAsAudioServicePlaylist && playlist.isCurrentIndex(menuItemIndex);

                    if (isPlayingCurrentPlaylistTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
                        }
                        positionWasReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
                        positionWasReset = true;
                    }

                    if (positionWasReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:

                // Download and then play. It runs only for downloadable, non-live items. The PLAY
                // intent names the track index, the playlist id and the manager's action prefix,
                // and carries a PendingIntent of a LOAD request for PLAYLIST_FILENAME.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents match on
                        // request code and intent filter but not on extras, so with flags 0 a
                        // reused code would return an earlier one holding another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        String trackUrl = audioItem.url;
                        int playerType = 0;

                        Intent playerIntent = new Intent("com.solroRix.wandrabywg.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", menuItemIndex);
                        playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", playerType);
                        if (p != null) {
                            playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_ID", p.id);
                            // The service finds this list by its id when the PLAY request comes (a fixed list is never saved to be loaded)
                            AudioService.onPlaylistLoaded(p);
                        }
                        // Lets the service address this screen's playlist manager.
                        playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_MANAGER_PREFIX", Audio549658_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.solroRix.wandrabywg.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio549658_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly. Otherwise an explicit
                            // DOWNLOAD intent carries the same URL, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackUrl, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", trackUrl);
                                cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            // When PendingIntent.getService returns null, the download is not
                            // started and an error toast is shown instead.
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:

                // Queues a download without playback. It follows the same rules as group 11:
                // downloadable, non-live items only, a direct call when bound and a DOWNLOAD
                // intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:

                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 19:

                // Deletes the track's cached copy, directly when bound and through a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class. Every handled group returns true even when its
            // guards skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549658_activity_title);

        // The controls layout is inflated into the stub. The code after it looks up the buttons by
        // id, so the inflation has to come first.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold buttons, so each lookup runs only while the field is still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled only once, from the app's accent color. It is later passed to AppInfo.getAppName
        // when a share text falls back to the app name.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // A saved state with the info dialog open, or with a pending info request, needs fresh
        // playlist data. This value later lowers the load age limit to 0.
        boolean needsFreshInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsFreshInfo = showingTrackInfo;

            // The keys must stay the same as in onSaveInstanceState. A missing key restores null,
            // false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needsFreshInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back in the title view before any service connection
            // exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not replay the launch's track.
        if (intent != null && savedInstanceState == null) {
            // Index of a track to play once the playlist and the service are ready; -1 when the
            // extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is not already loading, the playlist comes from either the manager or
        // the resources. When it is loading, the answer arrives later as a broadcast, so only the
        // flags and the spinner are set here.
        if (!Audio549658_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549658_track_types, R.array.Audio549658_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for playlists that can be expanded.
                needRefreshAction = true;
                // One day is the age limit for the saved file. A
                // limit of 0 is passed instead while the track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !needsFreshInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Builds the fixed playlist straight from the resource arrays, with the persisted
                // modes, and binds it to the list at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_ID;
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio549658_track_files, R.array.Audio549658_track_titles, R.array.Audio549658_track_descriptions, R.array.Audio549658_track_types);
                resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The flags are set only on a fresh start; after recreation they were already restored
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549658_track_types, R.array.Audio549658_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its progress indicator back.
            if (Audio549658_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        // Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog, fillTrackInfoFieldsText and
                // onSaveInstanceState can reach the dialog's fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Both OK and cancel clear showingTrackInfo, so the saved state no
                            // longer reopens the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the pending track. removeDialog discards
                // the dialog, so the next showDialog(3) builds a new one and prepares it again.
                // Nothing happens when no task exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (null != trackInfoTask)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // With sharing enabled, the share item is shown as an always-visible action with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier,
        // while refreshMenuItem was null, is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout slot that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The running info fetch is cancelled and the pending track dropped, so a late result does
        // not find a destroyed screen expecting it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unprocessed items fall through to the base class. The shuffle cases leave processed
        // false, so they reach super as well after changing the mode.
        boolean processed = false;
        int id = item.getItemId();

        switch (id) {

            case R.id.refresh:
                // Saves the scroll position first, because refreshPlaylistAdapter scrolls back to
                // it once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:

                // Prefers the service's track: "listening to" plus the title, unless the title is
                // empty or the no_track text, then the URL for web links. Without a service track,
                // the local current item is described. When everything is empty, the app name is
                // used. Example: title "Song" on a web link gives the listening_to text for
                // "Song", a space, and the URL.
                String trackDesc = "";
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDesc = describeTrack(playlist.getCurrentItem());
                }

                if (trackDesc.length() == 0) {
                    String siteTitle = AppInfo.getAppName(this, defaultColor);
                    trackDesc = getString(R.string.listening_to, siteTitle);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(i);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service whatever playlist it holds.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat items do nothing without a playlist, and are then passed to the base
                // class.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;

            default:
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Persists the scroll position, player state and current track each time the screen leaves
        // the foreground.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream status, description) has a heading, a
        // line and a text view. All three are shown when the string is non-empty and set to GONE
        // otherwise, so empty fields leave no gap.
        if (id == 2) {

            // Fills the dialog only while it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                View text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        ((TextView) text).setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // Preparing dialog 3 starts the fetch for pendingTrack. Live streams use
            // StreamInfoTask, asset tracks AssetTrackInfoTask and other tracks UrlTrackInfoTask.
            // With no pending track an error task is posted instead.
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                if (item.type.isLiveStream()) {
                    String liveUrl = item.url;

                    // A live stream whose URL equals lastBadUrl is not fetched again. The info
                    // dialog opens straight away with empty stream info.
                    if (hasNewUrl(liveUrl)) {
                        // The listener is given the item so it can report back through
                        // showTrackInfo with the right track.
                        pendingTrack = item;
                        Audio549658_TrackDataListener listener = new Audio549658_TrackDataListener(this, item);
                        trackInfoTask = new StreamInfoTask(listener);
                        trackInfoTask.execute(new String[]{liveUrl});
                    }
                    else {
                        showTrackInfo(item, TrackData.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    final Audio549658_TrackInfoListener infoListener = new Audio549658_TrackInfoListener(this, item);
                    // Asset paths are relative to the playlist's folder when one is set.
                    // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        // Asset
                        trackInfoTask = new AssetTrackInfoTask(infoListener);
                        String fileName = "";
                        try {
                            fileName = item.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. That case is handled in the catch below.
                            AssetFileDescriptor assetFD = getAssets().openFd(fileName);
                            AssetFileDescriptor[] assetFDs = new AssetFileDescriptor[]{assetFD};
                            ((AssetTrackInfoTask) trackInfoTask).execute(assetFDs);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the request is dropped and
                            // Audio549658_TrackSetupTask is posted to run on the main thread after this
                            // callback.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio549658_TrackSetupTask(this, item));
                            }
                        }
                    }
                    else {
                        // URL
                        trackInfoTask = new UrlTrackInfoTask(infoListener);
                        // Any non-asset, non-live track is fetched by its URL.
                        String fileUrl = item.url;
                        trackInfoTask.execute(new String[]{fileUrl});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio549658_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle radio item matching the persisted mode. Every mode other than
        // SEQUENTIAL counts as shuffle on.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {

            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem menuItem;

                // Checks the matching repeat radio item. Any mode other than ONE_TRACK and
                // ALL_TRACKS checks the off item.
                switch (repeatMode) {

                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;

                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;

                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the sound request codes used by checkPermissionAndSetSound. The result
        // array is empty when the request was interrupted, so its length is checked before the
        // first entry is read.
        switch (requestCode) {
            case 1://REQUEST_SET_RINGTONE

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2://REQUEST_SET_NOTIFICATION

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3://REQUEST_SET_ALARM

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including refusals and foreign codes, so a stale index is never
        // reused by a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {

        super.onRestart();

        // Only expandable playlists refresh on restart. An EXPANDED status expands again and a
        // SAVED status reloads the file with the one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio549658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being kept across a configuration change; onPause clears the
        // mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only when non-null; onCreate takes a restored pending track as a reason to
        // refetch.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is up and its view exists;
        // otherwise the old trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Refreshed on every start, so a setting changed elsewhere applies when the screen comes
        // back.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The audio service is bound, not started; the START action and player type 0 go along in
        // the binding intent. The pair of flags prevents a second bind while the first is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.solroRix.wandrabywg.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            i.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", playerType);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it.
            Intent i = new Intent("com.solroRix.wandrabywg.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(i);
            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache broadcasts: LOADED reruns the cache sync and STATUS_CHANGE redraws the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Playback broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroRix.wandrabywg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solroRix.wandrabywg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solroRix.wandrabywg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Manager replies to load, expand and save requests, including errors.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service state is known. Before the connection this is
        // the idle state.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves the playlist file only for expandable playlists, and not while the manager is
        // saving or expanding, which would race with that work.
        boolean saveFile = playlistExpandable && !Audio549658_PlaylistManager.isSavingOrExpanding(this);
        if (saveFile) {
            savePlaylist();
        }

        // The background sync reads this screen's fields, so it is cancelled before the services
        // are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, then resets both flags so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes later lookups fetch them fresh from the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int normalSwatchColor, int bodyTextSwatchColor) {

        // -1 means no swatch color; the controls bar then keeps its background.
        if (normalSwatchColor != -1) {
            toolbarColor = normalSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Passes the body text swatch on; -1 there makes applyThemeColors use the toolbar theme
        // instead.
        applyThemeColors(bodyTextSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int menuTrackIndex) {
        // Invalid indexes and a missing playlist add no entries, so no menu items are built for
        // them.
        if (playlist == null || !playlist.isValidIndex(menuTrackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(menuTrackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioItem != null) {
            // Every entry uses the track index as its item id and the action as its group id;
            // onContextItemSelected reads both back. The ringtone entry is added only on devices
            // with phone hardware.
            menu.add(6, menuTrackIndex, 0, R.string.audio_context_menu_track_info);
        }

        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(1, menuTrackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, menuTrackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, menuTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, menuTrackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {

        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the request so the permission result can resume it. When storage writing is not yet
     * allowed, it either explains and asks through a confirm dialog or asks the system at once.
     * The request code 1 to 3 travels with the permission request, so onRequestPermissionsResult
     * can map it back to a sound type.
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button requests the permission with the stored request
                            // code. Any other outcome drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549658.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With the permission already held, the sound is set right away and the pending
            // request is cleared.
            switch (requestCode) {
                case 1://REQUEST_SET_RINGTONE
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2://REQUEST_SET_NOTIFICATION
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3://REQUEST_SET_ALARM
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. A titled item gives
     * its title followed by the non-empty album, artist and year in parentheses, separated by
     * commas. Example: title "Song", album "Live", no artist, year Y gives "Song (Live, Y)". A web
     * link adds a space and the URL. An untitled item falls back to its URL, and with no URL an
     * empty description is passed to the format.
     */
    private String describeTrack(AudioItem audioItem) {

        String trackDesc = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }

                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }

                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                String trackResult;
                if (!hasAlbum && !hasArtist && !hasYear) {
                    trackResult = trackTitle;
                }
                else {
                    trackResult = trackTitle + " (";
                    if (hasAlbum) {
                        trackResult += trackAlbum;
                        if (hasArtist) {
                            trackResult += ", " + trackArtist;
                        }

                        if (hasYear) {
                            trackResult += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        trackResult += trackArtist;
                        if (hasYear) {
                            trackResult += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackResult += trackYear;
                    }

                    trackResult += ")";
                }

                if (audioItem.isWebLink()) {
                    if (trackResult.length() > 0) {
                        trackResult += " ";
                    }
                    trackResult += audioItem.url;
                }

                trackDesc = trackResult;
            }
            else {
                String liveUrl = audioItem.url;
                if (liveUrl != null && liveUrl.length() > 0) {
                    trackDesc = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setStreamTrackInfo(AudioItem item, TrackData info) {
        String shoutcastText;
        // The comparison uses !=, so only the exact object returned by TrackData.empty() counts
        // as no info.
        if (info != null && info != TrackData.empty()) {
            // The title gains two line separators and the current song title. Example: item
            // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". The status text
            // lists online state, current and unique listeners, the peak, the maximum and the
            // bitrate, one per line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are set to empty, so onPrepareDialog hides those sections for
        // streams.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler: remove progress
     * dialog 3, fill the fields, start at the top, and show info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackData info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.url);
                }
            });
        }
    }

    /**
     * The request behind progress dialog 3 is over. As in showTrackInfo, the task and pending track
     * are cleared, so a state save does not restore a finished request and preparing dialog 3 again
     * does not fetch again.
     */
    void hidePreparingTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * The info dialog that takes the place of the progress dialog opens at the top, as in
     * showTrackInfo. Dialog 3 is not shown again here: preparing it starts a fetch.
     */
    void showPreparingTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track info strings into the info dialog's text fields, so a dialog kept from an
     * earlier track opens with this item's text. onPrepareDialog shows or hides the sections.
     */
    void fillTrackInfoFieldsText() {
        // Each cast assumes the dialog layout holds all six text views with these ids.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    /**
     * A null URL never counts as new. Example: with lastBadUrl "u", hasNewUrl("u") is false and
     * hasNewUrl("v") is true.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Runs CacheSyncTask once the screen has both the playlist and the cache service.
     */
    private void startCacheSync() {
        // Needs both the playlist and the cache service. The first of them to arrive skips the
        // sync; the second one starts it.
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference is
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Passes only with a bound cache service and a non-empty name that exists as a file path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * is on a playlist that isSameAs newPlaylist but not isSameObject with ours, the playing item is
     * located again in newPlaylist. The service's index is used if it still points at the item
     * being played; otherwise the item is searched for, then its URL. If the service is on a
     * playlist that is not the same as newPlaylist, the method returns without replacing it.
     */
    private void updateAudioPlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is handed over directly without carrying over any
        // index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's state so the rows show the right playing
                // or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549658_PlaylistManager.class);

        // The manager gets an empty playlist carrying this screen's name, modes and class as the
        // seed for expansion. The track files, titles, descriptions and types come as resource ids
        // in the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_ID;
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio549658_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549658_track_files);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549658_track_titles);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549658_track_descriptions);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549658_track_types);

        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager also saves the expanded list to PLAYLIST_FILENAME. This is why the EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    /**
     * A LOAD reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The not-loaded case makes
     * the receiver expand instead. A max age of 0 is the value onCreate passes while restoring
     * track info.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.LOAD", null, this, Audio549658_PlaylistManager.class);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.solroRix.wandrabywg.Audio549658.PlaylistManager.action.SAVE", null, this, Audio549658_PlaylistManager.class);
        intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the playlist to save from this static slot, so it is filled before the
        // SAVE request starts.
        Audio549658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {

        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist. Each call then reruns
        // the cache sync for the new list.
        if (playlistView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549658);
            playlistView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // The scroll index is read from the activity's own preferences, where savePlaybackState
        // stored it. That file is separate from the getPrefs file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = this.audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(p);
                // Automatic play starts only when the service is stopped, or paused on another
                // playlist. Example: a service paused on this same playlist keeps its paused track
                // and the request is dropped. The flags are cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                Playlist p = this.audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(p);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }

                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Moves the local cursor first, even without a service, so the list shows the selection.
     * Playback starts only when the adapter has an item at the index and a service exists.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);
            // Clearing the view makes updatePlayerUi take the title from the service again, since
            // its title check treats a null view as stale.
            trackTitleView = null;

            // If no connection exists yet, the play intent is also bound; the connection callback
            // then redraws the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then persists
     * it. commit writes synchronously, so a read right after it sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {

        // Empty messages show no toast.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The view is looked up once and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Zeroes the bar and the label; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Without a service on this playlist, the controls fall back to idle: disabled bar,
            // play button, 0:00 times, no_track title, no blinking, rows redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            String time;
            // The bar's maximum is the track duration, so positions in the same unit map straight
            // onto it.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                int position;
                // The title is taken from the service only when the cached view is gone, nothing
                // was shown yet, or the shown text is no_track. Error messages and the now-playing
                // text set elsewhere are kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getTitle();
                    setTrackTitle(trackTitle);
                }

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                // A duration of -1 leaves the total label at 0:00.
                time = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTime(time);

                // Starts the one-second updater; it stops by itself once playback is no longer
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it is on this playlist, but the time label
            // follows the drag either way.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Forces the label visible, because the blinker may stop on a tick that hid it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int swatchColor) {

        // -1 takes the icon color from the toolbar theme's text color; any other value is used
        // directly.
        if (swatchColor == -1) {
            int attrResId = R.attr.toolbar_theme;
            int toolbarThemeResId = ThemeUtils.getResourceId(this, attrResId);

            if (toolbarThemeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            iconColor = swatchColor;
        }

        // The accent color defaults to the icon color and is replaced by the toolbar theme's
        // secondary color when the theme exists.
        accentColor = iconColor;
        int attrResId = R.attr.toolbar_theme;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, attrResId);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
        }

        ImageView imageView;
        TextView textView;

        // The transport buttons and time labels use the icon color. The shuffle and repeat
        // indicators start in the accent color, which marks their off state.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * SHUFFLE tints the indicator with the icon color and keeps its drawable. SEQUENTIAL and any
     * other mode restore the shuffle icon in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the icon
     * color, and ALL_TRACKS the repeat icon ending with the icon color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local list when turning shuffle on. The service's list is reshuffled only when
     * its order differs from ours, so two lists in the same order stay matched. Then the indicator
     * is redrawn and the mode persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        else {
            p = null;
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name must be a ShuffleMode constant, since valueOf throws for any other. The
     * fallback to playlist, service and SEQUENTIAL runs only when getPrefs returns null, because
     * valueOf never returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same rules as getShuffleMode: an unknown stored name throws, and the playlist, service and
     * OFF fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Named preferences file holding the two mode keys, separate from the activity preferences
     * used for the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solroRix.wandrabywg.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved as the scroll index. NO_POSITION, for example with
        // an empty list, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // Player state and current index are stored only when a playlist exists; the
                    // scroll index is stored either way.
                    editor.putString("playerState", playlist.playerState.name());
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live track, and
     * phone hardware for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type, and
     * SetRingtoneReceiver reports the outcome.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Asks the user first. On OK, the system write-settings screen opens for this app's package
     * with request code 50, and onActivityResult picks up the pending request. Every other outcome
     * clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.solroRix.wandrabywg"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Write-settings access is a runtime check only from API 23; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhone() {

        // Without a telephony manager the device is assumed to have a phone.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private void startRefreshProgress() {
        // When the refresh item does not exist yet, progressPending stays true and
        // onCreateOptionsMenu starts the spinner later.
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Playback broadcasts are ignored unless the service is on this screen's playlist, so another
     * playlist's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solroRix.wandrabywg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solroRix.wandrabywg.extra.STATE");
                intent.getIntExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
                AudioService.State state;
                // The STATE extra must hold a State constant name; a missing or unknown name makes
                // valueOf throw.
                state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and the service's title, and zeroes
                    // the progress for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTitle();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears the title to an empty string, unless it already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time label; Playing
                    // stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the rows so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int pos = intent.getIntExtra("com.solroRix.wandrabywg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText;
                nowPlayingText = intent.getStringExtra("com.solroRix.wandrabywg.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked when the title does not already show no_track, as the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.solroRix.wandrabywg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solroRix.wandrabywg.broadcast.ERROR".equals(action)) {

                // TRACK_CHANGED is ignored. ERROR shows the message in the title when one is
                // present.
                String errorMessage = intent.getStringExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists from the manager and answers its other results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playlistIsInUse = true;
                // Computed before the local playlist is replaced, because the check compares
                // against the old list. Example: no service gives false; a service on a list that
                // isSameAs ours gives true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsInUse = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist replaces the local one, with the persisted modes
                // applied. It is then synced to the service, bound to the adapter and saved back
                // to the file.
                Playlist p = Audio549658_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // Only a service that was playing the old list is switched to the new object.
                    if (playlistIsInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        // Playback paused on this playlist blinks its time label again after the
                        // swap.
                        boolean playlistsAreSame = isPlayingCurrentPlaylist();
                        if (playlistsAreSame) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as for a loaded list, minus the save, which the manager does after
                // expanding. The spinner is then stopped.
                boolean playlistIsInUse = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsInUse = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio549658_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solroRix.wandrabywg.Audio549658.PlaylistManager.broadcast.ERROR".equals(action)) {

                // SAVED is ignored. For ERROR, only a failed expansion needs action, which is
                // stopping the spinner; load and save errors change nothing here.
                String statusName = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the ringtone service's result broadcast into a success or failure toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.solroRix.wandrabywg.SetRingtoneService.ERROR".equals(action)) Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            } else Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to cache service broadcasts for this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is brought in line with the files; a state change redraws the rows
            if ("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            else if (playlistView != null && playlistView.getAdapter() != null)
                playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on storage and the player's
     * state. It returns true when any entry changed, so the rows redraw only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio549658 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Fields are read from a background thread while the main thread may replace them; the
            // loops read activity.playlist again instead of using p.
            Playlist p = activity.playlist;
            boolean cacheUpdated = false;

            if (p != null && activity.audioCacheService != null) {
                // Storage and network are checked once per pass, not per item.
                boolean hasStorage = StorageCheck.isAvailable();
                boolean hasNetworkAccess = StorageCheck.canDownload();

                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared, so no
                    // row counts as now playing.
                    AudioItem nowPlayingItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fileUrl = audioItem.url;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);

                        boolean itemHasChanged = false;

                        if (activity.audioCacheService.hasItem(fileUrl)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                            // An entry marked downloaded loses the mark when storage is missing or
                            // its file no longer exists.
                            if (cacheItem.downloaded) {
                                if (!(hasStorage && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(fileUrl, false);
                                    itemHasChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // A DOWNLOADED state without the downloaded flag gets the flag
                                // when the file exists, and is reset to NONE otherwise.
                                if (hasStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fileUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fileUrl, CacheItem.State.NONE);
                                }
                                itemHasChanged = true;
                            }

                            CacheItem.State status = cacheItem.state;
                            // Queued downloads are enqueued again only with network access, and
                            // only for downloadable, non-live items.
                            if (hasNetworkAccess && status == CacheItem.State.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                            }
                            else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                    && (!playingSamePlaylist || !isNowPlaying)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item is marked STOPPED.
                                activity.audioCacheService.setItemState(fileUrl, CacheItem.State.STOPPED);
                                itemHasChanged = true;
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped.
                        if (playingSamePlaylist && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fileUrl, CacheItem.State.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fileUrl, CacheItem.State.PLAYING);
                                }
                                itemHasChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fileUrl, CacheItem.State.PAUSED);
                                itemHasChanged = true;
                            }
                        }

                        if (itemHasChanged) {
                            cacheUpdated = true;
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fileUrl = audioItem.url;

                        boolean itemHasChanged = false;

                        if (activity.audioCacheService.hasItem(fileUrl)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                            if (cacheItem.downloaded) {
                                if (!(hasStorage && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(fileUrl, false);
                                    itemHasChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (hasStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fileUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fileUrl, CacheItem.State.NONE);
                                }
                                itemHasChanged = true;
                            }
                        }

                        if (itemHasChanged) {
                            cacheUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled pass or an unchanged cache leaves the rows as they are.
            if (!isCancelled() && updated.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

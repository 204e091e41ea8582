/*
 * Shows a playlist of audio tracks in a RecyclerView under a music control bar, and plays them
 * through a bound AudioService while an AudioCacheService tracks downloads and cached positions.
 * onStart binds both services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them, so service callbacks and broadcasts reach the screen only between those calls.
 * The playlist is either built at once from string-array resources or, when expandable, loaded or
 * expanded by Audio549625_PlaylistManager, which answers by broadcast; PlaylistManagerReceiver
 * then installs the new list and applyLoadedPlaylist moves the service's current track onto it.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local and the
 * service playlist. A CacheSyncTask reconciles per-item cache states with files on storage and
 * with the service's playback state.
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
import android.graphics.PorterDuff;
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
 * Implements the click listener for the control-bar buttons and the adapter's two listener
 * interfaces, so updatePlaylistView can pass this activity to AudioListAdapter for clicks, row
 * selection and row context menus.
 */
public class Audio549625 extends AndromoActivity 
							implements View.OnClickListener, 
										AudioListAdapter.OnTrackSelectedListener,
										AudioListAdapter.OnTrackContextMenuListener
{
	/**
	 * Name of the shared preferences file read and written by getAppPreferences; it holds only
	 * REPEAT_MODE and PLAYLIST_MODE. Scroll index and player state go to
	 * getPreferences(MODE_PRIVATE), a different file.
	 */
	private static final String PREF_APP_ID = "com.solroRix.wandrabywg.AudioActivity";
	/**
	 * Request codes 1 to 3 serve both as permissionRequestCode values and as the code passed to
	 * requestPermissions; onRequestPermissionsResult and handleStoragePermission switch on them to
	 * choose the RingtoneManager type. They stay distinct from 50, the write-settings activity
	 * result code.
	 */
	private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Used as the name of every Playlist.Builder built here.
	 */
	private static final String PLAYLIST_ID = "Audio549625/playlist_992115_591227_549625";
	
	/**
	 * One file name is passed to the manager's LOAD, SAVE and EXPAND actions and to
	 * createLoadIntent, so a load always reads the file a save or an expansion wrote.
	 */
	private static final String PLAYLIST_SAVE_FILE = "Audio549625_playlist.json";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts the metadata lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Replaced as a whole on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and by the
	 * service's own instance in onServiceConnected when both have the same content.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it with the accent color, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Both fields hold -1 while no sound request is pending. handleWriteSettingsPermission and
	 * handleStoragePermission set them, and the permission callbacks and cancel paths put them
	 * back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Mirrors the text last passed to setTrackTitleText; saved across recreation and compared with
	 * the no_track string to decide whether the title needs replacing.
	 */
	private String statusText;
	/**
	 * One Toast is created on first use and reused, so a new message replaces the text of the
	 * previous one instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as the same opaque-alpha white and are replaced by applyThemeColors, which
	 * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch text color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Set from onToolbarSwatchReady and used as the music control background.
	 */
	private int toolbarColor;
	/**
	 * True only from onServiceConnected until onStop or onServiceDisconnected; audioService may
	 * still be non-null after it turns false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared only in onStop, which unbinds. It stops onStart
	 * from binding a second time while a bind is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Flags that decide which context menu entries onTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept and shown as an action
	 * button or removed.
	 */
	private boolean shareOptionEnabled = true;
	/**
	 * The visibility the next blinker tick applies to the current-time text; it flips after each
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the thread that constructs it; used to post dialog changes from
	 * metadata callbacks and to defer removeDialog out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Obtained in onCreate and used to register and unregister all four receivers; onStart depends
	 * on it being set first.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * autoPlayTrack is a track index, or -1 for none, taken from the launch intent; both requests
	 * are consumed once, in onServiceConnected or in updatePlaylistView, whichever runs with a
	 * playlist and a service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. Saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that the manager must load or expand; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	// Views
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved list index in updatePlaylistView and to read the first fully
	 * visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * View references are looked up lazily; seekBar and trackTitleView are cleared in onStop, and
	 * a null trackTitleView also makes refreshPlayerUi fetch the title from the service again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Polls the service once a second while it plays and reposts itself only while isPlaying is
	 * true, so a pause or stop ends the loop; refreshPlayerUi starts it.
	 */
	private Runnable progressRunnable = new Runnable() {			
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is treated as no position: the text shows 0:00 and the
					// value goes to the seek bar as it is.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}					
					
					// If still playing post delayed instance of progress runnable
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	// UI
	private Blinker progressBlinker = new Blinker(new Runnable() {
		// Each tick toggles the current-time text between visible and invisible; Blinker decides
		// when ticks run, and stopBlinking restores visibility.
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Toggle between visible and invisible
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Update next action
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Audio service
	private AudioService audioService;
	/**
	 * Connection for AudioService; the binding is requested in onStart and in playTrack and
	 * released in onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be a ServiceBinder whose service reference may yield null,
			// which is why later steps check audioService again.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			// The control bar is redrawn before the playlist is reconciled, using the service's
			// state at the moment of connection.
			refreshPlayerUi();

			if (audioService != null) {
				// If this is the service's playlist and it's paused blink the current time text
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			
			if (playlist != null) {
				if (audioService != null) {
					// Get the service playlist to see if the actual
					// playlist still matches it
					Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service playlist with the same content replaces ours, so screen
					// and service then share one object; an empty or absent one is given our
					// playlist instead. A different, non-empty playlist is left on the service.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// If this playlist matches our playlist get a
						// reference to it
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							// Set start index to 0
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Set the adapter's playlist
							AudioListAdapter adapter = 
									(AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					} else {
						// The service playlist is empty so set ours on the service
						audioService.setPlaylist(playlist);
						// Set start index to 0
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					
					// A specific track requested by the launch intent wins over autoPlayFirst;
					// either request clears both flags, so playback starts only once.
					if (autoPlayTrack >= 0) {
						// Auto-play a specific track
						playTrack(autoPlayTrack);
						// Do not auto-play a second time
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						// Auto-play the first track
						playTrack(0);
						// Do not auto-play a second time
						autoPlayFirst = false;
					}
				}
			}
			
			// Update shuffle and repeat buttons
			updateShuffleIcon(getSavedShuffleMode());
			// Icons follow the saved preferences, not the playlist just adopted from the service.
			updateRepeatIcon(getSavedRepeatMode());
		}
		
		@Override public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	// Audio cache service
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheControl pendingRequest;	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Connection for the cache service, which onStart both starts and binds so it keeps running
	 * after onStop unbinds.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheServiceBound = true;
			
			// The shared cache file is made current before this screen's own cache file is merged
			// into it, and the sync runs last so it sees the merged items.
			audioCacheService.switchCurrent("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio549625_cache.dat");
			startCacheSync();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending cache request is dropped together with the lost service.
			pendingRequest = null;
		}
	};

	// Track info
	private View trackInfoView;
	/**
	 * The dialog text fields are all saved in onSaveInstanceState and restored in onCreate, so the
	 * info dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata lookup is pending; it is a Parcelable and saved, so a recreated
	 * screen marks the track info as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile because it is read by isNewErrorUrl and saved from the main thread while metadata
	 * work runs elsewhere.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info dialog is shown; the OK button and cancel clear it so a recreated screen
	 * does not reopen it.
	 */
	boolean showingTrackInfo;
	

	//////////////////////////////////////////////
	// Activity Lifecycle                      //
	//////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio549625_activity_title);

		// Load media controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled with the music controls layout; a null result hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's id from its own layout instead of replacing it with
			// a stub id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		
		// Setup play and pause buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) 
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		// Setup previous and next buttons
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		
		// Setup shuffle and repeat indicators as buttons
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);
		
		// Setup recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                	
		// Only resolved once per instance, since -1 marks the unset value.
		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}
		
        // Restore state from saved instance state if available, otherwise 
        // use intent
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// The saved dialog flag and a saved pending item both mark track info as pending; that
			// pending state later sets the playlist load's maximum age to 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status is shown at once, before the service connects.
			if (statusText != null) setTrackTitleText(statusText);								
			// The refresh flags are restored so a recreated options menu keeps or removes the
			// refresh action and resumes its animation as before.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
        Intent intent = getIntent();
        // A recreated screen does not replay the launch's track.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
		// autoPlayFirst is always cleared here, so on this screen only an AutoPlayTrack extra can
		// start playback by itself.
		autoPlayFirst = false;

		// Expand playlist if required and apply loaded playlist
		if (!Audio549625_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the track type and file arrays need expansion decides between a managed,
			// saved playlist and one built directly from resources.
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio549625_track_types,
					R.array.Audio549625_track_files);
			if (playlistExpandable) {
				// Immediately try to load the playlist
				needRefreshAction = true;
				// The value goes to the manager as the maximum age of the saved playlist, one day.
				// It is 0 when the track info dialog is showing or pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Create the playlist
				Playlist.Builder builder = 
						new Playlist.Builder(this);
				builder.name = PLAYLIST_ID;
				builder = builder.fromResources(this, 
						R.array.Audio549625_track_files,
						R.array.Audio549625_track_titles,
						R.array.Audio549625_track_descriptions,
						R.array.Audio549625_track_types);
				builder.origin = Playlist.Origin.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// Apply the loaded playlist
				updatePlaylistView();
			}
		} else {
			// A recreated screen already restored playlistExpandable and needRefreshAction from
			// the bundle; only a fresh launch computes them while the manager is busy.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio549625_track_types,
						R.array.Audio549625_track_files);
			}
			
			// The refresh animation resumes when an expansion is still running, such as one
			// started before the screen was recreated.
			if (Audio549625_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Give the volume controls to the music stream
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Load banner ad
    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
    	// WindowManager is assumed present; only a null display is guarded.
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) displayRotation = display.getRotation();
		
		// -1 makes applyThemeColors take the text color from the toolbar theme until the swatch
		// callback supplies one.
		applyThemeColors(-1);
	}

	//////////////////////////////////////////////
	// Public Methods - AndromoActivity        //
	//////////////////////////////////////////////
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549625_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Empty body: the superclass's onUserLeaveHint is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen started by handleWriteSettingsPermission. The
		// result code is ignored and canWriteSettings is checked again; if granted, the saved
		// request continues to the storage permission step, otherwise the pending request is
		// dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		// The superclass still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id and reused until removeDialog, while onPrepareDialog
		// runs on every showDialog.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it rather
			// than this method.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and clears the pending item, so no
			// info dialog follows; removeDialog discards it so the next request builds a fresh
			// one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel a running metadata request
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled the share item is forced onto the toolbar with the share icon;
		// otherwise it is removed.
		if (shareOptionEnabled) {
			// Style share option
			MenuItem option = menu.findItem(R.id.share);
			if (option != null) {
				option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (option != null) {
					option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					option.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a start requested before the
		// menu existed is carried out here.
		if (needRefreshAction) {
			// Setup the refresh option
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start refresh animation?
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// The banner ad is reloaded after the superclass's delayed load.
		super.onDelayedAdLoad();
		
		// Load banner ad
    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
	    // The metadata lookup is cancelled and the service reference dropped; the bindings and
	    // receivers were already released in onStop.
	    if (metadataTask != null) {
	    	metadataTask.cancel(true);
	    	metadataTask = null;
	    }
	    gettingTrackInfoItem = null;
		audioService = null;	    
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the two shuffle items, so they are also passed to the superclass
		// after the mode changes; repeat items count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
											this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			// The scroll position and player state are saved before a new expansion replaces the
			// playlist.
			handled = true;
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Share text comes from the service's title and, for a web link, its URL; otherwise from
		// the playlist's current item; otherwise from the app name. For example, title "Intro"
		// with a web-link URL gives the listening_to text for "Intro" followed by a space and the
		// URL.
		case R.id.share: {
			handled = true;
			String text = "";
			// Try to get the audio service and its info to use 
			// for the share text
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				// The service's no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null 
						&& current.isWebLink()) {
					if (text.length() > 0) text += " ";
					text += current.url;
				}
			} else if (playlist != null 
						&& playlist.getCurrentIndex() != -1) {
				// Get text to announce that we're listening to this playlist item
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, 
											AppInfo.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Get shuffle mode
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				
				// Get selected menu item
				MenuItem checked = submenu.findItem(
						(mode == Playlist.ShuffleMode.SEQUENTIAL) ? 
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);				 
				
				// Select shuffle mode option
				if (checked != null) checked.setChecked(true);
			}
		}
		
		// Get repeat mode
		item = menu.findItem(R.id.repeat_mode);		
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Get repeat mode
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				// Get selected menu item
				int resId = R.id.repeat_mode_off;
				// OFF and any unknown mode both check repeat_mode_off.
				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single; 
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;					 
					break;
				default:
					break;
				}
				MenuItem checked = submenu.findItem(resId);
				
				// Select repeat mode option
				if (checked != null) checked.setChecked(true);
			}
		}		
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Each pause stores the first visible row and the player state, which updatePlaylistView
		// uses to restore the scroll position.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog; for the info dialog it refills the views from the trackInfo
		// fields, and for the progress dialog it starts the metadata lookup.
		super.onPrepareDialog(id, dialog);
		
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The views are filled only while showingTrackInfo is set and the dialog view exists.
            if (!showingTrackInfo || trackInfoView == null) break;           
            
            // Populate title
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text); 
            if (titleTextView != null) {
            	// An empty or null title shows the track_has_no_title string.
            	titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
            									trackInfoTitle : 
			            						getString(R.string.track_has_no_title));
            }
            
			// Artist Section
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineFrame = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text); 
			// Each section shows its heading, divider and text together when the value is
			// non-empty, and hides all three otherwise; album, year, the stream statistics and
			// description below follow the same pattern.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineFrame != null) artistLineFrame.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				if (artistLineFrame != null) artistLineFrame.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}
        	
			// Album Section
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineFrame = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text); 
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineFrame != null) albumLineFrame.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				if (albumLineFrame != null) albumLineFrame.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}
			
			// Year section
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineFrame = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineFrame != null)
					yearLineFrame.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				if (yearLineFrame != null)
					yearLineFrame.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}
			
			// Shoutcast section
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineFrame = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			// The statistics text built in showTrackInfo is empty for non-live tracks, which hides
			// this section.
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineFrame != null)
					shoutcastLineFrame.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineFrame != null)
					shoutcastLineFrame.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}
			
			// Description section
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineFrame = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineFrame != null)
					descriptionLineFrame.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					// Restore scroll position once the dialog is shown
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll offset is applied in a posted runnable so the scroll view has
						// laid out the newly set text first.
						scrollView.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        scrollView.scrollTo(0, trackInfoScrollY);
		                    }
						});
					}
				}
			} else {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineFrame != null)
					descriptionLineFrame.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// A lookup starts only for a pending item; without one the progress dialog is removed.
			if (gettingTrackInfoItem != null) {
				final AudioItem item = gettingTrackInfoItem;
				// A live stream is queried only if its URL is non-null and differs from
				// lastBadUrl. Otherwise the info dialog opens at once with empty track data.
				if (item.type.isLiveStream()) {
					if (isNewErrorUrl(item.url)) {
						gettingTrackInfoItem = item;
						// Live streams use a StreamInfoTask with the Audio549625_TrackDataListener
						// callback and the stream URL.
						MetadataCallback callback = new Audio549625_TrackDataListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						metadataTask = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, TrackData.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					// Non-live tracks hand their result straight to showTrackInfo with the item
					// captured here.
					MetadataCallback callback = new MetadataCallback() {
						@Override
						void onTrackData(TrackData data) {
							showTrackInfo(item, data);
						}
					};
					// Assets are opened from the playlist folder when it is set; for example
					// folder "music" and url "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						metadataTask = task;
						try {
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url; 
							}
							// openFd throws an IOException when the asset is missing or cannot be
							// opened as a file descriptor; the catch clears the pending state and
							// closes the progress dialog.
							task.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
	    					metadataTask = null;
	    					gettingTrackInfoItem = null;
							// removeDialog is posted rather than called because this code runs
							// inside onPrepareDialog, while showDialog is still using the dialog.
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					} else {
						// Any other track is looked up by URL.
						UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
						metadataTask = task;
						task.execute(item.url);
					}
				}
			} else {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Update playlist in adapter if we refreshed it
		if (playlistExpandable) {
			// Status EXPANDED starts a new expansion. SAVED reloads the file, accepting one up to
			// a day old.
			AdManager.refresh();
			// Load the playlist if it's been saved
			// or expand playlist again if it's been expanded
			PlaylistStatus status = Audio549625_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The playback mode is re-read on every start.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Bind to audio service if needed
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to audio service
    		Intent intent = new Intent("com.solroRix.wandrabywg.audio.action.START", 
        								null, this, AudioService.class);
        	intent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to audio cache service if needed
		if (!cacheServiceBound) {
			Intent intent = new Intent("com.solroRix.wandrabywg.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver field is null only between onStop and the next onStart, so no receiver is
		// registered twice.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED");
			filter.addAction("com.solroRix.wandrabywg.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.broadcast.STATE_CHANGED");
    		filter.addAction("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED");
    		filter.addAction("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED");
    		filter.addAction("com.solroRix.wandrabywg.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.solroRix.wandrabywg.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null)
    			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
    		// Listens for the playlist manager's loaded, not loaded, saved, expanded and error
    		// broadcasts.
    		IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Redraws the control bar with whatever service is connected; a fresh bind redraws again
		// in onServiceConnected.
		refreshPlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Save the loaded playlist
		if (playlistExpandable) {
			if (!Audio549625_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		
		// The sync task reads activity fields, so it is cancelled before the services are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from audio service if needed, also while a bind is still pending
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			
			serviceBound = false;
			serviceBinding = false;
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
			// Unregister receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			// Unregister receiver
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			// Unregister receiver
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing these views makes the next use look them up again and makes refreshPlayerUi
		// fetch the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is stored only when set; onCreate treats its presence as pending track
		// info.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise only the
		// restored value remains in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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
    public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as their item id and the action as their group
		// id; an id of -1 goes straight to the superclass.
		int index = item.getItemId();			
		if (index != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound. Without write-settings
			// access the flow first asks for that, and onActivityResult continues to the storage
			// permission step.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) handleStoragePermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, index);
					else handleWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, index);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) handleStoragePermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, index);
					else handleWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND, index);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) handleStoragePermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, index);
					else handleWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM_SOUND, index);
				}
				break;
			// Group 4 shares a single item; an unknown index or missing playlist shows an error
			// toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Get text to announce that we're listening to this playlist item
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, 
														AppInfo.getAppName(this, themeColor));
							}
							// Start share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Group 11 downloads a non-live, downloadable track through the cache service and lets
			// the cache service launch playback with a PendingIntent once it has the file.
			case 11:
				// Play streaming
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Some ids to use for the intents
						int startPlayerId = RequestCodes.next();
						
						// Remember states we want to set/check
						Playlist playlistStart = playlist;
						String title = track.title;
						
						// Build player intent
					    Intent playerIntent = new Intent("com.solroRix.wandrabywg.audio.action.PLAY", null,
					    		this, AudioService.class);
						
				        // Set start index and player type
				        playerIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", index);
				        playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
				                			        
				        // Set playlist id extra if available
				 		if (playlistStart != null) playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_ID", playlistStart.id);
				 		// The service finds this list by its id when the PLAY request comes (a fixed list is never saved to be loaded)
				 		AudioService.onPlaylistLoaded(playlistStart);
				        
				 		playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_MANAGER_PREFIX",
				 				Audio549625_PlaylistManager.getPreferencesPrefix());
				        
				 		if (title != null && !title.isEmpty()) 
					        playerIntent.putExtra("com.solroRix.wandrabywg.extra.TITLE", title);
					        					        
				        // Add the extra to load the current playlist if needed
				        Intent loadIntent = Audio549625_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILE);
					    PendingIntent loadPendingIntent = 
					    	PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					    playerIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				        
					    // Launch the player as a PendingIntent
					    PendingIntent startPendingIntent = PendingIntent.getService(this, 
					    		startPlayerId, playerIntent, 0);
					    if (startPendingIntent != null) {					    
					        // Download through the cache service, which starts the player
					        if (audioCacheService != null) {
					        	audioCacheService.download(track.url, false, true, startPendingIntent);
					        } else {
							    Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD",
							    		null, getApplicationContext(), AudioCacheService.class);
						        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", track.url);
						        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", true);
						        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT", startPendingIntent);
						        startService(cacheIntent);
					        }
					        getAnalyticsEventName();
					        getActivityTitleForAnalytics();
					    } else {
					    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
					    						Toast.LENGTH_LONG).show();
					    }
					}
				}
				break;
			case 12:
				// Tell cache service to enqueue a download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.url);
						} else {
						    Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD",
						    		null, getApplicationContext(), AudioCacheService.class);
					        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", audioItem.url);
					        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", false);
					        startService(cacheIntent);
				        }
					}
				}
				break;
			case 13:
				// Cancel a download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				// Play specific item in list
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Group 16 pauses only when the service plays this playlist and the chosen row is
				// its current track.
				if (audioService != null 
						&& playlist != null 
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// Pause this track
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), 
												null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Group 17 stops under the same condition as pausing.
				if (audioService != null 
						&& playlist != null 
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// Stop playing this track
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), 
												null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null 
						&& playlist != null) {
					// Group 18 rewinds: the service's current track seeks to 0 and its cached
					// position is reset; any other track only has its cached position reset, which
					// needs a bound cache service. Rows are redrawn only when something changed.
					boolean changed = false;
					if ((playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
						// In the service's playlist: rewind it and reset
						// its cached position
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) 
							audioCacheService.setPosition(
									playlist.getUrl(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						// Not in the service's playlist so just
						// reset its cached position
						audioCacheService.setPosition(
								playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete downloaded file 
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.url);
						} else {
						    Intent cacheIntent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DELETE",
						    		null, getApplicationContext(), AudioCacheService.class);
					        cacheIntent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", audioItem.url);
					        startService(cacheIntent);
				        }
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every known group returns true, including cases where a check stopped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int textColor) {
		// -1 means the swatch had no primary color, leaving the control background as it was.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
			// Apply translucent color
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		// Now override toolbar with the themes toolbar color scheme
		applyThemeColors(textColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		int trackIndex;
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION_SET_RINGTONE:
		    // An empty grant array, as when the request is interrupted, is treated as a refusal.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // Permission is granted		    	
		    	trackIndex = permissionTrackIndex;
		    	// permissionTrackIndex holds the track index, which is passed to setAsSound as
		    	// such.
		    	setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    }
		    break;
		case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // Permission is granted		    	
		    	trackIndex = permissionTrackIndex;
		    	setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    }
		    break;
		case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // Permission is granted		    	
		    	trackIndex = permissionTrackIndex;
		    	setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		    }
		    break;
		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
		}
		// Reset permission checking's state members regardless 
		// of if user approved or refused our request
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	//////////////////////////////////////////////
	// Private Methods - Track Info            //
	//////////////////////////////////////////////
	void showTrackInfo(final AudioItem item, final TrackData data) {
    	metadataTask = null;
    	gettingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {			
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// The data is compared by identity with TrackData.empty(), so only that exact
				// object counts as no data.
				if (data != null && data != TrackData.empty()) {
					String newline = System.getProperty("line.separator");
					
					// Item title followed by the stream title
					trackInfoTitle = data.getSongTitle().length() > 0 
							? item.title + newline + newline + data.getSongTitle() 
							: item.title;
					
					// Shoutcast 
					trackInfoShoutcast = 
						getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
						newline +
						getString(R.string.metadata_current_listeners, 
									data.currentListeners, data.uniqueListeners) + 
						newline +
						getString(R.string.metadata_peak_listeners, data.peakListeners) +
		    			newline +
		    			getString(R.string.metadata_max_listeners, data.maxListeners) +
			    		newline +
			    		getString(R.string.metadata_bitrate, data.bitrate);					
				} else {
					// No shoutcast data (ie local file)
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				
				// Artist
				trackInfoArtist = "";
				
				// Album
				trackInfoAlbum = "";
				
				// Year
				trackInfoYear = "";

				// Description
				trackInfoDescription = item.description;
				// A new dialog starts at the top; only a restored one reuses a saved offset.
				trackInfoScrollY = 0;
		    				
				// Remember we're showing track info so it can be restored from saved state
				showingTrackInfo = true;
				// Show the dialog
				showDialog(DIALOG_TRACK_INFO);
		    	
		    	isNewErrorUrl(item.url);
			}
		});
	}

	private boolean isNewErrorUrl(String url) {
		// A null URL is never new; with lastBadUrl null, any non-null URL is new.
		return url != null && !url.equals(lastBadUrl);
	}

	private void showConfirmDialog(String message, 
    								final DialogInterface.OnClickListener listener,
    								DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons share one listener, which tells them apart by the which argument; a cancel
    	// goes to the separate cancel listener.
    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    	builder.setMessage(message)
    				.setPositiveButton(android.R.string.ok, listener)
    				.setNegativeButton(android.R.string.cancel, listener)
    				.setOnCancelListener(cancelListener);
    	builder.create().show();
	}
	
	private void setAsSound(int trackIndex, int type) {
		// Make sure there is an external storage available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			// Make sure we have a playlist
			if (playlist != null) {
				// Get the selected track
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Make sure this isn't a live stream
					if (!audioItem.type.isLiveStream()) {
						// Telephone capability check
						boolean phoneCapability = hasPhoneCapability();
						// Make sure this isn't a ringtone on a WiFi device
						if (!phoneCapability && type == RingtoneManager.TYPE_RINGTONE) {
							// Ringtone on wi-fi
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
															Toast.LENGTH_LONG).show();
						} else {
							// Create the set ringtone intent
							Intent intent = new Intent(this, SetRingtoneService.class);
							// Add the extras
							intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_TYPE", type);
							// Start the service
							startService(intent);
						}								
					} else {
						// Streaming audio - unable to set as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					// Unable to get selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and the preferences, then
	 * shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		// Update audio service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
	    		
		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Update icon
		updateRepeatIcon(mode);
		
		// Set repeat mode		
	    SharedPreferences prefs = getAppPreferences();
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getSavedRepeatMode reads the new value.
				editor.commit();
			}
	    }
		
		// Show toast if message not null
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
		// Remember type of request and what has been requested
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		// Confirm with user that we really need this permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int pressedWhich) {
						
						switch (pressedWhich) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Reset permission checking related members
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
								// Start preference activity 
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings page for this app's package.
								intent.setData(Uri.parse("package:com.solroRix.wandrabywg"));
								startActivityForResult(intent, 50);
							break;
						default:
							// Reset permission checking related members
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reset permission checking related members
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
		// Now we wait for the preference activity to return to onActivityResult()
	}
	
	private void handleStoragePermission(int requestCode, int trackIndex) {
		// The pending request is kept until onRequestPermissionsResult resets it; when the
		// permission is already granted the sound is set at once and the fields reset here.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// We need to make sure there is "dangerous" runtime permission to write to the shared storage
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation to the user?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        
		    	// Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, request the permission again.
        		showConfirmDialog(getString(R.string.file_save_permission_request), 
        				new DialogInterface.OnClickListener() {
        					
        					@Override
        					public void onClick(DialogInterface dialog, int pressedWhich) {
        						
        						switch (pressedWhich) {
        						case DialogInterface.BUTTON_NEGATIVE:
        							// Reset permission checking related members
        							permissionRequestCode = -1;
        							permissionTrackIndex = -1;
        							break;
        						case DialogInterface.BUTTON_POSITIVE:
        							// Request the permission
        						    ActivityCompat.requestPermissions(Audio549625.this,
        						            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
      						                    permissionRequestCode);
        							break;
        						default:
        							// Reset permission checking related members
        							permissionRequestCode = -1;
        							permissionTrackIndex = -1;
        							break;
        						}
        					}
        				}, 
        				new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
    							// Reset permission checking related members
    							permissionRequestCode = -1;
    							permissionTrackIndex = -1;
							}
        				});
		        // The user's answer arrives in onRequestPermissionsResult()
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		        // The user's answer arrives in onRequestPermissionsResult()
		    }
		} else {
			// We have permission and we can do what we wanted to do.
			switch (requestCode) {
			case REQUEST_CODE_PERMISSION_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_PERMISSION_SET_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_PERMISSION_SET_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Reset permission checking related members
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}		
	}
	
	private void setTotalTimeText(String time) {		
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null) totalTimeView.setText(time);
	}
	
	private void playTrack(int index) {
		// The current index is set first so the playlist handed to the service already points at
		// the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// Playback needs an item at that index in the adapter and a service reference; otherwise
		// nothing beyond the index change happens.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
	        // Set the playlist on the audio service
	        audioService.setPlaylist(playlist);

	        // Set start index to 0
	        audioService.startIndex = 0;

	        // Don't autoplay 
	        audioService.setAutoPlay(false);
	        
	        // Use the audio service's play action
	    	Intent intent = new Intent(audioService.getPlayAction(), 
	    								null, this, audioService.getClass());
	    	
	    	// Set start index
	        intent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", index);		    		
	    	
	    	// Start audio service if it isn't available
	    	startService(intent);
	    	
	    	// Clearing the title view makes refreshPlayerUi fetch the new title from the service.
	    	trackTitleView = null;
	    	
	    	// When not bound, the play intent doubles as the bind intent and the UI refreshes in
	    	// onServiceConnected; when bound it refreshes now.
	    	if (!serviceBound) {
				serviceBinding = true;    	    		
	    		// Bind to audio service so we can monitor its state
	        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    	} else {
	    		refreshPlayerUi();
	    	}
		}
	}

	private void setCurrentTimeText(String time) {	
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void resetProgress() {
		// Resets the seek bar and the current-time text to zero, looking up the seek bar if it was
		// cleared.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Get text to announce that we're listening to this playlist item
		String nowPlayingText = "";
		if (audioItem != null) {
			// Use title if available, otherwise use url/file info
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Use album, artist and/or year when available 
				String album = audioItem.album;
				String artist = audioItem.artist;					
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist; 
						if (hasYear) title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					} else {
						title += year;
					}
					title += ")";
				}
				// Web links also append their URL after a space.
				if (audioItem.isWebLink()) {
					if (title.length() > 0) title += " ";
					title += audioItem.url;
				}
				nowPlayingText = title;
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}
	
	
	//////////////////////////////////////////////
	// Private Methods - General               //
	//////////////////////////////////////////////
	private String getSoundTypeName(int type) {
		int resId = 0;
		// Any type other than ringtone, alarm or notification throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
    private static String getAnalyticsEventName() {
    	// Lowercasing "Audio" and adding the suffix always gives "audio_event".
    	String result = "Audio";
    	result = result.toLowerCase();
    	result = result + "_event";
    	return result;
    }

	private void showToast(String message) {
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Runs CacheSyncTask once the screen has both the playlist and the cache service
	private void startCacheSync() {
		// Needs both the playlist and the cache service; a running task is cancelled first, so at
		// most one sync writes cache states.
		if (playlist != null && audioCacheService != null) {
			if (cacheSyncTask != null) cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	private boolean isCachedFileAvailable(String fileName) {
		// True only while the cache service is bound and the named file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}
    
	private void expandPlaylist() {
		// The manager gets a named but empty playlist carrying this class and the saved modes; the
		// resource arrays go as extras so the manager fills and saves the list and then broadcasts
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.EXPAND", 
									null, getApplicationContext(),
									Audio549625_PlaylistManager.class);
		// Expand current manager's playlist into the provided playlist
		Playlist.Builder builder = 
				new Playlist.Builder(this);
		builder.name = PLAYLIST_ID;
		builder.origin = Playlist.Origin.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio549625_PlaylistManager.setCurrentPlaylist(builder.build());

		// Now extras
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549625_track_files);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549625_track_titles);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549625_track_descriptions);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549625_track_types);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		startService(intent);
		
		// Start refresh animation
		startRefreshAnimation();
	}
    
	private void loadPlaylist(long maxMillisecs) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved list
		// within maxMillisecs exists, which triggers expandPlaylist.
		Intent intent = new Intent("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.LOAD", 
				null, this, Audio549625_PlaylistManager.class);
		
		// Load playlist into the provided playlist
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.SAVE", 
				null, this, Audio549625_PlaylistManager.class);
		
		// Save playlist
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// starts.
		Audio549625_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		// Does nothing without a service or a loaded list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service already holds this exact object only the player state is
				// copied. A different list with other content is left untouched, and the method
				// returns without calling setPlaylist.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Carry the service's current track over to the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the playing item;
					// otherwise the playing item is searched in the loaded list, by item and then
					// by URL. For example, the playing track at service index 3 found at index 5
					// in the loaded list becomes index 5.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's player state before it is set on the
				// service with startIndex 0.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	void updatePlaylistView() {
    	if (recyclerView == null) return;

    	// The adapter is created once; later calls swap its playlist.
    	if (recyclerView.getAdapter() == null) {    		
    		AudioListAdapter adapter = new AudioListAdapter(this, this, this, 
    				playlist, R.layout.audio_list_row_audio549625);
    		recyclerView.setAdapter(adapter);
    	} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
    	startCacheSync();
    	
    	// Scroll index into view
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Handle auto play
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {				
				// Auto-play a specific track
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is preparing, or paused on another
				// playlist; with neither auto-play request the method returns before the flag
				// reset.
				if (audioService.isPreparing() || 
						(audioService.isPaused() && !isSamePlaylist)) 
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) return;
				// Auto-play the first track
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || 
						(audioService.isPaused() && !isSamePlaylist)) 
					playTrack(0);
			}
			// Do not auto-play a second time
			autoPlayFirst = false;
		}
    }
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREF_APP_ID, MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String defaultMode = Playlist.RepeatMode.OFF.name();
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException; the playlist and service fallbacks apply only when no
			// preferences are available.
			String storedMode = prefs.getString("REPEAT_MODE", defaultMode);
			mode = Playlist.RepeatMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			// Same scheme as the repeat mode, under the PLAYLIST_MODE key with SEQUENTIAL as
			// default.
			String storedMode = prefs.getString("PLAYLIST_MODE", defaultMode);
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
		
	private void savePlaybackState() {
		// Save list index
        if (layoutManager != null) {
        	// -1 means no row is fully visible and is stored as 0; nothing is saved without a
        	// layout manager.
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	
        	// Store it
    		if (listIndex == -1) listIndex = 0;
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) return;
    		
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) return;
            editor.putInt("listIndex", listIndex);
            
        	// Store player state
        	if (playlist != null) {
        		// Player state and current index are stored only when a playlist exists, in the
        		// same commit as the list index.
        		editor.putString("playerState", playlist.playerState.name());
        		editor.putInt("currentTrack", playlist.getCurrentIndex());
        	}
            editor.commit();
        }
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Update shuffle indicator
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// SHUFFLE keeps the present drawable and only changes the tint; SEQUENTIAL resets the
			// drawable and uses the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Update repeat indicator
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)  {
			int color;
			// ONE_TRACK swaps to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
			// drawable with inactive and active tint respectively.
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayerPlaying = isPlaying;
		
		// Retrieve buttons if needed
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		// Retrieve buttons if needed
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		// The pause button shows only when playing and the service's playlist matches this
		// screen's; otherwise play shows.
		if (isPlayerPlaying && isPlayingPlaylist()) {
			// Hide play button when playing
			if (playButton != null) playButton.setVisibility(View.GONE);			
			// Show pause button when playing
			if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);			
		} else {
			// Show play button when stopped
			if (playButton != null) playButton.setVisibility(View.VISIBLE);			
			// Hide pause button when stopped
			if (pauseButton != null) pauseButton.setVisibility(View.GONE);			
		}
	}

	private void applyThemeColors(int vibrantTextColor) {
		// Set active color
		if (vibrantTextColor == -1) {
			// Use toolbar color
			int toolbarThemeAttrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
				activeColor = ThemeUtils.getTextColor(toolbarThemeContext);
			}
		} else {
			activeColor = vibrantTextColor;
		}

		// Set inactive color
		inactiveColor = activeColor;
		// The inactive color starts equal to the active color and becomes the theme's secondary
		// color when the toolbar theme resolves.
		int toolbarThemeAttrId = 
				ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {					
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeAttrId), activeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView nowPlaying = (TextView)findViewById(R.id.track_title);
		if (nowPlaying != null) {
			nowPlaying.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Also adjust shuffle and repeat indicator buttons
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}	
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		
		// Update playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Update the service's playlist
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the local list's, so
			// one object shared by both is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		// Update icon
		updateShuffleIcon(mode);
		
		// Set shuffle mode		
	    SharedPreferences prefs = getAppPreferences();
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getSavedShuffleMode and onPrepareOptionsMenu
				// read.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
	    }
		
		// Show toast if message not null
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean isPlayingPlaylist() {
		// Compares by content with isSameAs, so a different object with the same tracks also
		// counts as this screen's playlist.
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////
	// Public Methods - OnClickListener        //
	//////////////////////////////////////////////
    @Override
	public void onClick(View v) {
		if (v == null) return;
		
		switch (v.getId()) {
		case R.id.play:
			// Play hands the local playlist to the service and starts at its current index, or 0
			// without a playlist.
			if (audioService != null) {
		        
		        // Set the playlist on the audio service
		        audioService.setPlaylist(playlist);

		        // Set start index to 0
		        audioService.startIndex = 0;
				
				// Start playback
		        // Use the audio service's play action
    	    	Intent intent = new Intent(audioService.getPlayAction(), 
    	    								null, this, audioService.getClass());
    	    	
    	    	// Set start index and player type
		        intent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", 
		        				playlist != null ? playlist.getCurrentIndex() : 
		        				0);		        
		        intent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
		        
		        startService(intent);
		        
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
											null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.prev:
			// When the service plays another list, previous and next only move the local selection
			// and redraw the rows; nothing plays.
			if (isPlayingPlaylist()) {
				
		        // Use the audio service's previous action
				Intent intent = new Intent(audioService.getPreviousAction(), 
											null, this, audioService.getClass());
				startService(intent);
			} else {
				// Just select previous if not the service's playlist
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.next:
			if (isPlayingPlaylist()) {
				
		        // Use the audio service's next action
				Intent intent = new Intent(audioService.getNextAction(), 
											null, this, audioService.getClass());
				startService(intent);
			} else {						
				// Just select next if not the service's playlist
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.indicator_shuffle:

			// Toggle shuffle mode and store it
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				// Update shuffle indicator to show "on" state
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				// Update shuffle indicator to show "off" state
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
			
			break;
		
		case R.id.indicator_repeat:
			// Determine next repeat mode
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				// Update repeat indicator to show "single" state
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// Update repeat indicator to show "all" state
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// Update repeat indicator to show "off" state
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
			
		default:
			break;
		}
	}

    //////////////////////////////////////////////
	// Private Methods - Audio Service         //
  	//////////////////////////////////////////////
	private boolean canWriteSettings() {
		// From Android M, changing system sounds needs the special write-settings grant; earlier
		// versions need no grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this); 
		}
		return true;
	}
	
	private boolean hasPhoneCapability() {
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable.
		if (telephonyManager == null) return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	void startRefreshAnimation() {
		// Start now if the menu item exists, otherwise once it is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		// Clearing the flag stops a deferred start from running when the menu is next built.
		startProgressWhenReady = false;
	}
	
	private void refreshPlayerUi() {
		// The seek bar is looked up on every call, since onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
            // The bar is enabled only when the service plays this screen's playlist; otherwise
            // everything resets to 0:00 and the no_track title.
            if (audioService != null && isPlayingPlaylist()) {               
            	// Update seek bar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
	                // Update max value
            		seekBar.setMax(audioService.getDuration());
	
	                // Config display
	                String text = "";
	                // The title is taken from the service when the view was cleared, when no
	                // status was set, or when the status is the no_track placeholder.
	                if (trackTitleView == null || statusText == null
	                							|| statusText.equals(getString(R.string.no_track))) {
	                	setTrackTitleText(audioService.getTitle());
	                }

	                // Update position
	                int position = audioService.getPosition();
	                if (position != -1) {
	    				seekBar.setProgress(position);
	    				text = TimeFormatter.format(position);
	                } else {
	                	seekBar.setProgress(0);
	                	text = "0:00";
	                }
	                setCurrentTimeText(text);
	                                               
	                // Get duration of item and update total time text
	                int duration = audioService.getDuration();
	                text = "0:00";
	                // A duration of -1 shows 0:00.
	                if (duration != -1) {
	                    text = TimeFormatter.format(duration);
	                }
	                setTotalTimeText(text);
	
	                // Starts the one-second progress loop while playing.
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressRunnable, 1000);
	                }
                } else {
                	seekBar.setProgress(0);
                }
                
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags are handled; they seek only when the service plays this
						// playlist, but the time text always follows the thumb.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
                });      
                // Update button graphics
                updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	        	// Disable control bar and show current and total times as 0:00
				seekBar.setEnabled(false);	
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) 
            		adapter.notifyDataSetChanged();
	        }
		}
	}
	
	void stopBlinking() {
		// Needs the current-time view to have been looked up; until then no blinking can have
		// changed it.
		if (progressBlinker != null && currentTimeView != null) {
			// Make sure the time is visible and we're not blinking
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitleText(String title) {
		// statusText is stored even when the title view is missing, so it can be saved and shown
		// later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	
    /**
     * Ignores every broadcast unless the service plays this screen's playlist. The state extra is
     * parsed with valueOf, which throws for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh UI
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.solroRix.wandrabywg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = 
					intent.getStringExtra("com.solroRix.wandrabywg.extra.STATE");
				intent.getIntExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
				
				AudioService.State playerState = 
					AudioService.State.valueOf(stateName);
				switch (playerState) {
				// Preparing shows the pause button at once and resets the time display before
				// playback begins.
				case Preparing:
					if (audioService != null) setTrackTitleText(audioService.getTitle());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) progressBlinker.start();
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Stopped resets progress and clears the title unless it already shows the
				// no_track placeholder.
				case Stopped:
					// Reset seek bar and timer positions
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					
                	if (statusText != null
                			&& !statusText.equals(getString(R.string.no_track))) {
                		setTrackTitleText("");
                	}
					break;
				default:
					break;
				}
				
            	// Rows are redrawn after any state change.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) 
            		adapter.notifyDataSetChanged();
			} else if ("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update position of seek bar and current time text
					int position = intent.getIntExtra("com.solroRix.wandrabywg.extra.SEEK_POSITION", 
																	0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the now playing label
				String nowPlayingLabel = 
					intent.getStringExtra("com.solroRix.wandrabywg.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track; a non-empty one is blanked when the
				// service is stopped and a real title is showing.
				if (nowPlayingLabel == null || nowPlayingLabel.length() == 0) {
					nowPlayingLabel = getString(R.string.no_track);
				} else if (audioService != null 
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingLabel = "";
				}
				setTrackTitleText(nowPlayingLabel);
			} else if ("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.solroRix.wandrabywg.broadcast.ERROR".equals(action)) {
				// Set text seen when no track is selected for playing to the error message
				String nowPlayingLabel = intent.getStringExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE");
				if (nowPlayingLabel != null) {
					setTrackTitleText(nowPlayingLabel);
				}				
			}
		}
	}
    
    /**
     * Registered in onStart for the cache service's LOADED and STATUS_CHANGE broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file is brought in line with the files; a state change redraws the rows
			if ("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// RINGTONE_SET and ERROR each show one toast; other actions are ignored.
			if (!"com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.solroRix.wandrabywg.SetRingtoneService.ERROR".equals(action)) Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
			} else Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Receives the playlist manager's answers to load, save and expand requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSamePlaylist = true;
				// Decided before the playlist is replaced: true when a service exists and holds no
				// playlist or one matching the current list; only then is the new list set on the
				// service below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isSamePlaylist = false;
				}
				// Apply the stored repeat and shuffle mode after applying the
				// loaded playlist (ie don't just overwrite the saved settings)
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio549625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					applyLoadedPlaylist(playlist);
					
					updatePlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Save it right away
					savePlaylist();
					
					// Update the audio service as well
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						
						// Set start index to 0
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if (audioService != null) {
						// If this is the service's playlist and it's paused blink the current time text
						if (isPlayingPlaylist()) {
							if (audioService.getState() == 
									AudioService.State.Paused) {
								if (progressBlinker != null) 
									progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Not loaded action received - need to expand manually
				expandPlaylist();
			} else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isSamePlaylist = false;
				}
				// Apply the stored repeat and shuffle mode after applying the
				// loaded playlist (ie don't just overwrite the saved settings)
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// The expanded list gets the same mode and service handling as a loaded one, but
				// is not saved here, because the expansion was requested with
				// SAVE_AFTER_EXPANDING.
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				
				Playlist loadedPlaylist = Audio549625_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					applyLoadedPlaylist(playlist);
					
					updatePlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Update the audio service as well
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						
						// Set start index to 0
						audioService.startIndex = 0;
					}
				}
				
				// Stop playlist animation
				stopRefreshAnimation();
			} else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect,
					// stopping the animation started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Stop playlist animation on error
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;
        
		playTrack(index); 
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onTrackContextMenu(ContextMenu menu, int itemIndex) {		
		// Each item uses the track index as its id and the action as its group id, matching
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info
		// needs a non-null item and the ringtone entry needs phone capability.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneCapability()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);	
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);	
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);		
			}
			if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Brings the cache states of the playlist items in line with files and playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio549625 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Storage state and download permission are checked once per run, not per item.
				boolean storageReady = StorageCheck.isAvailable();
				boolean downloadAllowed = StorageCheck.canDownload();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist the current item is AudioItem.empty(), so
					// isCurrent compares each item against that.
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag with no file on available storage is cleared;
								// a DOWNLOADED state without the flag is fixed in either
								// direction.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								// Queued items are enqueued again when downloading is allowed;
								// playing or streaming states of items that are no longer current
								// become STOPPED.
								if (downloadAllowed && state == CacheItem.State.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.url);
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!isServicePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED when paused; any other state skips the item.
							if (isServicePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.State newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.State.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.State.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.State.PAUSED;
								}
								service.setItemState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are reconciled, and
					// playback states are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Runs on the main thread and redraws the rows only for an uncancelled run that
			// changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}

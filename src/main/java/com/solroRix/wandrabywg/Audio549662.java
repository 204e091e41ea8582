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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio549662 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a sound-setting request across the
	 * write-settings screen and the storage permission dialog. The code is 1 for ringtone, 2 for
	 * notification and 3 for alarm, and the index is the row position; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * The single Toast that showToast reuses; it is created on first use.
	 */
	private Toast toast = null;
	/**
	 * Tints for the transport controls. applyToolbarColors replaces both from the toolbar theme,
	 * and the shuffle and repeat indicators take activeColor only while their mode is on.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * These flags gate the context menu entries, and shareMenuEnabled separately gates the share
	 * item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The blinker flips this on each tick, so the current time label alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Contents of track info dialog 2 and its scroll offset. onSaveInstanceState writes them and
	 * onCreate reads them back, so a recreated screen can rebuild the dialog text.
	 */
	int trackInfoScrollY;
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind progress dialog 3. It is non-null while a lookup
	 * runs and is saved under "GettingTrackInfo", so a recreated screen knows that a fetch was in
	 * flight.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. The cancel listener of dialog 3 and onDestroy both cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewUrl compares URLs against this value: a live stream whose URL equals it is not looked
	 * up again, and its dialog shows empty data instead. It is carried through saved state.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track info dialog is up. Its OK button and its cancel listener clear it, and
	 * onPrepareDialog fills the fields only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the list has to come from the playlist manager service rather than being built here
	 * from resources. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are ready; each
	 * place that acts on it resets it to false.
	 */
	private boolean playFirstPending;
	/**
	 * Set when a configuration change retains state, and reset in onPause.
	 */
	private boolean configChanging;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous one before starting a
	 * new one, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private Playlist playlist;
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	private View trackInfoView;
	
	/**
	 * The refresh action, whose action view serves as the progress indicator. It is null before
	 * the menu is built, or when the item was removed because refreshNeeded was false.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Set when the refresh animation was asked for before refreshItem existed. onCreateOptionsMenu
	 * starts the animation once the item is there, and the flag survives recreation through saved
	 * state.
	 */
	private boolean startProgressOnReady;
	private boolean refreshNeeded;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none.
	 * onServiceConnected or refreshPlaylistView plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both so that it does not bind twice while a connection is still
	 * pending, and onStop unbinds if either one is set.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBinding;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
		
	/**
	 * Returns the resource array naming the classes accepted as this screen's parent.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	
	/**
	 * Runs once per instance. It wires the transport buttons, sets up the list, restores saved
	 * state, and then picks how the playlist is obtained. While the manager service is already
	 * loading or expanding, no new request is made, and the result arrives through
	 * PlaylistManagerReceiver once onStart registers it. An expandable list is requested from the
	 * saved file, and any other list is built here from the resource arrays. No service is bound
	 * yet at this point, so audioService is still null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549662_activity_title);		
		
		// Inflate the music controls; -1 keeps the id of the inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			
			View inflated = stub.inflate();
			
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// Lets the RecyclerView skip measuring itself again when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 is the unset marker, so the color is looked up only once per instance.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);
		
		boolean restoringTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			// restoringTrackInfo is only used below to pick the accepted playlist file age.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
			// When not null, track info was being fetched.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Puts back the status line that was showing, such as an error message or the track
			// title.
			if (statusText != null)
				setTrackTitle(statusText);
			
			// These flags let onCreateOptionsMenu restore the refresh item and its running
			// animation on the recreated screen.
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent i = getIntent();
		
		// A recreated screen does not replay the launch's track.
		if (i != null && savedInstanceState == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		
		// When the manager is already busy, no second request is sent; the broadcast from the
		// pending request delivers the list.
		if (Audio549662_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549662_track_types, R.array.Audio549662_track_files);
			
			if (playlistExpandable == true)
			{
				// Keeps the refresh item in the options menu for expandable lists.
				refreshNeeded = true;
				
				// No need for a fresh reload when restoring track info.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A fixed list is built synchronously from the files, titles, descriptions and
				// types arrays, with the saved shuffle and repeat modes. Its name matches the one
				// expandPlaylist gives its builder.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio549662/playlist_992115_591227_549662";
				
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio549662_track_files,
						R.array.Audio549662_track_titles, R.array.Audio549662_track_descriptions,
						R.array.Audio549662_track_types);
				resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				
				playlist = resourceBuilder.build();
				
				// Both services are still unbound here, so refreshPlaylistView only sets up the
				// adapter and the scroll position. The cache sync waits for cacheConnection and
				// any autoplay waits for onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh launch while the manager is busy, expandability is worked out here; a
			// recreated screen keeps the values restored from saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549662_track_types, R.array.Audio549662_track_files);
				
				refreshNeeded = playlistExpandable;
			}
			
			// The menu does not exist yet, so startRefreshAnimation only records
			// startProgressOnReady, and onCreateOptionsMenu starts the animation later.
			if (Audio549662_PlaylistManager.isExpanding(this) == true)
				startRefreshAnimation();
		}
		
		// Volume keys control the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// lastRotation holds the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed when sharing is off.
	 * The refresh item stays only when refreshNeeded is set, and a refresh animation requested
	 * earlier starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled == false)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem item = menu.findItem(R.id.share);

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
		
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressOnReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Items that set handled return true without reaching super; the rest go to
	 * super.onOptionsItemSelected. The shuffle items never set handled, so after changing the mode
	 * they are also passed to super, and its answer is returned. With no playlist, the repeat
	 * items break out early, which also leaves them to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position and player state are saved before the list is rebuilt, so
				// refreshPlaylistView can scroll back to the same row.
				savePlaylistState();
				
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}
			
			case R.id.stop:
			{
				// Stopping is sent to the service as a start command carrying its stop action.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				break;
			}

			case R.id.repeat_mode_off:
			{				
				if (playlist == null)
					break;
								
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				
				break;
			}

			case R.id.repeat_mode_single:
			{				
				if (playlist == null)
					break;
								
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);		
				handled = true;

				break;
			}

			case R.id.repeat_mode_all:
			{				
				if (playlist == null)
					break;
								
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);		
				handled = true;

				break;
			}

			case R.id.share:
			{
				String text = "";
				
				// The share text prefers what the service is playing: its title, unless that is
				// the no-track placeholder, followed by a space and the URL when the item is a web
				// link. Failing that, the text comes from the screen list's current item through
				// getNowPlayingText, and last from the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String playingText = audioService.getTitle();
					
					if (playingText != null && playingText.length() > 0)
					{
						if (playingText.equals(getString(R.string.no_track)) == false)
							text = getString(R.string.listening_to, playingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null)
					{
						if (currentItem.isWebLink() == true)
						{
							if (text.length() > 0)
								text += " ";
														
							text += currentItem.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
				{
					String appName = AppInfo.getAppName(this, accentColor);
					
					text = getString(R.string.listening_to, appName);
				}
				
		    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    	
		    	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    	
		    	startActivity(shareIntent);	

		    	handled = true;

		    	break;
			}
			
			case R.id.goto_current_track:
			{
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	
		    	handled = true;
		    	
		    	break;
			}
			
			default:
				break;
		}
		
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item) == true)
				return true;
		}
		
		return handled;
	}

	/**
	 * Saves the first fully visible row, the player state and the current track each time the
	 * screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();

		configChanging = false;
	}
	
	/**
	 * Expandable lists are checked again when the screen comes back. An EXPANDED status from the
	 * manager expands again, SAVED reloads the file and accepts one day of age, and any other
	 * status leaves the current list as it is.
	 */
	@Override
    protected void onRestart()
    {
    	super.onRestart();
    	
		if (playlistExpandable == true)
		{		
			AdManager.refresh();
    	
			PlaylistStatus result = Audio549662_PlaylistManager.readStatus(this);
			
			if (result == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (result == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
    }
	
	/**
	 * Applies the mode to the screen's list and to the service's list, updates the indicator,
	 * stores the mode under PLAYLIST_MODE, and shows the announcement if one is given. When both
	 * lists are the same object, the first shuffle has already reordered it and hasSameOrder keeps
	 * the second from shuffling it again. When they are different lists, the service's list is
	 * shuffled on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist serviceList = null;
		
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service's playlist unless it already matches this one.
				boolean shuffleService = true;
				
				if (playlist != null)
				{
					if (serviceList.hasSameOrder(playlist) == true)
						shuffleService = false;
				}
				
				if (shuffleService == true)
					serviceList.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}
		
	/**
	 * SHUFFLE keeps the current drawable and tints it activeColor; every other mode reloads the
	 * plain shuffle drawable and tints it inactiveColor. The tint is applied after the switch,
	 * whatever the mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			int color = inactiveColor;
						
			switch (mode)
			{
				case SHUFFLE:
				{
					color = activeColor;
										
					break;
				}
				
				case SEQUENTIAL:
				{
					color = inactiveColor;
				}
				
				// SEQUENTIAL falls through to reset the icon.
				default:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					
					color = inactiveColor;
					
					break;
				}
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service takes the mode through setRepeatMode and the screen's list through its field.
	 * The indicator is then updated and the mode is stored under REPEAT_MODE, where
	 * getSavedRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}
		
	/**
	 * OFF and any other mode show the plain repeat icon in the inactive color, ONE_TRACK shows the
	 * repeat-one icon in the active color, and ALL_TRACKS shows the plain repeat icon in the
	 * active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		int color = inactiveColor;
		Resources res = getResources();
		Drawable drawable;
		
		if (button != null)
		{ 
			switch (mode)
			{
				case OFF:
				{
					drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					
					color = inactiveColor;
					
					break;
				}
				
				case ONE_TRACK:
				{
					drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					button.setImageDrawable(drawable);
					
					color = activeColor;
					
					break;
				}
				
				case ALL_TRACKS:
				{
					drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					
					color = activeColor;
					
					break;
				}
				
				default:
				{
					drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					
					color = inactiveColor;
					
					break;
				}
			}
			
			// This SRC_IN filter replaces any filter set inside the switch, so the final tint is
			// the color chosen there.
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Also keeps the text in statusText, which is saved with the instance state and compared
	 * against the no_track placeholder elsewhere. The view is looked up lazily because onStop and
	 * playTrack clear titleView.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * When the menu item does not exist yet, startProgressOnReady records the request and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		boolean pending = true;
		
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			
			pending = false;
		}
		
		startProgressOnReady = pending;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		
		startProgressOnReady = false;
	}
	
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	
	/**
	 * Leaves the label visible when blinking stops, so it does not stay hidden from the last tick.
	 * This happens only once currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{	
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * The Runnable only flips the label's visibility, and Blinker decides when to run it. Starting
	 * from blinkVisible false, the first run hides the label, the next shows it, and so on.
	 */
	private Blinker blinker = new Blinker(
			new Runnable() 
			{
				public void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						
						blinkVisible = !blinkVisible;
					}
				}		
			}		
		);
	
	private void setTotalTime(String total)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(total);		
	}
	
	/**
	 * When both buttons exist, exactly one of play and pause is visible. playing counts only when
	 * the service holds this screen's list, so while another screen's list is playing, this screen
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (actuallyPlaying == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (actuallyPlaying == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}		
	}

	private void setCurrentTime(String current)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(current);					
	}
	
	/**
	 * Polls the service position and updates the bar and label. It posts itself again after 1000
	 * ms only while the service is playing, so a pause or stop ends the loop, and refreshPlayerUi
	 * starts it again, also when a Playing broadcast arrives. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();
						
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						
						if (audioService.isPlaying() == true)
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}				
			}
		};
	
	/**
	 * Runs on each connection. It redraws the controls, starts blinking if this list is paused,
	 * and reconciles the two playlists before acting on a pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service)
		{
			ServiceBinder sb = (ServiceBinder) service;
			
			audioService = (AudioService) sb.service.get();

			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() == true)
				{					
					AudioService.State state = audioService.getState();

					if (state == AudioService.State.Paused)
						startBlinking();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				
				// Keep the service's playlist when it is the same one, so the
				// current position survives.
				if (serviceList == null || serviceList.size() == 0)
				{
					// A service with no tracks takes this screen's list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{											
					// When both describe the same list, the screen switches to the service's
					// instance and gives it to the adapter, so both share one object that holds
					// the current index and shuffle order.
					boolean isSamePlaylist = playlist.isSameAs(serviceList);
					
					if (isSamePlaylist == true)
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
		
						RecyclerView.Adapter rv = recyclerView.getAdapter();
						
						if (rv != null)
						{
							AudioListAdapter adapter = (AudioListAdapter) rv;
							
							adapter.setPlaylist(serviceList);
						}
					}
				}
				
				// A launch track takes priority over playFirstPending; whichever applies is acted
				// on once and then cleared.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending == true)
				{
					playTrack(0);
					
					playFirstPending = false;
				}
			}
			
			// The indicators show the stored modes, not the service's.
			updateShuffleIcon(getSavedShuffleMode());

			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};	
	
	/**
	 * On connection, switchCurrent is called with one cache file name and loadAndMerge with this
	 * screen's file name, and then a sync pass brings the rows up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service)
		{
			ServiceBinder sb = (ServiceBinder) service;
			
			cacheService = (AudioCacheService) sb.service.get();
			cacheBound = true;
			cacheService.switchCurrent("audio_cache.dat");	
			cacheService.loadAndMerge("Audio549662_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};	

	private AudioCacheControl cacheBinding;
	
	/**
	 * Runs CacheSyncTask once the screen has both the playlist and the cache service.
	 */
	private void startCacheSync()
	{
		if (playlist != null && cacheService != null)
		{
			// The loop checks isCancelled before each item, and a cancelled task does not redraw
			// in onPostExecute.
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Returns false for a null or empty name, or while the cache service is not bound, without
	 * touching the file system.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(filename).exists();
	}
	
	/**
	 * Brings the cache entries for this playlist in line with the files on storage and with the
	 * player state, on a background thread. For each URL the cache knows, a downloaded flag whose
	 * file is gone is cleared, and a DOWNLOADED state without the flag either gains the flag when
	 * the file exists or goes back to NONE. With the player service bound, QUEUED entries are
	 * enqueued again, PLAYING or STREAMING entries that are not the current track become STOPPED,
	 * and the current track takes STREAMING, PLAYING or PAUSED from the service. The task returns
	 * whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * startCacheSync sets this before execute; the task reads the screen's fields through it.
		 */
		Audio549662 activity;
		
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;			
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Without available storage, every downloaded entry counts as missing its file.
				boolean storageAvailable = StorageCheck.isAvailable();
				boolean canDownload = StorageCheck.canDownload();

				if (activity.audioService != null)
				{
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem current;
					
					if (playlistIsPlaying == true)		
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();
					
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; i++)
					{
						if (isCancelled() == true)
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;

						String uri = item.url;
						boolean trackIsPlaying = item.isSameAs(current);

						if (activity.cacheService.hasItem(uri) == true)
						{
							CacheItem inCacheContent = activity.cacheService.getItem(uri);
							
							if (inCacheContent.downloaded == true)
							{
								boolean isFile = storageAvailable && activity.isCachedFileAvailable(inCacheContent.fileName);

								if (isFile == false)
								{
									activity.cacheService.setItemDownloaded(uri, false);
									
									changed = true;
								}
							}
							else if (inCacheContent.state == CacheItem.State.DOWNLOADED)
							{
								boolean isFile = storageAvailable && activity.isCachedFileAvailable(inCacheContent.fileName);

								if (isFile == true)
									activity.cacheService.setItemDownloaded(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.State.NONE);
																
								changed = true;
							}
							
							CacheItem.State state = inCacheContent.state;
							
							// When the entry is QUEUED and downloading is allowed, it is enqueued
							// again if the item is downloadable and not a live stream. In every
							// other case, the play-state checks below run.
							if (canDownload && state == CacheItem.State.QUEUED)
							{
								if (item.isDownloadable() && item.type.isLiveStream() == false)									
									activity.cacheService.enqueueDownload(item.url);
							}
							else
							{
								if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is reset to STOPPED.
									if (playlistIsPlaying == false || trackIsPlaying == false)
									{
										activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
										
										changed = true;
									}
								}
							}
						}

						// If this uri relates to the current item then update the status.
						if (playlistIsPlaying == true && trackIsPlaying == true)
						{
							// This runs whether or not the cache had an entry for the URL; a
							// current track that is neither playing nor paused keeps its state.
							if (activity.audioService.isPlaying() == true)
							{
								if (activity.audioService.isStreaming() == true)
								{
									activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
								}
								
								changed = true;
							}
							else if (activity.audioService.isPaused() == true)
							{
								activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
								
								changed = true;
							}
						}
					}										
				}
				else
				{
					// Without the player service only the file checks run, and no play-state marks
					// change.
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; i++)
					{
						if (isCancelled() == true)
							break;

						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.url;
						
						if (activity.cacheService.hasItem(uri) == true)
						{
							CacheItem inCacheContent = activity.cacheService.getItem(uri);
							
							if (inCacheContent.downloaded == true)
							{
								boolean isFile = storageAvailable && activity.isCachedFileAvailable(inCacheContent.fileName);

								if (isFile == false)
								{
									activity.cacheService.setItemDownloaded(uri, false);
									
									changed = true;
								}
							}
							else if (inCacheContent.state == CacheItem.State.DOWNLOADED)
							{
								boolean isFile = storageAvailable && activity.isCachedFileAvailable(inCacheContent.fileName);

								if (isFile == true)
									activity.cacheService.setItemDownloaded(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.State.NONE);
								
								changed = true;
							}
						}
					}										
				}				
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(changed);
		}
		
		/**
		 * A cancelled task does not redraw; otherwise the rows are redrawn only if an entry
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			if (isCancelled() == false)
			{
				if (changed == true && activity.recyclerView != null)
				{
					RecyclerView.Adapter rv = activity.recyclerView.getAdapter();
					
					if (rv != null)
					{
						rv.notifyDataSetChanged();
					}
				}
			}						
		}
	}
	
	/**
	 * Asks the manager service to load the saved list file; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. expireMS is the accepted file age:
	 * DateUtils.DAY_IN_MILLIS, one day. The file name must match savePlaylist,
	 * expandPlaylist and the download-then-play intent.
	 */
	private void loadPlaylist(long expireMS)
	{
		Intent intent = new Intent("com.solroRix.wandrabywg.Audio549662.PlaylistManager.action.LOAD", null, this, Audio549662_PlaylistManager.class);
		
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", "Audio549662_playlist.json");
		intent.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMS);
		
		startService(intent);
	}
	
	/**
	 * Holds the shuffle and repeat modes in a file named here, while savePlaylistState uses
	 * getPreferences, a file private to this activity class.
	 */
	private SharedPreferences getAppPreferences()
	{
		return this.getSharedPreferences("com.solroRix.wandrabywg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf either returns a constant or throws, so the fallback below runs only when
	 * getAppPreferences returns null. A missing key gives OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		// Fall back to the playlist or the service.
		if (result == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			
			if (audioService != null)
				return audioService.getRepeatMode();
			
			result = Playlist.RepeatMode.OFF;
		}
		
		return result;
	}
	
	/**
	 * Stores the first fully visible row as listIndex, which refreshPlaylistView reads back to
	 * scroll there. When there is a playlist, it also stores the player state name and the current
	 * track index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// RecyclerView.NO_POSITION comes back when no row is fully visible, for example
			// with an empty list; it is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Reads the stored mode, SEQUENTIAL when none is stored. valueOf throws for a stored name that
	 * is no longer a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		// Fall back to the playlist or the service.
		if (result == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			
			if (audioService != null)
				return audioService.getShuffleMode();
			
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Returns false when either side is missing; otherwise isSameAs decides whether the service
	 * holds this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{		
		if (audioService == null || playlist == null)
			return false;
		
		return playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Builds the listening_to text. A title with artist, album and year becomes "Song (Artist,
	 * Album, 1999)", and missing parts are dropped with their commas, so a title with only a year
	 * gives "Song (1999)". A title with no extra parts stays bare. Web links get a space and the
	 * URL appended. With no title the URL is used, and with neither, listening_to is filled with
	 * an empty string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String labelText = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String combined = title + " (";
					
					if (hasArtist)
					{
						combined += artist;
						
						if (hasAlbum)
							combined += ", " + album;

						if (hasYear)
							combined += ", " + year;
					}
					else if (hasAlbum)
					{
						combined += album;

						if (hasYear)
							combined += ", " + year;
					}
					else if (hasYear)
						combined += year;
				
					combined += ")";
					
					title = combined;
				}
				
				if (item.isWebLink() == true)
				{
					if (title.length() > 0)
						title += " ";
					
					title += item.url;
				}
				
				labelText = title;
			}
			else
			{
				String uri = item.url;
				
				if (uri != null && uri.length() > 0)
				{
					labelText = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, labelText);
	}
	
	/**
	 * Looks the seek bar up again on each call, since onStop clears it. When the service holds
	 * this list, the bar is enabled, given the duration as its maximum, positioned, labelled and
	 * given a seek listener, and polling starts if the service is playing. Otherwise the bar is
	 * disabled, the time labels reset to 0:00, the title is set to the no_track placeholder and
	 * the rows are redrawn.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;
		
		boolean isLoaded = (audioService != null && isPlayingCurrentPlaylist() == true);
		
		if (isLoaded == true)
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack() == true)
			{
				seekBar.setMax(audioService.getDuration());
				
				// The title is taken from the service only when nothing or the placeholder is
				// shown, so text set by broadcasts, such as an error, is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
					setTrackTitle(audioService.getTitle());
			
				int position = audioService.getPosition();
				String labelTime = "0:00";
				
				if (position != -1)
				{
					seekBar.setProgress(position);
					labelTime = TimeFormatter.format(position);
				}
				else
					seekBar.setProgress(0);
				
				setCurrentTime(labelTime);
				
				int duration = audioService.getDuration();
				
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				
				// Starts the polling loop in progressUpdater.
				if (audioService.isPlaying() == true)
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);
			
			// The listener is replaced on every call.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Progress set from code, as by progressUpdater, arrives with fromUser
							// false and is ignored here, so it does not seek.
							if (!fromUser || audioService == null)
								return;
							
							// Only seek when this activity's playlist is the one loaded in the service.
							if (isPlayingCurrentPlaylist() == true)
							{
								audioService.seekTo(progress);
							}
							
							String time = TimeFormatter.format(progress);
							
							setCurrentTime(time);							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}			
					}
					);
			
			updatePlayPauseButtons(audioService.isPlaying());
			
			return;
		}
		
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		
		updatePlayPauseButtons(false);
		
		setCurrentTime("0:00");
		setTotalTime("0:00");

		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		
		RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();

		if (rvAdapter != null)
		{
			rvAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Below Build.VERSION_CODES.M the check is skipped and true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Decides from the phone type. The result hides the ringtone entry and refuses a ringtone on
	 * devices without telephony.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing manager is treated as having phone service.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasService = true;
		else
			hasService = false;
		
		return hasService;
	}
	
	/**
	 * Only the three RingtoneManager types have a label; any other value throws.
	 */
	private String getSoundTypeLabel(int type)
	{
		int stringId = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;	
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringId);
	}
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index < 0)
			return;
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Sets the screen's current index and reads the item from the adapter, which must hold the
	 * same list. If a service is there, it hands the service this list and sends its play action
	 * with the index; if audioService is null, only the index changes. titleView is cleared so the
	 * next setTrackTitle looks the view up again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter rv = recyclerView.getAdapter();
		AudioItem item = null;
		
		if (rv != null)
		{
			AudioListAdapter adapter = (AudioListAdapter) rv;
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playerIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", index);

				startService(playerIntent);

				titleView = null;

				// A service reference with serviceBound false is left over after
				// onServiceDisconnected. Binding again with the play intent reconnects, and
				// onServiceConnected redraws; otherwise the controls are redrawn at once.
				if (serviceBound == false)
				{
					serviceBinding = true;

					bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}
			
	/**
	 * Hands the manager a list that carries only the name, origin, modes and class name, and asks
	 * it to fill that list from the four resource arrays and then save it to the file that
	 * loadPlaylist and savePlaylist use. The result comes back as PLAYLIST_EXPANDED, or as ERROR
	 * with ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent("com.solroRix.wandrabywg.Audio549662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549662_PlaylistManager.class);		
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio549662/playlist_992115_591227_549662";
		builder.origin = Playlist.Origin.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();

		Audio549662_PlaylistManager.setCurrentPlaylist(builder.build());

		boolean save = true;
		
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549662_track_files);
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549662_track_titles);
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549662_track_descriptions);
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549662_track_types);		
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", "Audio549662_playlist.json");
		expand.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
		
		startService(expand);
		
		startRefreshAnimation();
	}
	
	/**
	 * The list is placed in the manager's current-playlist slot before the request is sent, since
	 * the manager takes it from there. The PLAYLIST_SAVED broadcast that follows is received but
	 * not acted on.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.solroRix.wandrabywg.Audio549662.PlaylistManager.action.SAVE", null, this, Audio549662_PlaylistManager.class);
		
		save.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", "Audio549662_playlist.json");
		
		Audio549662_PlaylistManager.setCurrentPlaylist(playlist);

		startService(save);
	}	
	
	// Brings the service's playlist in line with a newly loaded one.
	private void syncServicePlaylist(Playlist loaded)
	{
		// Nothing happens without a service or a loaded list. When the service's list is a
		// different object from the screen's and is not the same list as the loaded one, the
		// method returns and hands nothing over. Otherwise the loaded list's current index follows
		// the service's current track: the service list's index if it still points at that item,
		// else the item's position in the loaded list, found by object and then by URL. For
		// example, if the service plays the item at index 4 and that track sits at index 2 in the
		// loaded list, the loaded index becomes 2. The player state is then copied.
		if (audioService != null && loaded != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			
			if (serviceList != null)
			{
				Playlist.sync();
				
				if (serviceList.isSameObject(playlist) == false)
				{
					if (serviceList.isSameAs(loaded) == false)
						return;
					
					int index = serviceList.getCurrentIndex();
					
					if (index == -1 || AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem current = audioService.getCurrentItem();
						
						if (current != null)
						{
							index = loaded.indexOf(current);
							
							if (index == -1)
								index = loaded.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				
				loaded.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Binds the player service without starting it. The cache service is started and then bound,
	 * so it keeps running after onStop unbinds it. Each receiver is registered only if it is not
	 * already there, and refreshPlayerUi draws the controls from whatever service state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackMode(this);

		// serviceBinding blocks a second bind while the first connection is pending.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.solroRix.wandrabywg.audio.action.START", null, this, AudioService.class);
								
			intent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheBound == false)
		{
			Intent intent = new Intent("com.solroRix.wandrabywg.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED");
			filter.addAction("com.solroRix.wandrabywg.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			// Local broadcasts reach only receivers registered in this process.
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.broadcast.STATE_CHANGED");
			
			filter.addAction("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED");

			filter.addAction("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED");
			
			filter.addAction("com.solroRix.wandrabywg.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET");								
			filter.addAction("com.solroRix.wandrabywg.SetRingtoneService.ERROR");					
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);	
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_LOADED");								
			filter.addAction("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");								
			filter.addAction("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_SAVED");								
			filter.addAction("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");								
			filter.addAction("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.ERROR");					
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);		
		}

		refreshPlayerUi();
	}
	
	/**
	 * Saves the list first, unless the manager is already saving or expanding it. It then stops
	 * the cache sync, unbinds both services and unregisters all four receivers. The cached seek
	 * bar and title views are dropped so the next onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable == true && Audio549662_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a pending or made binding. Both flags are reset so the next onStart binds again.
		if (serviceBound == true || serviceBinding == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;		
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
	 * saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo == true && trackInfoView != null)
		{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
	
	int lastRotation = -1;
		
	/**
	 * Registered in onStart for the cache LOADED and STATUS_CHANGE broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A loaded cache file is brought in line with the files; a state change redraws the rows
			if ("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
		
	/**
	 * Drops every broadcast while the service holds another screen's list, so that playback does
	 * not move this screen's controls. STATE_CHANGED sets the buttons, blinking and seek bar for
	 * each service state and then redraws the rows; a state name that is missing or unknown makes
	 * valueOf throw. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
	 * ERROR shows its message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.solroRix.wandrabywg.broadcast.STATE_CHANGED".equals(action))
			{
				String rawState = intent.getStringExtra("com.solroRix.wandrabywg.extra.STATE");
				intent.getIntExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
								
				switch (AudioService.State.valueOf(rawState))
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						
						break;
					}
					
					case Stopped:
					{			
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();
						
						// The placeholder is left as it is; any other title is blanked.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
							
						break;
					}
				
					case Playing:
					{
						// A full redraw restarts progress polling for the new track.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						startBlinking();
						
						break;
					}
					
					default:
						break;
				}

				RecyclerView.Adapter rv = recyclerView.getAdapter();

				if (rv != null)
				{
					rv.notifyDataSetChanged();
				}
			}
			else if ("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.solroRix.wandrabywg.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.solroRix.wandrabywg.extra.NOW_PLAYING_TEXT");						
				
				// An empty text shows the no_track placeholder. While the service is stopped, any
				// other text is blanked unless the placeholder is already showing.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						title = "";
				}
							
				setTrackTitle(title);
			}
			else if ("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED".equals(action))
			{				
			}
			else if ("com.solroRix.wandrabywg.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE");
				
				if (status != null)
				{
					setTrackTitle(status);
				}
			}
		}
	}
	
	/**
	 * Reports the outcome of SetRingtoneService with a toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();
			
			if ("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
			}
			
			else if ("com.solroRix.wandrabywg.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Applies results from the playlist manager. For a loaded or expanded list, it reapplies the
	 * stored modes, syncs the service, rebuilds the adapter and indicators, and hands the list to
	 * the service when the service had none or was using the screen's previous list. A loaded list
	 * is saved again, and a list that could not be loaded triggers an expansion. Of the error
	 * statuses, only ERROR_EXPANDING has an effect: it stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();
			
			if ("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the loaded playlist to the service when it was already using this one.
				boolean usesLoaded = true;
				
				// By operator precedence this reads: no service, or (a service list exists and is
				// not the same as the screen's). Case by case, no service gives false, a service
				// without a list gives true, a service holding the screen's current list gives
				// true, and a service holding another list gives false. The test runs before
				// playlist is replaced.
				if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false)
					usesLoaded = false;
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();			
				
				Playlist loadedPlaylist = Audio549662_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes take precedence over whatever the file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();			

					updateShuffleIcon(getSavedShuffleMode());

					updateRepeatIcon(getSavedRepeatMode());
					
					savePlaylist();

					if (usesLoaded == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;						
					}
					
					refreshPlayerUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() == true)
						{
							AudioService.State state = audioService.getState();

							if (state == AudioService.State.Paused)
								startBlinking();
						}
					}
				}					
			}
			
			else if ("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();					
			}
			
			else if ("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean usesService = true;
				
				// Same precedence rule as for PLAYLIST_LOADED, checked against the list shown
				// before the expansion.
				if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false)
					usesService = false;
				
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio549662_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();			

					updateShuffleIcon(getSavedShuffleMode());

					updateRepeatIcon(getSavedRepeatMode());

					if (usesService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;						
					}								
				}
				
				// Stops the animation even when the manager returned no list.
				stopRefreshAnimation();
			}
			
			else if ("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			
			else if ("com.solroRix.wandrabywg.Audio549662.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String rawStatus = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS");
				
				if (rawStatus != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
					
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						
						case ERROR_SAVING:
						{
							break;
						}
								
						case ERROR_EXPANDING:
						{	
							stopRefreshAnimation();
							
							break;
						}
						
						default:
							break;
					}
				}								
			}
		}
	}
	
	/**
	 * Creates the adapter on first use, with this screen as the selection and context menu
	 * listener, or swaps the list into the existing adapter. It then starts a cache sync, scrolls
	 * to the stored listIndex, and acts on a pending autoplay when a service is connected.
	 */
	protected void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		RecyclerView.Adapter rv = recyclerView.getAdapter();
		
		if (rv == null)
		{
			AudioListAdapter itemAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549662);
			
			recyclerView.setAdapter(itemAdapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) rv;

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Does nothing until both the playlist and the cache service exist.
		startCacheSync();
		
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			boolean shouldAutoPlay = false;
			
			// An autoplay request plays only while the service is preparing, or is paused on a
			// different list; if the service is playing or stopped, the request is dropped. Either
			// way it is cleared, along with playFirstPending.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (	(audioService.isPreparing()) || 
						(audioService.isPaused() && isSamePlaylist == false)
					)
					shouldAutoPlay = true;
				
				if (shouldAutoPlay == true)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;

				playFirstPending = false;
			}
			else if (playFirstPending == true)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (	(audioService.isPreparing()) || 
						(audioService.isPaused() && isSamePlaylist == false)
					)
					shouldAutoPlay = true;

				if (shouldAutoPlay == true)
					playTrack(0);

				playFirstPending = false;
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message updates the toast already in use. Null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			int length = message.length();
			
			if (length > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * With newValue -1, activeColor comes from the toolbar theme's text color and stays unchanged
	 * when the theme attribute is missing; any other value is used directly. inactiveColor is then
	 * derived from activeColor through the theme's secondary color. Play, pause, previous, next,
	 * the title and both time labels take activeColor, while the shuffle and repeat indicators
	 * start inactive until updateShuffleIcon and updateRepeatIcon tint them.
	 */
	private void applyToolbarColors(int newValue)
	{
		int value = newValue;
		
		if (value == -1)
		{
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			
			if (theme != 0)
			{
				Context context = ThemeUtils.getThemedContext(this, theme);

				value = ThemeUtils.getTextColor(context);

				activeColor = value;
			}			
		}
		else
			activeColor = value;
		
		inactiveColor = activeColor;
		
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		
		if (theme != 0)
		{
			Context context = ThemeUtils.getThemedContext(this, theme);

			inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
		}
		
		int color = activeColor;
		
		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(color);

		TextView time = (TextView) findViewById(R.id.time_current);

		if (time != null)
			time.setTextColor(color);

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null)
			prev.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		time = (TextView) findViewById(R.id.time_total);

		if (time != null)
			time.setTextColor(color);
	}
	
	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back with
	 * getItemId, and the group id picks the action. Rows outside the list get no entries, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int pos)
	{
		if (playlist == null || playlist.isValidIndex(pos) == false)
			return;
		
		AudioItem item = playlist.getItem(pos);
		
		// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			
			// The track info entry is offered only when the row has an item.
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled == true && hasPhoneService() == true)
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled == true)
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);        		
		
		if (alarmEnabled == true)
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);        		
		
		if (shareEnabled == true)
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * The item id is the row position and the group id is the action; an id of -1 or an unknown
	 * group goes to super. Every handled group returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item);		
		}
		
		int category = item.getGroupId();
		
		switch (category)
		{		
			// Track info
			case 6:
			{
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);
					
					if (ai != null)
					{
						ai.type.isLiveStream();
						
						// Dialog 3 is a progress dialog, and its onPrepareDialog starts the info
						// lookup for pendingItem.
						pendingItem = ai;
						
						showDialog(3);
					}					
				}
				
				return true;
			}
	        
			// Ringtone
			case 1:
			{
				// Groups 1 to 3 double as request codes through the permission steps:
				// write-settings first, then storage, then startSetRingtone.
				if (ringtoneEnabled == true)
				{
					if (canWriteSettings() == true)
						handleStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}

				return true;
			}
	        
			// Notification sound
			case 2:
			{
				if (notificationEnabled == true)
				{
					if (canWriteSettings() == true)
						handleStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}

				return true;
			}
	        
			// Alarm sound
			case 3:
			{
				if (alarmEnabled == true)
				{
					if (canWriteSettings() == true)
						handleStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}

				return true;
			}
	        
			// Share
			case 4:
			{
				if (shareEnabled == true)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);
							
							if (text.length() == 0)
							{
								String appName = AppInfo.getAppName(this, accentColor);
								
								text = getString(R.string.listening_to, appName);
							}
													
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
					    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
						}
					}
					else
					{
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);	
				}

				return true;
			}
			
			// Download, then play when done
			case 11:
			{
				// Builds a PLAY intent for this row and wraps it in a PendingIntent that the cache
				// service fires once the download is done. The intent carries the playlist id, the
				// manager's action prefix, the title if there is one, and a second PendingIntent
				// that loads the saved playlist file. Each PendingIntent gets a fresh request code
				// from RequestCodes.next(), so each use gets its own rather than one matched from
				// an earlier request whose intent differs only in extras. Without a bound cache
				// service, the same request goes out as a DOWNLOAD start command.
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);
					
					if (ai != null && ai.isDownloadable() == true && ai.type.isLiveStream() == false)
					{
						int requestCode = RequestCodes.next();
						String title = ai.title;
						
						Intent playIntent = new Intent("com.solroRix.wandrabywg.audio.action.PLAY", null, this, AudioService.class);
						
						playIntent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);
						
						if (playlist != null)
							playIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_ID", playlist.id);
						// The service finds this list by its id when the PLAY request comes (a fixed list is never saved to be loaded)
						AudioService.onPlaylistLoaded(playlist);
						
						playIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_MANAGER_PREFIX", Audio549662_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.solroRix.wandrabywg.extra.TITLE", title);
						
						Intent loadIntent = Audio549662_PlaylistManager.createLoadIntent(this, "Audio549662_playlist.json");
						
						playIntent.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (service == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							
							return true;
						}
						
						if (cacheService != null)
						{
							cacheService.download(ai.url, false, true, service);
						}
						else
						{
							Intent intent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", ai.url);
							intent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", true);
							intent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT", service);
							
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				
				return true;
			}
			
			// Download
			case 12:
			{	
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);

					if (ai != null && ai.isDownloadable() == true && ai.type.isLiveStream() == false)
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(ai.url);
						}
						else
						{
							Intent intent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	
							intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", ai.url);    
							intent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", false);    
		
							startService(intent);
						}
					}
				}
				
				return true;
			}
			
			// Cancel download
			case 13:
			{	
				// Cancelling needs the bound cache service; without it, nothing is sent.
				if (playlist != null && cacheService != null)
				{
					AudioItem ai = playlist.getItem(position);

					if (ai != null)
						cacheService.cancelDownload(ai.url);
				}
				
				return true;
			}
			
			// Play
			case 14:
			case 15:
			{
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			// Pause
			case 16:
			{
				// Pause and stop act only on the row that is the current track of the list the
				// service is playing; other rows are ignored.
				if (audioService != null && playlist != null)
				{
					boolean loaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (loaded == true)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
													
						startService(pauseIntent);
					}
				}
				
				return true;
			}
			
			// Stop
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean loaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (loaded == true)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
													
						startService(stopIntent);
					}
				}
				
				return true;
			}
			
			// Restart
			case 18:
			{
				// For the row that is playing, restart seeks to 0 and resets the cached position.
				// For any other row it only resets the cached position, which needs the cache
				// service. The rows are redrawn only when something was done.
				boolean didAction = false;
				
				if (audioService != null && playlist != null)
				{						
					boolean loaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (loaded == true)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setPosition(playlist.getUrl(position), 0);

						didAction = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUrl(position), 0);

							didAction = true;
						}
					}
					
					if (didAction == true)
					{
						RecyclerView.Adapter rv = recyclerView.getAdapter();

						if (rv != null)
						{
							rv.notifyDataSetChanged();
						}
					}
				}
				
				return true;
			}
			
			// Delete
			case 19:
			{	
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);

					if (ai != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(ai.url);
						}
						else
						{
							Intent intent = new Intent("com.solroRix.wandrabywg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", ai.url);    

							startService(intent);
						}
					}
				}

				return true;
			}
	
			default:
			{
				return super.onContextItemSelected(item);
			}								
		}						
	}

	/**
	 * Records the request. If storage writing is not granted, it either shows the rationale
	 * dialog, whose OK button asks the system, or asks the system at once, and the answer comes to
	 * onRequestPermissionsResult under the same code. When the permission is already granted, it
	 * goes straight to startSetRingtone by code and clears the pending values. Declining or
	 * dismissing the dialog clears them too.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio549662.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									
									break;
								}

								case Dialog.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									
									break;
								}							
							}						
						}
					},
					new DialogInterface.OnCancelListener()
					{								
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}								
					}							
				);
				
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			
			return;
		}
		
		switch (pendingRequestCode)
		{
			case 1:
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}
			
			case 2:
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}
			
			case 3:
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;
			}
			
			default:
				break;
		}
					
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Explains the need, then the OK button opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult picks the request up again. Cancelling or
	 * dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							
							intent.setData(Uri.parse("package:com.solroRix.wandrabywg"));
							
							startActivityForResult(intent, 50);
							
							break;
						}

						case Dialog.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							
							break;
						}							
					}						
				}
			},
			new DialogInterface.OnCancelListener()
			{								
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}								
			}							
		);
	}
		
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickCallback)
				.setNegativeButton(android.R.string.cancel, clickCallback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();			
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position names an item, that the item is not a live stream, and, for a ringtone, that the
	 * device has telephony; each failure ends in a toast. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type, and its result comes back to
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
	    	String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
	    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		else if (playlist == null)
		{
	    	String message = getString(R.string.error_no_playlist);
	    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
		}
		else
		{			
			AudioItem item = null;
		
			if (playlist.isValidIndex(position) == true)
				item = playlist.getItem(position);

			if (item == null)
			{
		    	String message = getString(R.string.error_could_not_get_selected_item);
		    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
			}
			else
			{
				if (item.type.isLiveStream() == true)
				{
			    	String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
			    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
				}
				else
				{
					if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
					{
				    	String message = getString(R.string.unable_to_set_ringtone_on_wifi);
				    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.solroRix.wandrabywg.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Cancels any running info lookup and clears the pending item and the service reference before
	 * the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Returns false for a null URL, so a live stream with no URL gets empty data rather than a
	 * lookup; otherwise it returns true unless the URL equals lastBadUrl.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && url.equals(lastBadUrl) == false);
	}
	
	/**
	 * Called from the lookup callbacks. The dialog work is posted to handler, which is created
	 * with the activity and so runs on the main thread. It removes the progress dialog, fills the
	 * info fields, resets the scroll offset and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		infoTask = null;
		pendingItem = null;
		
		if (handler == null)
			return;
		
		handler.post(
				new Runnable()
				{
					public void run()
					{
						removeDialog(3);
						
						setTrackInfo(item, trackData);
						
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						
						isNewUrl(item.url);
					}					
				}				
			);				
	}
	
	/**
	 * The request behind progress dialog 3 is over. As in showTrackInfo, the task and pending item
	 * are cleared, so a state save does not restore a finished request and preparing dialog 3 again
	 * does not fetch again.
	 */
	void hidePreparingTrackInfoDialog()
	{
		infoTask = null;
		pendingItem = null;
	}
	
	/**
	 * The info dialog that takes the place of the progress dialog opens at the top, as in
	 * showTrackInfo. Dialog 3 is not shown again here: preparing it starts a lookup.
	 */
	void showPreparingTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Puts the track info strings into the info dialog's text fields, so a dialog kept from an
	 * earlier track opens with this item's text. onPrepareDialog shows or hides the sections.
	 */
	void fillTrackInfoFieldsText()
	{
		if (trackInfoView == null)
			return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
		((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
		((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
		((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
		((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
	}
	
	/**
	 * With real data, the song title follows the item title after a blank line, so "Radio" and
	 * "Tune" give "Radio", two line separators, then "Tune". The status block lists online state,
	 * listeners, peak, maximum and bitrate, one per line. With null or TrackData.empty(), which is
	 * compared by reference, only the item title is kept and the status is empty. Artist, album
	 * and year are cleared, so onPrepareDialog hides those sections, and the description comes
	 * from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackData trackData)
	{
		String status;

		if (trackData != null && trackData != TrackData.empty())
		{
			String sep = System.getProperty("line.separator");

			if (trackData.getSongTitle().length() > 0)
				trackInfoTitle = item.title + sep + sep + trackData.getSongTitle();
			else
				trackInfoTitle = item.title;

			status = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + 
					getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + sep + 
					getString(R.string.metadata_peak_listeners, trackData.peakListeners) + sep + 
					getString(R.string.metadata_max_listeners, trackData.maxListeners) + sep + 
					getString(R.string.metadata_bitrate, trackData.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			status = "";
		}
		
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in trackInfoView
	 * for filling later, and id 3 is the indeterminate progress dialog shown while info is
	 * fetched. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{	
								showingTrackInfo = false;
							}
						}
						)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() 
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{	
									showingTrackInfo = false;
								}
							}
							)
					.create();				
				
				break;
			}
		
			case 3:
			{
				ProgressDialog progressDlg = new ProgressDialog(this);
		    
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
			
				progressDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops the lookup and removes the
							// dialog, so the next showDialog(3) builds a new one and
							// onPrepareDialog starts a fresh lookup.
							if (Audio549662.this.infoTask != null)
							{
								Audio549662.this.infoTask.cancel(true);
								Audio549662.this.infoTask = null;
								
								Audio549662.this.pendingItem = null;

								Audio549662.this.removeDialog(3);
							}
						}					
					} 
				);

				dialog = progressDlg;
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Runs each time a managed dialog is about to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				// Each of the artist, album, year, stream status and description sections shows
				// its heading and divider only when its text is non-empty; otherwise all three are
				// hidden.
				if (showingTrackInfo == true && trackInfoView != null)
				{
					View view = null;
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					
					View line = trackInfoView.findViewById(R.id.artist_line);
					
					view = trackInfoView.findViewById(R.id.artist_text);
					
					TextView artistView = (TextView) view;

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					
					line = trackInfoView.findViewById(R.id.album_line);
					
					view = trackInfoView.findViewById(R.id.album_text);
					
					TextView albumView = (TextView) view;
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);
						
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					
					line = trackInfoView.findViewById(R.id.year_line);
					
					view = trackInfoView.findViewById(R.id.year_text);
					
					TextView yearView = (TextView) view;
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);
						
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					
					TextView shoutcastView = (TextView) view;
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);
						
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					
					line = trackInfoView.findViewById(R.id.description_line);
					
					view = trackInfoView.findViewById(R.id.description_text);
					
					TextView textView = (TextView) view;
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final View scrollView = trackInfoView.findViewById(R.id.scrollview);
														
							if (scrollView != null)
							{
								// Posted so the scroll happens after the view is laid out with the
								// new text. trackInfoScrollY is 0 for a new track and the saved
								// offset after recreation.
								scrollView.post(new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
		
			case 3:
			{
				final AudioItem item = pendingItem;
				
				// With nothing to fetch, the dialog is removed in a posted runnable, after
				// preparation has returned.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(3);
								}
							});
					}
				}
				else
				{
					if (item.type.isLiveStream() == true)
					{
						String url = item.url;
						
						// A live stream whose uri equals lastBadUrl is not fetched again; empty
						// data is shown instead.
						if (isNewUrl(url) == true)
						{
							// pendingItem stays set so that a state save records the lookup as
							// running.
							pendingItem = item;

							MetadataCallback listener = new Audio549662_TrackDataListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);

							infoTask = task;

							task.execute(new String[] { url });							
						}
						else
						{
							showTrackInfo(item, TrackData.empty());
						}
					}
					else
					{					
						pendingItem = item;

						MetadataCallback listener = new MetadataCallback()
							{
								public void onTrackData(TrackData trackData)
								{
									showTrackInfo(item, trackData);
								}
							};

						// Asset paths get the playlist folder as a prefix when there is one, so
						// folder "music" and url "a.mp3" open "music/a.mp3". If the asset cannot
						// be opened, the lookup is abandoned and the info dialog opens with the
						// item's own title and description.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

							infoTask = task;

							try
							{
								String filename = item.url;
								String subDir = playlist != null ? playlist.folder : null;

								if (subDir != null && !"".equals(subDir))
									filename = subDir + "/" + filename;

								AssetFileDescriptor stream = getAssets().openFd(filename);

								task.execute(new AssetFileDescriptor[] { stream });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
										{
											public void run()
											{
												showTrackInfo(item, null);
											}
										});
								}
							}

							return;
						}
						
						// Any other item is looked up by its URL.
						UrlTrackInfoTask task = new UrlTrackInfoTask(listener);

						infoTask = task;

						task.execute(new String[] { item.url });											
					}
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
	}	
	
	/**
	 * Play hands this screen's list to the service and plays its current index. Previous and next
	 * go to the service when it holds this list; otherwise they only move the screen list's
	 * current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;	
		
	    int id = v.getId();
	    
		if (id == R.id.play)
		{
	    	if (audioService != null)
	    	{
	    		audioService.setPlaylist(playlist);

	    		audioService.startIndex = 0;

	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

	    		// Without a playlist, index 0 is sent; otherwise the list's current index is sent
	    		// unchanged.
	    		int index = (playlist != null ? playlist.getCurrentIndex() : 0);

	    		intent.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", index);
	    		intent.putExtra("com.solroRix.wandrabywg.extra.PLAYER_TYPE", 0);

	    		startService(intent);

	    		getEventName();
	    		getActivityTitleForAnalytics();
	    	}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
				startService(pauseIntent);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							
				startService(stopIntent);
			}
		}

		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist() == true)
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							
				startService(prevIntent);
			}
			else if (playlist != null)
			{				
				playlist.previous();
				
				RecyclerView.Adapter rv = recyclerView.getAdapter();

				if (rv != null)
				{
					rv.notifyDataSetChanged();
				}								
			}
			else
			{
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist() == true)
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
							
				startService(nextIntent);
			}
			else if (playlist != null)
			{				
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter rv = recyclerView.getAdapter();

				if (rv != null)
				{
					rv.notifyDataSetChanged();
				}								
			}
			else
			{
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			switch (repeatMode)
			{ 				
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;
				}
				
				default:
					break;
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void setContentView()
	{		
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549662_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * A part other than -1 becomes the controls' background color, and rgb goes to
	 * applyToolbarColors, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int part, int rgb)
	{
		if (part != -1)
		{
			toolbarColor = part;
			
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			
			if (view != null)
				view.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColors(rgb);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request 50 comes from requestWriteSettingsPermission. If writing settings is still not
	 * allowed, the pending request is dropped; if it is allowed and a request is pending, the
	 * request moves on to the storage permission step. super runs for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings() == false)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				else if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}

				break;
			}
			
			default:
				break;
		}
		
		super.onActivityResult(requestCode, result, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int code, String[] type, int[] grant)
	{
		// Codes 1 to 3 are the ones handleStoragePermission passes, and pendingTrackIndex
		// holds the row position.
		switch (code)
		{			
			case 1:
			{
				// Only the one storage permission is requested, so grant[0] is its answer; an
				// empty array starts nothing.
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}

			case 2:
			{
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}

			case 3:
			{
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(code, type, grant);
				
				break;
			}
		}
		
		// Cleared for every code, including the ones passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Marks the radio entries that match the stored shuffle and repeat modes each time the menu is
	 * about to show. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		
		if (subItem != null)
		{
			SubMenu sub = subItem.getSubMenu();

			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = sub.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}
		
		subItem = menu.findItem(R.id.repeat_mode);
		
		if (subItem != null)
		{
			SubMenu sub = subItem.getSubMenu();

			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = sub.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
}

/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound, driven through
 * the screens' context menus or sent straight to SetRingtoneService. setUp collects the action
 * suffix of every result broadcast into results. It also mounts storage, grants the storage
 * permission and serves HTTP from a temporary folder. Each helper that acts on a screen then calls
 * ServiceHost.settle, so services, loopers and background work finish before anything is asserted.
 * assertSet checks the outcome through RingtoneManager and the media store.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm sound from the screens' context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix for the result actions and the intent extras; it ends with a dot so a suffix can be
     * appended, and the receiver strips it by length, e.g. "…SetRingtoneService.RINGTONE_SET"
     * becomes "RINGTONE_SET".
     */
    private static final String SERVICE = "com.solroRix.wandrabywg.SetRingtoneService.";
    /**
     * Order matters: the index of each flag is what flagIndex returns for its sound type.
     */
    private static final String[] FLAGS = {
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };

    private Application app;
    /**
     * Action suffixes in arrival order; a test compares the whole list, so a loop that checks it
     * must clear it before its next case.
     */
    private final List<String> results = new ArrayList<>();
    private LocalHttp http;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        // Storage is mounted and granted by default, so only the tests that change these hit the
        // refusal paths; those tests restore them afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        http = LocalHttp.serve(Files.createTempDirectory("www").toFile());
        // Audio549625's list holds a feed; its playlist exists once the feed is read.
        http.put("podcast.example.org/garden-talk/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>G</title>"
                + "<item><title>Seeds</title><enclosure url=\"http://media.example.org/Seeds.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8"), "application/rss+xml");
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Sets the WRITE_SETTINGS app-op mode for this app's uid and package, which is how the tests
     * play the user's choice on the system settings screen.
     */
    private static void setCanWrite(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The context menu of a row as the adapter builds it with the screen. */
    private static ContextMenuBuilder menu(Activity screen, int index) {
        // The row must be scrolled in, measured and laid out at the list's current size so that
        // the adapter binds a view holder at index; without a layout pass
        // findViewHolderForAdapterPosition finds nothing.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own view fills the menu, as a long press would, so the items are the ones the
        // adapter adds for that track.
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item of the group, or null when the menu lacks it; groups 1, 2 and 3 are
     * ringtone, notification and alarm, and a null is asserted when telephony is off.
     */
    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private static void select(Activity screen, int index, int group) {
        screen.onContextItemSelected(item(menu(screen, index), group));
        ServiceHost.settle();
    }

    /** Presses a button of the screen's confirmation dialog. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ServiceHost.settle();
    }

    /**
     * Reads the screen's private playlist field by reflection; the index found is used as the
     * adapter position.
     */
    private static int row(Activity screen, String url) {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        return playlist.indexOfUrl(url);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Any type other than ringtone or notification maps to 2, the alarm flag.
     */
    private static int flagIndex(int type) {
        return type == RingtoneManager.TYPE_RINGTONE ? 0 : type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 2;
    }

    /** The default sound of that type is a media-store row in the type's folder, with only the type's flag, holding these bytes. */
    private void assertSet(int type, String folder, byte[] content) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Slashes are dropped before comparing, e.g. a relative path "Ringtones/" matches the
        // folder name "Ringtones".
        assertEquals(folder, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
        for (int i = 0; i < FLAGS.length; i++) {
            // Exactly one flag may be 1: the one at the type's index; the flag name labels a
            // failing assertion.
            assertEquals(FLAGS[i], i == flagIndex(type) ? 1 : 0, cursor.getInt(cursor.getColumnIndex(FLAGS[i])));
        }
        cursor.close();
        assertArrayEquals(content, read(app.getContentResolver().openInputStream(uri)));
    }

    /**
     * Columns: screen class, bundled asset name, menu group, RingtoneManager type and the folder
     * the sound must land in.
     */
    private static final Object[][] BUNDLED = {
            { Audio549625.class, "welcome.ogg", 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES },
            { Audio549658.class, "intro.ogg", 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS },
            { Audio549662.class, "station-id.ogg", 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS },
    };

    @SuppressWarnings("unchecked")
    @Test
    public void bundledTrackBecomesTheSoundOfEachTypeAfterBothPermissions() throws Exception {
        for (Object[] c : BUNDLED) {
            Class<? extends Activity> type = (Class<? extends Activity>) c[0];
            int soundType = (Integer) c[3];
            // Both permissions start refused, so each screen must ask for write-settings and then
            // for storage.
            setCanWrite(false);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = ServiceHost.start(type).get();
            select(screen, row(screen, (String) c[1]), (Integer) c[2]);
            // WRITE_SETTINGS first: the screen explains, then opens the system settings screen with request 50.
            answer(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);
            // The app op is allowed before the result arrives, because the screen checks it when
            // the result comes back.
            setCanWrite(true);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Then the storage permission, asked at run time.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            // Settling after the grant lets the service copy the sound and broadcast before the
            // checks.
            ServiceHost.settle();
            assertEquals(Arrays.asList("RINGTONE_SET"), results);
            // Expected bytes are read from the asset folder named after the screen class.
            assertSet(soundType, (String) c[4], read(app.getAssets().open(type.getSimpleName() + "/" + c[1])));
            assertEquals(app.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());
            // Cleared so the next screen's single broadcast can be compared on its own.
            results.clear();
        }
    }

    @Test
    public void remoteTrackIsSetFromItsDownloadOrFetchedFirst() throws Exception {
        Activity screen = ServiceHost.start(Audio549658.class).get();
        // Downloaded: the cached file is used, the network is not.
        String downloaded = "http://media.example.org/music/morning-walk.ogg";
        File file = File.createTempFile("morning", ".ogg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        // A cache entry marked downloaded and pointing at a local three-byte file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setPath(downloaded, file.getAbsolutePath());
        cache.setDownloaded(downloaded, true);
        select(screen, row(screen, downloaded), 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, new byte[] { 1, 2, 3 });
        // The server's request log shows the cached file was used and not fetched.
        assertFalse(http.requests().contains("media.example.org/music/morning-walk.ogg"));
        // Not downloaded: fetched from its url.
        http.put("media.example.org/music/evening-rain.ogg", new byte[] { 4, 5 }, "audio/ogg");
        select(screen, row(screen, "http://media.example.org/music/evening-rain.ogg"), 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, new byte[] { 4, 5 });
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void screensRefuseLiveStreamsPhonelessRingtonesMissingStorageAndRefusedPermissions() {
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(
                Audio549625.class, Audio549658.class, Audio549662.class)) {
            Activity screen = ServiceHost.start(type).get();
            // The two arrays are parallel, read by the screen class name; the first "live" and
            // first "asset" entries give the file of each kind, and row turns the file into an
            // adapter position.
            String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(
                    type.getSimpleName() + "_track_types", "array", app.getPackageName()));
            String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(
                    type.getSimpleName() + "_track_files", "array", app.getPackageName()));
            String notification = app.getString(R.string.notification_sound);
            int live = row(screen, files[Arrays.asList(types).indexOf("live")]);
            int asset = row(screen, files[Arrays.asList(types).indexOf("asset")]);

            select(screen, live, 2);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, notification), ShadowToast.getTextOfLatestToast());

            // Without telephony the menu offers no ringtone; a ringtone asked for anyway is refused.
            ContextMenuBuilder phoneMenu = menu(screen, asset);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(item(menu(screen, asset), 1));
            screen.onContextItemSelected(item(phoneMenu, 1));
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // Telephony is restored so the next screen's menus have a ringtone item again.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(screen, asset, 2);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, notification),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // WRITE_SETTINGS refused in the dialog, then refused in the settings screen; storage refused.
            setCanWrite(false);
            // First the dialog is declined; then, on a second try, the settings screen is opened
            // and comes back cancelled while the op is still refused.
            select(screen, asset, 2);
            answer(DialogInterface.BUTTON_NEGATIVE);
            select(screen, asset, 2);
            answer(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            // Write settings is now allowed, so the storage request is reached and denied.
            setCanWrite(true);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            select(screen, asset, 2);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_DENIED });
            ServiceHost.settle();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Handed intents pile up over the whole test, so this checks that no refusal on any
            // screen so far reached SetRingtoneService.
            for (Intent handed : ServiceHost.handedIntents()) {
                assertNotEquals(SetRingtoneService.class.getName(), handed.getComponent().getClassName());
            }
            assertTrue(results.isEmpty());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * Sends the request straight to the service with the SERVICE-prefixed extras, skipping the
     * screen and its permission checks.
     */
    private void startService(AudioItem item, String folder, int type) {
        ServiceHost.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        ServiceHost.settle();
    }

    @Test
    public void failuresBroadcastErrorAndSetNothing() {
        // A bundled track whose file is missing, and a remote one whose server answers 404.
        startService(new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.ASSET), "Audio549625",
                RingtoneManager.TYPE_RINGTONE);
        // The server answers 404 for this path, so the download fails.
        http.status("media.example.org/gone.ogg", 404);
        startService(new AudioItem("http://media.example.org/gone.ogg", "Gone", null, AudioItem.Type.FILE), null,
                RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("ERROR", "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Neither failure may leave a row in the external audio table.
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}

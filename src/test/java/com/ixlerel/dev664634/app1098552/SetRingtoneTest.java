/*
 * Drives the Audioplayer_1609370021_1553490387 screen through each row's long-press menu and
 * checks what setting a sound produces. It reads SetRingtoneService broadcasts collected in
 * results by a receiver registered in setUp, service start intents recorded by Robolectric and
 * read through nextServiceStart, and toasts. setUp mounts external storage and grants the storage
 * permission so the menu's default path reaches the service, and single tests take these away or
 * refuse write settings to check refusals. The last test starts the service directly with a remote
 * file that a local server answers with 404.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets the asset track (row 0) as each sound type from the row's menu; row 2 is the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private AppHost host;
    private Audioplayer_1609370021_1553490387 screen;
    /**
     * Holds each ACTION_RINGTONE_SET or ACTION_ERROR broadcast in arrival order. Tests wait on its
     * size and read it by index.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Without this category in the filter, broadcasts sent with CATEGORY_DEFAULT would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void startScreen() throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Built from the package's launcher intent, as the system would start it. setup() runs the
        // activity through create, start and resume.
        screen = Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Tests use rows 0 and 2, so more than two children must be laid out before any menu is
        // opened.
        assertTrue(host.runUntil(() -> list.getChildCount() > 2, 20000));
    }

    /** Long-presses the row and returns its menu's entries. */
    private ListView rowMenu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The long press must be handled, and the menu it opens is taken as the latest dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps the menu's entry with that title; false when it has none. */
    private boolean tap(ListView menu, int title) {
        // Compares each entry's text with the resolved title string. The first match is clicked
        // and its click result is returned.
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(title)))
                return menu.performItemClick(null, i, i);
        return false;
    }

    private static String column(Cursor row, String name) {
        // getColumnIndexOrThrow throws for an absent column, so a missing column fails the test
        // instead of reading index -1.
        return row.getString(row.getColumnIndexOrThrow(name));
    }

    private Intent nextServiceStart() {
        Intent intent;
        // Drains Robolectric's queue of started services and drops starts of other services.
        // Consumed entries are gone, so each call sees only starts made since the last call, and
        // null means there were none.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null)
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundFromTheRowMenu() throws Exception {
        startScreen();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Every copy must equal these bytes, which are read relative to the test's working
        // directory.
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/Audioplayer_1609370021_1553490387/tone.wav"));
        for (int t = 0; t < types.length; t++) {
            tap(rowMenu(0), entries[t]);
            // For example, on the second pass t is 1, so the wait is for two results and
            // results.get(1) is checked.
            final int done = t + 1;
            assertTrue(host.runUntil(() -> results.size() == done, 10000));
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(t).getAction());

            // The default for this type must point at a MediaStore row for a copy of the asset,
            // placed in that type's folder.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[t]);
            try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(folders[t] + "/", column(row, MediaStore.MediaColumns.RELATIVE_PATH));
                assertEquals("tone.wav", column(row, MediaStore.MediaColumns.DISPLAY_NAME));
                // Only the row's own type flag is "1". For t = 1 this means IS_RINGTONE "0",
                // IS_NOTIFICATION "1" and IS_ALARM "0". The flag name serves as the failure
                // message.
                for (int f = 0; f < flags.length; f++)
                    assertEquals(flags[f], f == t ? "1" : "0", column(row, flags[f]));
                File copy = new File(column(row, MediaStore.MediaColumns.DATA));
                assertEquals(folders[t], copy.getParentFile().getName());
                assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() throws Exception {
        startScreen();
        // Row 2 is the live stream, so its alarm entry ends in a toast naming the sound type and
        // starts no service.
        tap(rowMenu(2), R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextServiceStart());

        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        ListView menu = rowMenu(0);
        // The menu is opened while the phone type is still set, and only then does the phone go
        // away.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A ringtone entry shown before the phone went away is refused when tapped.
        tap(menu, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(nextServiceStart());
        // A menu opened afterwards has no ringtone entry, so tap finds nothing. The notification
        // entry still starts the service with its type.
        assertFalse(tap(rowMenu(0), R.string.audio_context_menu_ringtone));
        tap(rowMenu(0), R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextServiceStart().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void aRefusedGrantClearsThePendingRequest() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings refused, setting a sound first asks through a confirm dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        startScreen();

        // Write settings: the confirm dialog, the system screen left without the grant.
        tap(rowMenu(0), R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posts, so the settings screen's start gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The first cancelled result arrives while the grant is still refused. Allowing the grant
        // afterwards and sending a second result must not revive the request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(nextServiceStart());

        // Storage: the system prompt refused, then asked again and granted.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, the tap goes to the system permission prompt, which is then
        // refused.
        tap(rowMenu(0), R.string.audio_context_menu_alarm_sound);
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        // A late settings result after that refusal still starts nothing.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(nextServiceStart());
        // A fresh tap asks again, and granting the permission starts the service for the alarm
        // type.
        tap(rowMenu(0), R.string.audio_context_menu_alarm_sound);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_ALARM, nextServiceStart().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    /** Answers the screen's storage prompt the way the system does. */
    private void answerStoragePrompt(int result) {
        // Takes the prompt the screen started for a result. The grant is applied before the result
        // arrives, so a permission check made on delivery agrees with it.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers RESULT_OK with the names and results extras the system's permission screen
        // returns: one result for the one permission.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void aRemoteFileThatCannotBeFetchedEndsInError() throws Exception {
        // Port 0 takes a free port. Every path answers 404 with no body, which the -1 length
        // signals.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";
            Intent intent = new Intent(host.app, SetRingtoneService.class);
            // The service is started directly with a REMOTE item, without any screen.
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Gone", "", AudioItem.Source.REMOTE));
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            host.app.startService(intent);
            assertTrue(host.runUntil(() -> results.size() == 1, 10000));
        } finally {
            // Stopped in finally so that a failed wait does not leave the server running.
            server.stop(0);
        }
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        // A failed fetch reports the file name, adds no MediaStore row and sets no default
        // notification sound.
        assertTrue(results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("gone.mp3"));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}

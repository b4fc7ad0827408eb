/*
 * Sets a row's sound as ringtone, notification or alarm through each screen's long-press menu,
 * with storage permission granted, refused or asked for. Each test compares the bytes behind the
 * default sound URI with the source. menu lays the list out and long-presses a row, pick chooses a
 * label from the dialog that opens, and confirm accepts a prompt. After each path that may start
 * the saving service, runStartedServices does its work before the assertions. Storage is marked
 * mounted before every test, and write-settings is controlled through the app-ops shadow.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: a row of either audio screen set as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = new AppHost();

    @Before
    public void mountStorage() {
        // Mounted by default; one test removes it to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void launcherSetsRowAsRingtone() throws Exception {
        // Granted up front, so no prompt appears and the pick goes straight to saving.
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
        Audio545287 screen = open(Audio545287.class);

        pick(screen, 0, R.string.audio_context_menu_ringtone);
        host.runStartedServices();

        // Row 0 of the launcher is chime.wav, and the ringtone must open to exactly its bytes.
        assertArrayEquals(bytes(screen.getAssets().open("Audio545287/chime.wav")), defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void otherScreenAsksForSettingsAndStorageThenSetsAlarm() throws Exception {
        // Write settings is refused, so the pick first asks to open the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio530665 screen = open(Audio530665.class);

        pick(screen, 1, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request);
        // After OK, the screen starts the manage-write-settings screen for its own package and
        // waits for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing the op and returning RESULT_OK moves the flow on to the storage request.
        shadowOf(screen).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();

        // Row 1 of the second screen is high.wav.
        assertArrayEquals(bytes(screen.getAssets().open("Audio530665/high.wav")), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void deniedStorageAfterTheRationaleSetsNothing() throws Exception {
        Audio545287 screen = open(Audio545287.class);
        // With a rationale due, the screen explains first, and the request follows only after OK.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        pick(screen, 0, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // On denial no service starts and no notification sound is set.
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
        // A saved two-row playlist takes the place of the launcher's: row 0 is a live stream and
        // row 1 an asset, and opening the screen loads it.
        Playlist saved = new Playlist.PlaylistExpander(Audio545287.class.getName(), "Radio").withTracks(
                new String[] {"http://127.0.0.1:9/live", "chime.wav"}, new String[] {"Live", "Chime"},
                new String[] {"", ""}, new String[] {"live", "asset"}).build();
        new Playlist.PlaylistLoader(saved).save(AppHost.app(), "Audio545287_playlist.json");
        Audio545287 screen = open(Audio545287.class);

        pick(screen, 0, R.string.audio_context_menu_notification_sound);
        // A live stream row is refused with a toast naming the sound type.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, even the asset row is refused and no service is started.
        pick(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone entry is left out of the row's menu.
        assertFalse(menu(screen, 1).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    /** Issue 15: a stream row that is not downloaded is read from its URL; a 404 ends in ERROR. */
    @Test
    public void streamRowIsReadFromItsUrlOnBothScreens() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
        final List<String> errors = new ArrayList<>();
        // Records the saving service's error broadcasts; exactly one is expected, from the gone
        // row.
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The server is closed when the block ends, after the last pick has run.
        try (TrackServer server = new TrackServer()) {
            // Ends up holding the last screen opened, the second one, for the failing pick after
            // the loop.
            Activity screen = null;
            for (Class<? extends Activity> type : Arrays.asList(Audio545287.class, Audio530665.class)) {
                // Both rows are streams on the local server: track.mp3 serves the body compared
                // below, and gone.wav leads to the one recorded error.
                Playlist saved = new Playlist.PlaylistExpander(type.getName(), "Web").withTracks(
                        new String[] {server.url("/track.mp3"), server.url("/gone.wav")}, new String[] {"Track", "Gone"},
                        new String[] {"", ""}, new String[] {"stream", "stream"}).build();
                new Playlist.PlaylistLoader(saved).save(AppHost.app(), type.getSimpleName() + "_playlist.json");
                screen = open(type);
                boolean launcher = type == Audio545287.class;

                // Each screen sets row 0 as a different type, so both results can be checked
                // through their own default URI.
                pick(screen, 0, launcher ? R.string.audio_context_menu_notification_sound : R.string.audio_context_menu_ringtone);
                host.runStartedServices();
                assertArrayEquals(TrackServer.body(),
                        defaultSound(launcher ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE));
            }
            // Row 1 of the second screen is the gone stream, and its failure must leave the alarm
            // unset.
            pick(screen, 1, R.string.audio_context_menu_alarm_sound);
            host.runStartedServices();
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("/gone.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), RingtoneManager.TYPE_ALARM));
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        host.bindAll();
        T screen = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();
        return screen;
    }

    /** Long-presses the row and returns the labels of the context menu that opens. */
    private static List<String> menu(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays the list out at 1000 by 1000 so the rows exist as children before the
        // long press.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertTrue(list.getChildAt(row).performLongClick());
        // Lets the context menu dialog show before it is read.
        ShadowLooper.idleMainLooper();
        List<String> labels = new ArrayList<>();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            labels.add(shadowOf(menu).getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static void pick(Activity screen, int row, int label) {
        int index = menu(screen, row).indexOf(screen.getString(label));
        // A missing label fails the test with the label and row in the message.
        if (index < 0) {
            fail("no " + screen.getString(label) + " for row " + row);
        }
        // The label's index is also the item position in the same dialog's adapter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** Checks the message of the dialog on screen and taps OK. */
    private static void confirm(int message) {
        // Cast to the support dialog, as these prompts are; its positive button is the OK being
        // tapped.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS op to mode for this app's uid and package.
        shadowOf((AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), AppHost.app().getPackageName(), mode);
    }

    /** The bytes the default sound of this type opens to. */
    private static byte[] defaultSound(int type) throws Exception {
        // The URI is null when no default is set for the type, so tests that expect nothing check
        // it with assertNull instead.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), type);
        return bytes(AppHost.app().getContentResolver().openInputStream(uri));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8192-byte chunks until read returns -1, writing only the n bytes each read
        // filled; the stream is closed here.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

/*
 * Robolectric tests for the platform services the host offers as numbered ops: dialogs, popup
 * menus, picking, opening, sharing and saving files, clipboard, links, secrets, notifications,
 * device controls, network and audio. Each test sends an op with call and checks either the reply
 * buffer or the events the host posts, read back by kind with events. Replies from worker threads
 * are polled with await. ShadowMyGoNative.reset clears the recorded events, so a second case reads
 * its reply at index 0. Setup clears static state kept across tests, then launches a fresh
 * activity.
 */
package dev.mygo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import app.core.AudioGlobals;
import app.view.AppState;
import app.view.ProtoBuffer;
import app.view.ViewRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import stub.mygo.ShadowMyGoNative;

public class ServicesTest extends HostTestBase {
    /**
     * The activity launched in start, used for its shadow, its content resolver and its cache
     * directory.
     */
    private MyGoActivity activity;

    @Before
    public void start() throws Exception {
        // FileProvider keeps resolved providers in a static map; clearing it stops one test's
        // entry from reaching the next test's context.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Field callback = AppState.class.getDeclaredField("networkCallback");
        callback.setAccessible(true);
        // Resetting the static network callback makes op 57 register anew in each test.
        callback.set(null, null);
        // The audio track and the callback maps are static, so each test starts with none.
        AudioGlobals.track = null;
        ViewRegistry.activityResultCallbacks.clear();
        ViewRegistry.permissionCallbacks.clear();
        activity = launch().get();
    }

    private static ProtoBuffer reply(byte[] bytes) { return new ProtoBuffer(bytes); }

    /** Waits for the promise replies a worker thread sends. */
    private static List<ProtoBuffer> await(long kind) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns whatever has arrived,
        // which may be empty. A missing reply then fails at get(0) instead of hanging.
        for (int i = 0; i < 100 && events(kind).isEmpty(); i++) Thread.sleep(50);
        return events(kind);
    }

    private File file(String name, String text) throws Exception {
        // Files go in the activity's cache directory, from which the open and share ops build
        // content URIs.
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void dialogAnswersOnceWithTheButtonOrTheCancel() {
        // The last two numbers are the values for the positive button and for a cancel, as the
        // replies of 1 and 0 below show.
        call(43, 5L, "", "Title", "Message", "", Arrays.asList("No", "Yes"), 1L, 0L);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Yes", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel after the button was clicked must not answer again, so only one reply exists.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        List<ProtoBuffer> replies = events(AudioGlobals.KIND_DIALOG_REPLY);
        assertEquals(1, replies.size());
        assertEquals(5L, replies.get(0).readSignedLong());
        assertEquals(1L, replies.get(0).readSignedLong());

        call(43, 6L, "", "Title", "", "", Arrays.asList("No", "Yes"), 1L, 0L);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ProtoBuffer cancel = events(AudioGlobals.KIND_DIALOG_REPLY).get(1);
        assertEquals(6L, cancel.readSignedLong());
        assertEquals(0L, cancel.readSignedLong());
        // With no activity the cancel value answers at once.
        launch().destroy();
        // This reply is the third in the test, so it is read at index 2.
        call(43, 7L, "", "Title", "", "", Arrays.asList("No", "Yes"), 1L, 0L);
        cancel = events(AudioGlobals.KIND_DIALOG_REPLY).get(2);
        assertEquals(7L, cancel.readSignedLong());
        assertEquals(0L, cancel.readSignedLong());
    }

    private PopupMenu menu(long id) {
        ProtoBuffer items = new ProtoBuffer();
        // The items go as an encoded string list, passed as bytes among the op's arguments.
        items.writeStringList(Arrays.asList("Copy", "Paste"));
        int children = AppState.getRoot().getChildCount();
        // Op 65 at x 10, y 20 adds one anchor view to the root, which has to go away again when
        // the menu closes.
        call(65, id, 0L, 10.0, 20.0, items.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, AppState.getRoot().getChildCount());
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void contextMenuSendsThePickOrMinusOneOnDismiss() {
        int children = AppState.getRoot().getChildCount();
        PopupMenu popup = menu(8L);
        assertEquals("Paste", popup.getMenu().getItem(1).getTitle().toString());
        // Picking Paste sends index 1, and the dismiss that follows adds no second event.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu second = menu(9L);
        // A dismiss with no pick sends -1.
        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        List<ProtoBuffer> sent = events(18);
        assertEquals(8L, sent.get(0).readSignedLong());
        assertEquals(1L, sent.get(0).readSignedLong());
        assertEquals(9L, sent.get(1).readSignedLong());
        assertEquals(-1L, sent.get(1).readSignedLong());
        // Both anchor views are gone once their menus have closed.
        assertEquals(children, AppState.getRoot().getChildCount());
    }

    @Test
    public void pickedFilesAreCopiedAndACancelAnswersEmpty() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Request 7 with both flags false and one MIME type starts an open-document picker for a
        // result.
        call(44, 7L, false, false, Arrays.asList("text/plain"));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // The request code is only checked to be at least 28500.
        assertTrue(started.requestCode >= 28500);
        Uri picked = Uri.parse("content://picker/doc/notes.txt");
        // The picked URI is backed by an in-memory stream, so the host's copy reads hello from it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes()));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The copy finishes off the main thread, so the reply is polled. It holds the id, 1 for
        // success, and the path of the local copy.
        ProtoBuffer done = await(AudioGlobals.KIND_PROMISE_REPLY).get(0);
        assertEquals(7L, done.readSignedLong());
        assertEquals(1L, done.readVarint());
        assertEquals("hello", new String(Files.readAllBytes(new File(done.readString()).toPath())));

        // Clears the recorded events, so the next reply is at index 0.
        ShadowMyGoNative.reset();
        // With the first flag set and two types, both types go into EXTRA_MIME_TYPES.
        call(44, 8L, true, false, Arrays.asList("image/png", "text/plain"));
        started = shadow.getNextStartedActivityForResult();
        assertEquals(2, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        // A cancel answers with status 0 without polling, so the reply is read directly.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ProtoBuffer cancelled = events(AudioGlobals.KIND_PROMISE_REPLY).get(0);
        assertEquals(8L, cancelled.readSignedLong());
        assertEquals(0L, cancelled.readVarint());
    }

    @Test
    public void openAndShareUseContentUris() throws Exception {
        File a = file("a.txt", "a"), b = file("b.txt", "b");
        // Op 45 opens the path through a view intent whose data is a content URI under the file
        // provider's authority, not a file URI.
        call(45, a.getPath());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ai.qiaomu.joka.mobile.fileprovider", view.getData().getAuthority());
        // Op 61 shares two paths with a MIME type through a chooser that wraps one SEND_MULTIPLE
        // intent holding both streams.
        call(61, Arrays.asList(a.getPath(), b.getPath()), "text/plain");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void openWithNoViewerIsLogged() throws Exception {
        // With activity checking on, an intent that nothing resolves can't start. The host logs
        // the failure instead of throwing, so the last log entry carries its tag.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(45, file("a.txt", "a").getPath());
        assertEquals("mygo", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).tag);
    }

    @Test
    public void saveCopiesIntoThePickedUriOrAnswersTheError() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Op 62 takes request 9, the source path and a suggested name; the URI the user picks
        // becomes the destination.
        call(62, 9L, file("src.txt", "data").getPath(), "out.txt");
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        Uri dest = Uri.parse("content://docs/out.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to dest land in out, so the copied text can be checked.
        shadowOf(activity.getContentResolver()).registerOutputStream(dest, out);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(dest));
        ProtoBuffer done = await(AudioGlobals.KIND_PROMISE_REPLY).get(0);
        assertEquals(9L, done.readSignedLong());
        assertEquals(1L, done.readVarint());
        assertEquals(dest.toString(), done.readString());
        assertEquals("data", out.toString());

        ShadowMyGoNative.reset();
        // A missing source still starts the picker. The copy fails after the pick and answers 0
        // with the exception text, which contains FileNotFound.
        call(62, 10L, "/missing/file", "out.txt");
        started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(dest));
        ProtoBuffer failed = await(AudioGlobals.KIND_PROMISE_REPLY).get(0);
        assertEquals(10L, failed.readSignedLong());
        assertEquals(0L, failed.readVarint());
        assertTrue(failed.readString().contains("FileNotFound"));
    }

    @Test
    public void registeredCallbackTakesItsResult() {
        Object[] got = new Object[1];
        // The callback registered under a request code gets the result code when the activity
        // receives that code. Returning Unit satisfies the Kotlin function type.
        ViewRegistry.activityResultCallbacks.put(31000, (code, data) -> { got[0] = code; return kotlin.Unit.INSTANCE; });
        activity.onActivityResult(31000, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, got[0]);
    }

    @Test
    public void clipboardTextAndImage() {
        // Op 47 sets text and op 46 reads it; ops 64 and 63 set and read image bytes.
        call(47, "hi");
        assertEquals("hi", reply(call(46)).readString());
        byte[] png = {1, 2, 3};
        call(64, png);
        assertArrayEquals(png, reply(call(63)).readBytes());
        // Setting text replaces the image, so the next image read gives zero bytes.
        call(47, "text");
        assertEquals(0, reply(call(63)).readBytes().length);
    }

    @Test
    public void linkOpensOrIsRefused() {
        // Op 48 answers true and starts a view intent on the link when something can handle it.
        assertTrue(reply(call(48, "https://example.com")).readBoolean());
        assertEquals(Uri.parse("https://example.com"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activities checked, a scheme nothing handles answers false.
        assertFalse(reply(call(48, "nothing://here")).readBoolean());
    }

    @Test
    public void secretsAreWrittenReadAndDeleted() {
        // Op 50 writes under a service and key, 49 reads and 51 deletes. An empty string marks
        // success for a write or delete, and a read after the delete also gives empty.
        assertEquals("", reply(call(50, "svc", "k", "v")).readString());
        assertEquals("v", reply(call(49, "svc", "k")).readString());
        assertEquals("", reply(call(51, "svc", "k")).readString());
        assertEquals("", reply(call(49, "svc", "k")).readString());
    }

    @Test
    public void notificationShownAndCancelled() {
        // With the permission granted, op 52 posts at once under the tag with id 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        call(52, 3L, "tag1", "Title", "Text", "", "", false);
        android.app.Notification n = shadowOf(nm).getNotification("tag1", 0);
        assertEquals("Title", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        // Cancelling by tag leaves no notifications.
        call(53, "tag1");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void deniedNotificationsAnswerAnError() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call(52, 4L, "tag2", "Title", "Text", "", "", false);
        // While denied, the notification waits in the pending list until the permission answer
        // arrives.
        assertEquals(1, AppState.pendingNotifications.size());
        // Delivering a denial for this request code answers pending request 4 with an error event.
        activity.onRequestPermissionsResult(28026, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        ProtoBuffer error = events(AudioGlobals.KIND_ERROR).get(0);
        assertEquals(4L, error.readSignedLong());
        assertEquals("mygo: notifications are not allowed", error.readString());
    }

    @Test
    public void deviceControlsAndBattery() {
        // Passing true sets the keep-screen-on flag on the window.
        call(55, true);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The requested orientation is checked to equal the value 1 passed with op 60.
        call(60, 1);
        assertEquals(1, activity.getRequestedOrientation());
        // virtualKey maps to VIRTUAL_KEY, and the other name tried here maps to LONG_PRESS.
        call(71, "virtualKey");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(AppState.getRoot()).lastHapticFeedbackPerformed());
        call(71, "other");
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(AppState.getRoot()).lastHapticFeedbackPerformed());
        // Level 40 over scale 50 gives 80 percent, and the charging status makes the first field
        // true.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ProtoBuffer battery = reply(call(58));
        assertTrue(battery.readBoolean());
        assertEquals(80L, battery.readSignedLong());
    }

    @Test
    public void networkStateAndOneCallback() {
        // Two booleans come back, both true under the test's default network.
        ProtoBuffer state = reply(call(56));
        assertTrue(state.readBoolean());
        assertTrue(state.readBoolean());
        call(57);
        // Calling op 57 twice still leaves one registered callback.
        call(57);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // An available network sends a kind-16 event whose first field is true.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(null);
        assertTrue(events(16).get(0).readBoolean());
    }

    @Test
    public void audioStartsWritesAndStops() {
        // Writing before any start answers with the closed error.
        assertEquals("audio: closed", reply(call(69, new byte[8])).readString());
        // Op 68 takes a sample rate and a channel count and starts playback; an empty reply means
        // no error.
        assertEquals("", reply(call(68, 44100, 1)).readString());
        assertNotNull(AudioGlobals.track);
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, AudioGlobals.track.getPlayState());
        assertEquals("", reply(call(69, new byte[8])).readString());
        // Stopping drops the static track.
        assertEquals("", reply(call(70)).readString());
        assertNull(AudioGlobals.track);
        // Three channels are refused with an error that names the count.
        assertEquals("audio: 3 channels", reply(call(68, 44100, 3)).readString());
    }
}

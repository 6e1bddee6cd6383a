/*
 * Drives MyGoActivity under Robolectric and checks both what the host sends to the Go side and
 * what it replies to the Go side's calls. Each test launches the activity, runs host ops through
 * call(op, args...) and reads the recorded events of one kind through events(kind), decoding each
 * field with ProtoBuffer in the order the host wrote it. The main looper is idled after steps that
 * post work, so the assertions see that work's effects. AppState holds the process-wide root,
 * activity and theme state, and ShadowMyGoNative.started records when the Go program was started.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.activity.ActivityInitializer;
import androidx.activity.OnBackPressedDispatcher;

import app.view.AppState;
import app.view.ProtoBuffer;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stub.mygo.ShadowMyGoNative;

/** Activity lifecycle, system events, theme and host info. */
public class ActivityLifecycleTest extends HostTestBase {
    @Test
    public void recreationReusesTheRootAndSkipsTheOncePerProcessPart() throws Exception {
        ActivityController<MyGoActivity> first = launch();
        FrameLayout root = AppState.getRoot();
        // Waits up to 5 s (500 × 10 ms) for the first Go start, so that a late start cannot refill
        // started after it is cleared.
        for (int i = 0; i < 500 && ShadowMyGoNative.started == null; i++) Thread.sleep(10);
        // With started cleared, any second start during recreation would show up in the null check
        // below.
        ShadowMyGoNative.started = null;
        ActivityController<MyGoActivity> second = first.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The root view survives recreation, while the activity and the context wrapper's base
        // move to the new instance.
        assertSame(root, AppState.getRoot());
        assertSame(second.get(), AppState.activity);
        assertSame(second.get(), AppState.contextWrapper.getBaseContext());
        assertTrue(AppState.recreated);
        // The 100 ms pause gives a second start time to appear before started is checked.
        Thread.sleep(100);
        assertNull(ShadowMyGoNative.started);
        // The time-zone receiver was registered once: one broadcast gives one event 6.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A second registration of the receiver would make this count 2.
        assertEquals(1, events(6).size());
    }

    @Test
    public void lifecycleAndMemoryEvents() {
        ActivityController<MyGoActivity> controller = launch();
        controller.pause().stop();
        // Index 1 is the pause's event; index 0 is the true that launch sent.
        assertFalse(events(2).get(1).readBoolean());
        // Index 1 is the stop's true; launch sent false first.
        assertTrue(events(3).get(1).readBoolean());

        MyGoActivity activity = controller.get();
        activity.onLowMemory();
        assertEquals(1, events(8).size());
        // RUNNING_LOW, RUNNING_CRITICAL and MODERATE and above send; the others do not.
        for (int level : new int[] {5, 10, 15, 20, 40, 60, 80}) activity.onTrimMemory(level);
        // Of the trim levels, 10, 15, 60 and 80 send, so 1 + 4 = 5.
        assertEquals(5, events(8).size());
    }

    @Test
    public void themeOpsRebuildToolbarsAndSendEvent4() {
        MyGoActivity activity = launch().get();
        PagesTest.window(1, false, 0, "", "");
        // These ops give window 1 a toolbar titled "Title", which the theme rebuild must carry
        // over.
        call(10, 1L);
        call(24, 1L, Arrays.asList("Title"), PagesTest.NONE);
        Object toolbar = PagesTest.toolbar(1);
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Op 59 sends no reply bytes.
        assertNull(call(59, "dark", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar is a new object after the theme change, but it keeps its title.
        assertNotSame(toolbar, PagesTest.toolbar(1));
        assertEquals("Title", PagesTest.toolbar(1).getTitle().toString());

        assertEquals("dark", AppState.themeName);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(1, events(4).size());
        // The same theme again changes nothing and sends nothing.
        call(4, "dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events(4).size());
        // Any other name follows the system again.
        call(4, "system");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The switch back to "system" is a real change, so it sends the second kind-4 event.
        assertEquals(2, events(4).size());

        Configuration locale = new Configuration(activity.getResources().getConfiguration());
        locale.setLocale(java.util.Locale.FRANCE);
        // A locale change reaches the Go side as one kind-5 event.
        activity.onConfigurationChanged(locale);
        assertEquals(1, events(5).size());
    }

    @Test
    public void viewIntentsAndNotificationTapsReachTheGoSide() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mygo://open/item"));
        Robolectric.buildActivity(MyGoActivity.class, view).setup();
        // A view intent given at creation arrives as a kind-7 event that carries the URI as a
        // one-string list.
        assertEquals(Arrays.asList("mygo://open/item"), events(7).get(0).readStringList());

        Intent tap = new Intent().putExtra("mygo.notification", "chat-7");
        MyGoActivity.handleIntent(tap);
        MyGoActivity.handleIntent(tap);
        // The same notification tap, handled twice, is delivered once.
        assertEquals(1, events(43).size());
        assertEquals("chat-7", events(43).get(0).readString());
        // Other actions with data are ignored.
        MyGoActivity.handleIntent(new Intent(Intent.ACTION_SEND, Uri.parse("mygo://x")));
        assertEquals(1, events(7).size());
    }

    @Test
    public void hostInfoRepliesCarryPlatformValues() {
        MyGoActivity activity = launch().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        // Op 1's reply begins with the package name, and the operator name is the seventh string.
        ProtoBuffer app = new ProtoBuffer(call(1));
        assertEquals(activity.getPackageName(), app.readString());
        for (int i = 0; i < 5; i++) app.readString();
        assertEquals("Operator", app.readString());

        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // Op 2 reads the default time zone at the time of the call.
        assertEquals("Europe/Paris", new ProtoBuffer(call(2)).readString());

        ProtoBuffer display = new ProtoBuffer(call(3));
        assertEquals(activity.getResources().getConfiguration().fontScale, display.readDouble(), 1e-6);

        ProtoBuffer screen = new ProtoBuffer(call(5));
        float density = activity.getResources().getDisplayMetrics().density;
        // The width is in density-independent units: for example, 1080 px at density 2.0 gives
        // 540.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / density, screen.readDouble(), 1e-6);

        // The log is cleared first, so that entry 0 is the one op 6 writes.
        ShadowLog.clear();
        // With true, op 6 logs its message at error level under the tag "mygo".
        call(6, true, "boom");
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("mygo").get(0).type);
        assertEquals("boom", ShadowLog.getLogsForTag("mygo").get(0).msg);
    }

    @Test
    public void activityInitializersBuildTheLibraryParts() {
        MyGoActivity activity = launch().get();
        Object dispatcher = new ActivityInitializer(activity, 2).invoke();
        assertTrue(dispatcher instanceof OnBackPressedDispatcher);
        Object vm = new ActivityInitializer(activity, 3).invoke();
        // Kind 3 gives back the same object each time.
        assertSame(vm, new ActivityInitializer(activity, 3).invoke());
        assertNotEquals(null, new ActivityInitializer(activity, 1).invoke());
    }

    @Test
    public void rootListenersTrackInsetsSizeAndTheFirstFrame() {
        // The activity is not made visible yet, so its first frame has not been drawn.
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class).create().start().resume();
        FrameLayout root = AppState.getRoot();
        ViewTreeObserver observer = controller.get().findViewById(android.R.id.content).getViewTreeObserver();
        // The first frame is held until the Go side attaches a window (op 8, any id); shown before
        // that, the window redraws until the 4 s deadline.
        assertTrue(observer.dispatchOnPreDraw());
        call(8, 99L);
        assertFalse(observer.dispatchOnPreDraw());
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();

        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 60))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // The bottom inset takes the keyboard's 300 over the bars' 60, while the initial insets
        // keep the bars' 60.
        assertEquals(40, AppState.currentInsets.top);
        assertEquals(300, AppState.currentInsets.bottom);
        assertEquals(60, AppState.initialInsets.bottom);

        PagesTest.window(1, false, 0, "", "");
        call(10, 1L);
        // Counting from the current total keeps the check free of the events that earlier steps
        // sent.
        int sent = events(10).size();
        // Halving the root's width sends exactly one more kind-10 event.
        root.layout(0, 0, root.getWidth() / 2, root.getHeight());
        assertEquals(sent + 1, events(10).size());
    }
}

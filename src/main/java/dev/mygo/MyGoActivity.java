/*
 * Reattaches a single shared root FrameLayout, kept in AppState, to whichever activity instance is
 * current. It also turns Android lifecycle, memory, configuration, intent, activity-result and
 * permission callbacks into small ProtoBuffer-encoded messages. Most messages go through
 * EventDispatcher.dispatch on the current looper, while onResume and onStop also call
 * MyGoNative.event directly with a flag for whether the caller is on the main looper. Process-wide
 * setup in onCreate (environment variables, the time-zone receiver, the resource extraction
 * thread) runs once per process behind AppState.processStarted, while view reattachment runs on
 * every creation. Pending results are kept in static maps keyed by request code and removed as
 * each result arrives.
 */
package dev.mygo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import app.bridge.EventDispatcher;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.core.AudioGlobals;

import app.insets.InsetsListener;

import kotlin.collections.CollectionsKt;

import app.view.AppState;
import app.view.BackCallback;
import app.view.ProtoBuffer;
import app.view.DeadlineDrawListener;
import app.view.FileCopyTask;
import app.view.LayoutChangeNotifier;
import app.view.MenuSpec;
import app.view.NodeData;
import app.view.OverlayBase;
import app.view.PageEntry;
import app.view.PageRouter;
import app.view.PageStackLayout;
import app.view.PostedTask;
import app.view.ToolbarWithMinHeight;
import app.view.ResourceExtractTask;
import app.view.TimeZoneReceiver;
import app.view.ViewMapper;
import app.view.ViewRegistry;
import app.view.ToolbarAction;
import app.view.WebPlatformView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class MyGoActivity extends ComponentActivity {
    /**
     * Snapshot of the configuration last seen, used as the baseline that onConfigurationChanged
     * diffs against; a copy is stored so the baseline is not a shared framework object.
     */
    public Configuration lastConfiguration;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Debuggable builds: prefer a rebuilt library placed in the app's
        // private files dir.
        boolean isDebuggableBuild =
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // This must happen before anything first touches MyGoNative, whose static initializer
        // reads AudioGlobals.libraryPath only once; when the file is absent the bundled library is
        // used.
        if (isDebuggableBuild) {
            File dev = new File(getFilesDir(), "mygo-dev/libmygoapp.so");
            if (dev.exists()) AudioGlobals.libraryPath = dev.getAbsolutePath();
        }

        // Called before super.onCreate; its boolean result is ignored here, unlike in
        // onConfigurationChanged.
        AppState.applyNightModeOverride(this);
        super.onCreate(savedInstanceState);
        // Lay out edge-to-edge.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } else if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } else {
            // Before API 30 the same layout is requested through system UI visibility flags, OR-ed
            // into the current flags so that bits already set are kept.
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Without this first snapshot, the first onConfigurationChanged would have nothing to diff
        // against and would return early.
        lastConfiguration = new Configuration(getResources().getConfiguration());
        // A saved instance state means the activity is being recreated.
        AppState.recreated = AppState.recreated
                || savedInstanceState != null;
        // Once set, AppState.recreated stays true for the rest of the process. onDestroy clears
        // this reference only if it still points here, so a newer instance created before the old
        // one is destroyed keeps its reference.
        AppState.activity = this;

        // Only the first activity in the process builds the root, the wrapper and the root's
        // listeners; later instances reuse them, so the listeners are attached only once.
        if (AppState.appContext == null) {
            AppState.appContext = getApplicationContext();
            AppState.contextWrapper = new MutableContextWrapper(this);
            AppState.rootLayout = new FrameLayout(AppState.contextWrapper);
            ViewCompat.setOnApplyWindowInsetsListener(AppState.getRoot(), new InsetsListener(6));
            AppState.getRoot().addOnLayoutChangeListener(new LayoutChangeNotifier());
        }
        // Repoints the shared wrapper at this activity, so views created through it resolve
        // resources and theme from the current instance.
        AppState.contextWrapper.setBaseContext(this);
        // The root may still sit in a previous activity's content frame. A view that already has a
        // parent cannot be added again, so it is detached before setContentView.
        ViewParent rootParent = AppState.getRoot().getParent();
        if (rootParent instanceof ViewGroup) ((ViewGroup) rootParent).removeView(AppState.getRoot());
        AppState.getRoot().setBackgroundColor(
            AppState.resolveThemeColor(android.R.attr.colorBackground));
        setContentView(AppState.getRoot());
        // Asks for insets to be dispatched again, so the reattached root gets them in this window.
        ViewCompat.requestApplyInsets(AppState.getRoot());
        AppState.applyStatusBarStyle();

        // Collect windows whose target view and the views yielded for it are all visible.
        List<OverlayBase> visibleWindows = new ArrayList<>();
        // For each overlay, the views yielded from its target view by ToolbarAction(3, …) and
        // stepped by ViewMapper(0), cut off where ViewMapper(1) fails, must all be VISIBLE. One
        // view that is not visible skips the overlay through the labeled continue. A null target
        // gives an empty sequence, so that overlay counts as visible.
        windows:
        for (OverlayBase overlay : AppState.windows.values()) {
            View targetView = overlay.getTargetView();
            ViewMapper firstStep = new ViewMapper(0);
            Sequence views;
            if (targetView == null) {
                views = SequencesKt.emptySequence();
            } else {
                views = SequencesKt.<View>generateSequence((kotlin.jvm.functions.Function0) new ToolbarAction(3, targetView), (kotlin.jvm.functions.Function1) firstStep);
            }
            ViewMapper secondStep = new ViewMapper(1);
            Iterator viewIterator = SequencesKt.takeWhile(views, secondStep).iterator();
            while (viewIterator.hasNext()) {
                if (((View) viewIterator.next()).getVisibility() != View.VISIBLE) {
                    continue windows;
                }
            }
            visibleWindows.add(overlay);
        }
        // True only when there is at least one such window and every one is a visible web view.
        boolean allWebVisible = !visibleWindows.isEmpty();
        // Example: one visible WebPlatformView plus one overlay of another type gives false, and
        // no collected overlays also gives false.
        for (OverlayBase overlay : visibleWindows) {
            if (!(overlay instanceof WebPlatformView) || !((WebPlatformView) overlay).visible) {
                allWebVisible = false;
                break;
            }
        }
        // Recomputed on every creation, so a recreated activity derives it from the overlays
        // present now.
        AppState.initialized = allWebVisible;

        // Hold the first frame until the content is ready or the deadline passes.
        View content = findViewById(android.R.id.content);
        // The deadline is 4000 ms ahead on the uptime clock, which does not advance during deep
        // sleep.
        long deadline = SystemClock.uptimeMillis() + 4000;
        content.getViewTreeObserver().addOnPreDrawListener(
            new DeadlineDrawListener(deadline, content));

        // Route system back through the app's handler.
        BackCallback backHandler = new BackCallback(1, this);
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when this instance is destroyed. AppState keeps it so other code can reach the current
        // instance's callback, and updateBackCallback runs only after it is stored.
        getOnBackPressedDispatcher().addCallback(this, backHandler);
        AppState.backCallback = backHandler;
        AppState.updateBackCallback();

        Intent firstStartIntent = getIntent();
        // Guards work that must happen once per process, even if several activity instances are
        // created.
        if (!AppState.processStarted) {
            AppState.processStarted = true;

            String files = getFilesDir().getAbsolutePath(), cache = getCacheDir().getAbsolutePath();
            // Registered on the application context rather than the activity, so the receiver is
            // not tied to this activity's lifetime.
            AppState.getAppContext().registerReceiver(new TimeZoneReceiver(),
                new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            try {
            // Each variable is overwritten if already set. Native code reading the process
            // environment sees files for HOME and config, and cache for XDG_CACHE_HOME and TMPDIR.
            Os.setenv("HOME", files, true);
            Os.setenv("XDG_CONFIG_HOME", files, true);
            Os.setenv("XDG_CACHE_HOME", cache, true);
            Os.setenv("TMPDIR", cache, true);
            // Debuggable builds accept extra environment variables as NAME=value lines.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && firstStartIntent != null) {
                // Example: an extra holding A=1 and B=x=y on two lines sets A to 1 and B to x=y,
                // because only the first '=' splits. A line that starts with '=' or has none is
                // skipped, since eq must be above zero.
                String envExtras = firstStartIntent.getStringExtra("mygo.env");
                if (envExtras != null) {
                    for (String line : envExtras.split("\n")) {
                        int eq = line.indexOf('=');
                        if (eq > 0) Os.setenv(line.substring(0, eq), line.substring(eq + 1), true);
                    }
                }
            }
            } catch (android.system.ErrnoException e) {
                // A failed setenv aborts creation with an unchecked exception instead of
                // continuing with a partial environment.
                throw new IllegalStateException(e);
            }
            // Runs off the main thread with the application context, so it holds no reference to
            // this activity.
            new Thread(new ResourceExtractTask(getApplicationContext(), 0)).start();
        }
        // handleIntent removes the notification extra from this Intent object, so a later call on
        // the same object will not forward it again; the ACTION_VIEW data is not removed.
        handleIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // Clears the static reference only when no newer instance has replaced it.
        if (AppState.activity == this) AppState.activity = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Sends varint 3 with false, the same pair onStop sends with true, straight to native,
        // with a flag telling whether this thread is the main looper's. Then varint 2 with true
        // goes through the dispatcher, which onPause mirrors with false.
        ProtoBuffer stopWriter = new ProtoBuffer();
        stopWriter.writeVarint(3L);
        stopWriter.writeBoolean(false);
        MyGoNative.event(stopWriter.toByteArray(), Looper.myLooper() == Looper.getMainLooper());
        ProtoBuffer phaseWriter = new ProtoBuffer();
        phaseWriter.writeVarint(2L);
        phaseWriter.writeBoolean(true);
        byte[] envelope = phaseWriter.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), envelope);
    }

    @Override
    public final void onStop() {
        ProtoBuffer stopWriter = new ProtoBuffer();
        stopWriter.writeVarint(3L);
        stopWriter.writeBoolean(true);
        // Sent before super.onStop, whereas onResume sends only after super.onResume has returned.
        MyGoNative.event(stopWriter.toByteArray(), Looper.myLooper() == Looper.getMainLooper());
        super.onStop();
    }

    @Override
    public final void onPause() {
        // Dispatched before super.onPause, the reverse order of onResume.
        ProtoBuffer phaseWriter = new ProtoBuffer();
        phaseWriter.writeVarint(2L);
        phaseWriter.writeBoolean(false);
        byte[] phasePayload = phaseWriter.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), phasePayload);
        super.onPause();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        ProtoBuffer memoryWriter = new ProtoBuffer();
        // The same single-field message that onTrimMemory sends for the levels it accepts.
        memoryWriter.writeVarint(8L);
        byte[] envelope = memoryWriter.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), envelope);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_MODERATE is 60, so the last test covers MODERATE and COMPLETE (80).
        // RUNNING_LOW (10) and RUNNING_CRITICAL (15) are matched explicitly, while
        // RUNNING_MODERATE (5), UI_HIDDEN (20) and BACKGROUND (40) send nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            ProtoBuffer memoryWriter = new ProtoBuffer();
            memoryWriter.writeVarint(8L);
            byte[] memEnvelope = memoryWriter.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), memEnvelope);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (AppState.applyNightModeOverride(this)) {
            // When the helper returns true, the incoming config is replaced by the resources'
            // current one, so super and the diff both see that value.
            newConfig = new Configuration(getResources().getConfiguration());
        }
        super.onConfigurationChanged(newConfig);
        Configuration oldConfig = lastConfiguration;
        lastConfiguration = new Configuration(newConfig);
        // The new baseline is stored before this check, so even a call with no earlier snapshot
        // leaves one for the next change.
        if (oldConfig == null) return;

        // A bitmask of ActivityInfo.CONFIG_* flags that differ; for example, switching dark mode
        // sets CONFIG_UI_MODE.
        int changed = oldConfig.diff(newConfig);
        // Font scale or UI mode: rebuild the toolbars of all mounted pages.
        if ((changed & (ActivityInfo.CONFIG_FONT_SCALE | ActivityInfo.CONFIG_UI_MODE)) != 0) {
            AppState.applyStatusBarStyle();
            // Iterates a copy of the stack values, so changes to stacksById during rebuilding
            // cannot disturb the loop.
            for (PageStackLayout stack : new ArrayList<>(PageRouter.stacksById.values())) {
                // The index counts every page in the stack, including pages without a toolbar, and
                // is passed to updateNavigation as that page's position.
                int index = 0;
                for (PageEntry page : stack.getPages()) {
                    ViewGroup container = page.container;
                    OverlayBase owner = page.page;
                    ToolbarWithMinHeight oldToolbar = page.toolbar;
                    if (oldToolbar != null) {
                        CharSequence title = oldToolbar.getTitle();
                        // A null title is carried over as an empty string.
                        String titleText = title == null ? "" : title.toString();
                        ToolbarWithMinHeight toolbar = PageRouter.createToolbar(owner, titleText);
                        PageRouter.updateNavigation(toolbar, owner, index);
                        // The position is read before removeView. The new toolbar takes the old
                        // one's index and layout params, so the container's child order is kept.
                        int position = container.indexOfChild(oldToolbar);
                        container.removeView(oldToolbar);
                        container.addView(toolbar, position, oldToolbar.getLayoutParams());
                        page.toolbar = toolbar;
                        // A menu stored under the owner's nativeId is applied again after the
                        // swap, because it was set on the replaced toolbar.
                        MenuSpec menu = PageRouter.menuSpecs.get(owner.nativeId);
                        if (menu != null) {
                            PageRouter.setMenu(owner, menu);
                        }
                    }
                    index++;
                }
            }
            // Runs once, after every stack has been rebuilt.
            PageRouter.applyInsets();
            ProtoBuffer themeWriter = new ProtoBuffer();
            // Varint 4 goes out only for font scale or UI mode changes, after the toolbars are
            // rebuilt. Varint 5 below is checked on its own, so a change that touches both sends
            // both.
            themeWriter.writeVarint(4L);
            byte[] themeEnvelope = themeWriter.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), themeEnvelope);
        }
        if ((changed & ActivityInfo.CONFIG_LOCALE) != 0) {
            ProtoBuffer localeWriter = new ProtoBuffer();
            localeWriter.writeVarint(5L);
            byte[] localeEnvelope = localeWriter.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), localeEnvelope);
        }
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for requests registered with a callback.
        Function2 callback = ViewRegistry.activityResultCallbacks.remove(requestCode);
        if (callback != null) {
            callback.invoke(resultCode, data);
            return;
        }
        // Save request: copy the source into the picked destination.
        kotlin.Pair<Long, String> saveSrc = AppState.saveRequests.remove(requestCode);
        if (saveSrc != null) {
            long savePromiseId = saveSrc.getFirst();
            String srcPath = saveSrc.getSecond();
            List<Uri> saveUris = Collections.emptyList();
            // data is null when the picker returns nothing, for example on cancellation.
            Uri saveDest = data != null ? data.getData() : null;
            // The copy runs on a new thread. A cancel or a missing destination replies at once
            // with the promise id, an empty Uri list and an empty string.
            if (resultCode == Activity.RESULT_OK && saveDest != null) {
                new Thread(new FileCopyTask(saveDest, savePromiseId, srcPath)).start();
            } else {
                byte[] saveReply = AudioGlobals.encodeReply(savePromiseId, saveUris, "");
                EventDispatcher.dispatch(Looper.myLooper(), saveReply);
            }
            return;
        }
        // Open request: collect the picked Uris and reply.
        Long openPromiseId = AppState.openRequests.remove(requestCode);
        if (openPromiseId != null) {
            List<Uri> uris = Collections.emptyList();
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Uri> collected = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    // Multiple picks arrive in ClipData; getData is used only when ClipData yields
                    // nothing. Example: three picked files give three Uris from ClipData, and
                    // getData is ignored.
                    for (int pi = 0; pi < clip.getItemCount(); pi++) {
                        collected.add(clip.getItemAt(pi).getUri());
                    }
                }
                if (collected.isEmpty() && data.getData() != null) collected.add(data.getData());
                // A successful result goes to PostedTask on a new thread with the promise id, and
                // returns without sending the empty reply below.
                new Thread(new PostedTask(collected, openPromiseId, 1)).start();
                return;
            }
            byte[] emptyReply = AudioGlobals.encodeReply(openPromiseId, uris, "");
            EventDispatcher.dispatch(Looper.myLooper(), emptyReply);
            return;
        }
        // WebView file chooser.
        switch (requestCode) {
            // parseResult gives null when the result is not RESULT_OK. The static callback is
            // cleared even when it was null, so each chooser gets at most one answer.
            case 28027 -> {
                ValueCallback<Uri[]> fc = WebPlatformView.fileChooserCallback;
                if (fc != null) fc.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                WebPlatformView.fileChooserCallback = null;
            }
        }
    }

    // Hands the result to a registered callback, or else answers the queued
    // notification requests (an error for each when denied) or the pending
    // WebView permission request.
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // A registered callback takes precedence over the fixed codes 28026 and 28028.
        Function1 callback = ViewRegistry.permissionCallbacks.remove(requestCode);
        if (callback == null) {
            if (requestCode == 28026) {
                // Only the first result decides here, even if several permissions were requested.
                boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                ArrayList<NodeData> pending = AppState.pendingNotifications;
                // The queue is swapped for a new list before the loop, so requests queued during
                // processing land in the new list and are not touched mid-iteration.
                AppState.pendingNotifications = new ArrayList<>();
                for (NodeData req : pending) {
                    if (granted) {
                        AppState.INSTANCE.showNotification(req);
                    } else {
                        byte[] errorEnvelope = AudioGlobals.encodeError(req.id, "mygo: notifications are not allowed");
                        EventDispatcher.dispatch(Looper.myLooper(), errorEnvelope);
                    }
                }
            } else if (requestCode == 28028) {
                PermissionRequest req = WebPlatformView.pendingPermissionRequest;
                if (req != null) {
                    // Cleared before grant or deny, so the same request is never answered twice.
                    WebPlatformView.pendingPermissionRequest = null;
                    // An empty results array, which Android delivers when the request is
                    // interrupted, counts as denied.
                    boolean allGranted = results.length > 0;
                    for (int g : results) { if (g != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
                    if (allGranted) req.grant(req.getResources());
                    else req.deny();
                }
            }
            return;
        }
        // The same rule applies to callbacks: true only when every entry is granted and at least
        // one exists.
        boolean granted = results.length > 0;
        for (int g : results) {
            if (g != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
        }
        callback.invoke(granted);
    }


    /**
     * Static and null-tolerant, so it needs no activity instance; onCreate and onNewIntent both
     * call it.
     */
    public static void handleIntent(Intent intent) {
        if (intent == null) return;

        // Notification tap: forward the extra as event 43.
        String nodeAction = intent.getStringExtra("mygo.notification");
        if (nodeAction != null) {
            // Removed so that handling the same Intent object again does not repeat the event.
            intent.removeExtra("mygo.notification");
            ProtoBuffer actionWriter = new ProtoBuffer();
            actionWriter.writeVarint(43L);
            actionWriter.writeString(nodeAction);
            byte[] actionEnvelope = actionWriter.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), actionEnvelope);
        }

        // ACTION_VIEW URI: forward as event 7.
        Uri data = intent.getData();
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A one-element list holding the URI in its string form.
            List<String> intentUris = CollectionsKt.listOf(data.toString());
            ProtoBuffer uriWriter = new ProtoBuffer();
            uriWriter.writeVarint(7L);
            uriWriter.writeStringList(intentUris);
            byte[] intentEnvelope = uriWriter.toByteArray();
            EventDispatcher.dispatch(Looper.myLooper(), intentEnvelope);
        }
    }

}

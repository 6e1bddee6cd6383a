/*
 * Tests the WebView page of window 5 against host calls and its Go-side replies. The calls drive
 * loading, history, cache, scripts, zoom, the user agent, screenshots and request interception.
 * The tests also cover the JS bridge, the WebViewClient and WebChromeClient callbacks, and
 * pausing. openPage resets the static registries before each test, launches the activity, creates
 * the page and keeps its WebView, Robolectric shadow and the bridge registered as "mygoAndroid".
 * What the host sends back is read from the events recorded by ShadowMyGoNative: last(kind) takes
 * the newest event of a kind, read field by field in order from a ProtoBuffer.
 */
package dev.mygo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.*;
import android.widget.FrameLayout;

import app.view.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stub.mygo.ShadowMyGoNative;

public class WebTest extends HostTestBase {
    private MyGoActivity activity;
    private WebPlatformView page;
    private WebView web;
    private ShadowWebView shadow;
    private JsBridge bridge;

    @Before
    public void openPage() {
        // These registries are static and outlive a test, so they are cleared before launch;
        // otherwise a previous test's pending calls, bodies or callbacks would leak in.
        RequestRegistry.pendingCalls.clear();
        RequestRegistry.completedBodies.clear();
        ViewRegistry.permissionCallbacks.clear();
        WebPlatformView.fileChooserCallback = null;
        WebPlatformView.pendingPermissionRequest = null;
        activity = launch().get();
        // Op 7: window 5, a web page (debug flag, no view type).
        List<String> no = Collections.emptyList();
        // The reply's first field is a boolean, true once window 5 is created as a web page.
        assertTrue(new ProtoBuffer(call(7, 5L, true, false, 0L, false, no, no, no, "", "", false, false, false, false, false, 0L, "", "")).readBoolean());
        page = AppState.findPage(5);
        web = page.webView;
        shadow = shadowOf(web);
        // Page scripts reach the host through this interface; the tests call its methods directly
        // in place of a page.
        bridge = (JsBridge) shadow.getJavascriptInterface("mygoAndroid");
    }

    /**
     * Returns the most recent event of the given kind; it throws if none was recorded.
     */
    private static ProtoBuffer last(long kind) {
        List<ProtoBuffer> found = events(kind);
        return found.get(found.size() - 1);
    }

    @Test
    public void pageControl() {
        call(26, 5L, "https://a.test/");
        assertEquals("https://a.test/", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("https://a.test/"); // the shadow keeps no history of its own
        shadow.pushEntryToHistory("https://b.test/");
        call(30, 5L);
        assertEquals("https://a.test/", web.getUrl());
        call(31, 5L);
        assertEquals("https://b.test/", web.getUrl());
        call(27, 5L, "<p>hi</p>", "");
        // An empty base URL is passed to loadDataWithBaseURL as null.
        assertNull(shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        // Each call 28 reloads, giving two reloads in all, but only a true argument also clears
        // the cache, and without disk files.
        call(28, 5L, false);
        assertFalse(shadow.wasClearCacheCalled());
        call(28, 5L, true);
        assertTrue(shadow.wasClearCacheCalled() && !shadow.didClearCacheIncludeDiskFiles());
        assertEquals(2, shadow.getReloadInvocations());
        call(29, 5L);
        call(32, 5L, "document.title");
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());
        // A zoom factor of 1.25 becomes a text zoom of 125 percent.
        call(34, 5L, 1.25);
        assertEquals(125, web.getSettings().getTextZoom());
        call(35, 5L, "MyAgent/1");
        assertEquals("MyAgent/1", new ProtoBuffer(call(38, 5L)).readString());
        // A missing page gets an empty agent; calls for it do nothing.
        assertEquals("", new ProtoBuffer(call(38, 9L)).readString());
        // Window 9 does not exist, so the load is dropped and the last loaded URL stays a.test.
        call(26, 9L, "https://c.test/");
        assertEquals("https://a.test/", shadow.getLastLoadedUrl());
    }

    /**
     * Event 25 carries the script id, then the value, then the error text.
     */
    private static void assertResult(long id, String value, String error) {
        ProtoBuffer r = last(25);
        assertEquals(id, r.readSignedLong());
        assertEquals(value, r.readString());
        assertEquals(error, r.readString());
    }

    @Test
    public void asyncScriptReportsItsValueOrError() {
        call(33, 5L, 77L, "return 1 + 1");
        String wrapped = shadow.getLastEvaluatedJavascript();
        // The script is wrapped on its own lines and the wrapper ends by passing the id 77 as its
        // last argument.
        assertTrue(wrapped.contains("\nreturn 1 + 1\n") && wrapped.endsWith(",77)"));
        ValueCallback<String> compiled = shadow.getLastEvaluatedJavascriptCallback();
        // A non-null result only means the wrapper compiled; the value comes later through the
        // bridge, so no event is sent yet.
        compiled.onReceiveValue("1");
        assertTrue(events(25).isEmpty());
        bridge.asyncResult(77, "2", ""); // the page settles the promise
        assertResult(77, "2", "");
        // A "null" result from evaluation is taken as a wrapper that failed to compile and is
        // reported as an error for the same id.
        compiled.onReceiveValue("null"); // a wrapper that does not compile
        assertResult(77, "", "SyntaxError: the script does not compile");
        // A script for missing window 9 is answered at once with a closed-window error.
        call(33, 9L, 78L, "return 1");
        assertResult(78, "", "mygo: the window is closed");
    }

    @Test
    public void injectedScriptsRunOnEveryPage() {
        call(36, 5L, Arrays.asList("doc1", "doc2"), Collections.singletonList("ready1"));
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, "https://a.test/", null);
        // At page start the document scripts run in list order, so doc2 is the last evaluated; the
        // ready scripts run at page finish.
        assertEquals("doc2", shadow.getLastEvaluatedJavascript());
        client.onPageFinished(web, "https://a.test/");
        assertEquals("ready1", shadow.getLastEvaluatedJavascript());
        client.onPageCommitVisible(web, "https://a.test/");
        // onPageCommitVisible marks the page visible.
        assertTrue(page.visible);
        call(36, 5L, Collections.emptyList(), Collections.emptyList());
        client.onPageStarted(web, "https://a.test/", null);
        // With both lists empty, the only script left at page start is the request body injection
        // script.
        assertEquals(RequestRegistry.bodyInjectionScript, shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void captureRepliesWithAPng() {
        call(37, 5L, 40L);
        // Event 19 holds the request id, a varint status of 1 on success, the PNG file path and an
        // error text.
        ProtoBuffer reply = last(19);
        assertEquals(40, reply.readSignedLong());
        assertEquals(1, reply.readVarint());
        File png = new File(reply.readString());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        assertEquals("", reply.readString());
        call(37, 9L, 41L);
        reply = last(19);
        assertEquals(41, reply.readSignedLong());
        // A missing window gives status 0, and the error takes the place of the path.
        assertEquals(0, reply.readVarint());
        assertEquals("mygo: the window is closed", reply.readString());
    }

    @Test
    public void bridgeMessagesAndBodies() {
        bridge.postMessage("hello");
        ProtoBuffer message = last(24);
        // Event 24 carries the sending window's id and then the message.
        assertEquals(5, message.readSignedLong());
        assertEquals("hello", message.readString());
        // A SyntaxError reported by the page gets an "Uncaught " prefix, while other errors pass
        // unchanged.
        bridge.asyncResult(3, "", "SyntaxError: bad");
        assertResult(3, "", "Uncaught SyntaxError: bad");
        bridge.asyncResult(4, "", "TypeError: bad");
        assertResult(4, "", "TypeError: bad");
        // Bodies are stored decoded from base64, as the check on b0 shows; 65 puts leave the map
        // over 64 entries.
        for (int i = 0; i < 65; i++) bridge.putBody("b" + i, "AAE=");
        assertArrayEquals(new byte[] {0, 1}, RequestRegistry.completedBodies.get("b0"));
        // An empty body is accepted too, and since it is stored after the clear, only "last"
        // remains.
        bridge.putBody("last", ""); // past 64 the map is cleared first
        assertEquals(Collections.singleton("last"), RequestRegistry.completedBodies.keySet());
    }

    /**
     * A minimal request that is never for the main frame, never a redirect and never has a
     * gesture.
     */
    private static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Runs the interception on its own thread, as the WebView does, until the Go side has the event. */
    private Thread intercept(WebResourceRequest request, AtomicReference<WebResourceResponse> out) throws Exception {
        // shouldInterceptRequest blocks until the Go side answers, so it runs on its own thread
        // while the test answers from this one.
        Thread t = new Thread(() -> out.set(shadow.getWebViewClient().shouldInterceptRequest(web, request)));
        t.start();
        // Polls up to 500 times at 10 ms, about five seconds, for an event 27, and returns the
        // thread either way.
        for (int i = 0; i < 500 && events(27).isEmpty(); i++) Thread.sleep(10);
        return t;
    }

    @Test
    public void interceptedRequestIsAnsweredByTheGoSide() throws Exception {
        // A GET to a.test is not intercepted, and the client returns null.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(web, request("GET", "https://a.test/", new HashMap<>())));
        // The body is stored under key q1, and the request links to it through the X-MyGo-Body
        // header.
        bridge.putBody("q1", "bmFtZT14"); // "name=x"
        Map<String, String> headers = new HashMap<>();
        headers.put("X-MyGo-Body", "q1");
        headers.put("Accept", "*/*");
        AtomicReference<WebResourceResponse> out = new AtomicReference<>();
        Thread t = intercept(request("POST", "https://app.localhost/form", headers), out);
        ProtoBuffer event = last(27);
        long id = event.readSignedLong();
        assertEquals(5, event.readSignedLong());
        assertEquals("POST", event.readString());
        assertEquals("https://app.localhost/form", event.readString());
        // Headers arrive as a flat name-value list, and the X-MyGo-Body header is not passed on.
        assertEquals(Arrays.asList("Accept", "*/*"), event.readStringList());
        assertEquals("name=x", new String(event.readBytes()));
        // Call 39 answers with a status and flat header pairs; the Content-Type is split into a
        // MIME type and a charset encoding.
        call(39, id, 201L, Arrays.asList("Content-Type", "text/plain; charset=utf-8", "X-A", "1"));
        t.join(5000);
        WebResourceResponse response = out.get();
        assertEquals(201, response.getStatusCode());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals("1", response.getResponseHeaders().get("X-A"));
        // Each call 40 appends a chunk to the response stream, and call 41 ends it, so the read
        // loop below stops after "ok!".
        call(40, id, "ok".getBytes());
        call(40, id, "!".getBytes());
        call(41, id);
        byte[] buf = new byte[16];
        StringBuilder body = new StringBuilder();
        for (int n; (n = response.getData().read(buf, 0, buf.length)) > 0; ) body.append(new String(buf, 0, n));
        assertEquals("ok!", body.toString());
    }

    @Test
    public void interceptedRequestEndedByAnErrorGets500() throws Exception {
        AtomicReference<WebResourceResponse> out = new AtomicReference<>();
        Thread t = intercept(request("GET", "https://app.localhost/x", new HashMap<>()), out);
        long id = last(27).readSignedLong();
        // Ending the request with an error text gives a 500 response with an empty body.
        call(42, id, "boom");
        t.join(5000);
        assertEquals(500, out.get().getStatusCode());
        assertEquals(-1, out.get().getData().read());
    }

    @Test
    public void popupNavigationAsksTheGoSide() {
        // An array so the answer lambda sees the later change to true.
        boolean[] allow = {false};
        // The Go side's reply to the navigation event is a single boolean.
        ShadowMyGoNative.answer = e -> {
            ProtoBuffer b = new ProtoBuffer();
            b.writeBoolean(allow[0]);
            return b.toByteArray();
        };
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // onCreateWindow returns true and hands a new popup WebView back through the transport
        // message.
        assertTrue(shadow.getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        WebResourceRequest r = request("GET", "https://out.test/", new HashMap<>());
        // The popup's first navigation is always overridden and reported as event 26 with the
        // window id, the URL and a true flag.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, r));
        ProtoBuffer asked = last(26);
        assertEquals(5, asked.readSignedLong());
        assertEquals("https://out.test/", asked.readString());
        assertTrue(asked.readBoolean());
        // With a false answer the host opens the URL in another app through ACTION_VIEW and
        // destroys the popup.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://out.test/", started.getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        allow[0] = true; // the Go side took it: nothing is opened
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, r);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Robolectric has no WebView provider; this parses the result as the platform does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A RESULT_OK result gives the intent's data URI as a one-element array, and any other
            // result gives null.
            return resultCode == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void chromeClientConsoleGeolocationFilesAndPermissions() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        ShadowLog.clear();
        // Console messages are logged under tag "mygo" as "message (source:line)", with ERROR,
        // WARNING and LOG mapped to error, warn and info.
        chrome.onConsoleMessage(new ConsoleMessage("bad", "page.js", 3, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("hm", "page.js", 4, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("hi", "page.js", 5, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mygo");
        assertEquals("bad (page.js:3)", logs.get(0).msg);
        assertEquals(Arrays.asList(Log.ERROR, Log.WARN, Log.INFO), Arrays.asList(logs.get(0).type, logs.get(1).type, logs.get(2).type));

        List<Boolean> geo = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://a.test", (origin, ok, retain) -> geo.add(ok));
        // The geolocation prompt starts a runtime permission request; its code is read back and
        // answered as granted.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {"a"}, new int[] {0});
        assertEquals(Collections.singletonList(true), geo);
        // Answered directly, not through the platform's dispatch that ends the running request.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);

        List<Uri[]> picked = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // onShowFileChooser returns true and starts the params' intent; the activity result is
        // passed back to the callback as the parsed URIs.
        assertTrue(chrome.onShowFileChooser(web, picked::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertEquals("content://f/1", picked.get(0)[0].toString());

        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://a.test"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { granted.add("denied"); }
        });
        // A video capture request asks for the camera permission, and a granted result grants the
        // page exactly the requested resource.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(28028, new String[] {"c"}, new int[] {0});
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
    }

    @Test
    public void closingThePageDestroysItsWebView() {
        // Call 12 closes window 5 and destroys its WebView.
        call(12, 5L);
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void hiddenContainerPausesThePageWhenAsked() {
        // Wraps the page in a container with a fresh FrameLayout, without an attached window.
        WebContainer container = new WebContainer(page, new FrameLayout(activity));
        container.setVisible(false);
        // Hiding does not pause while blockPopups is false; once it is true, showing resumes the
        // WebView and hiding pauses it.
        assertFalse(shadow.wasOnPauseCalled());
        page.blockPopups = true;
        container.setVisible(true);
        assertTrue(shadow.wasOnResumeCalled());
        container.setVisible(false);
        assertTrue(shadow.wasOnPauseCalled());
    }
}

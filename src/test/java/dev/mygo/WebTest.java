package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.view.AppState;
import app.view.JsBridge;
import app.view.ProtoBuffer;
import app.view.RequestRegistry;
import app.view.ScriptResultCallback;
import app.view.ViewRegistry;
import app.view.WebContainer;
import app.view.WebPlatformView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import stub.mygo.ShadowMyGoNative;

public class WebTest extends HostTestBase {
    private MyGoActivity activity;
    private WebPlatformView page;
    private WebView web;
    private ShadowWebView shadow;

    @Before
    public void openPage() {
        RequestRegistry.pendingBodies.clear();
        RequestRegistry.completedBodies.clear();
        ViewRegistry.pendingViews.clear();
        WebPlatformView.fileChooserCallback = null;
        WebPlatformView.pendingPermissionRequest = null;
        activity = launch().get();
        // Op 7: window 5, a web page (debug flag, no view type).
        List<String> none = Collections.emptyList();
        byte[] made = call(7, 5L, true, false, 0L, false, none, none, none, "", "", false, false, false, false, false, 0L, "", "");
        assertTrue(new ProtoBuffer(made).readBoolean());
        page = AppState.findPage(5);
        web = page.webView;
        shadow = shadowOf(web);
    }

    private static ProtoBuffer last(long kind) {
        List<ProtoBuffer> found = events(kind);
        return found.get(found.size() - 1);
    }

    @Test
    public void pageControl() {
        call(26, 5L, "https://a.test/");
        call(26, 5L, "https://b.test/");
        assertEquals("https://b.test/", shadow.getLastLoadedUrl());
        call(30, 5L);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("https://a.test/", web.getUrl());
        call(31, 5L);
        assertEquals(1, shadow.getGoForwardInvocations());
        call(27, 5L, "<p>hi</p>", "");
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        assertNull(data.baseUrl);
        assertEquals("<p>hi</p>", data.data);
        call(27, 5L, "<p/>", "https://x.localhost/");
        assertEquals("https://x.localhost/", shadow.getLastLoadDataWithBaseURL().baseUrl);
        call(28, 5L, false);
        assertFalse(shadow.wasClearCacheCalled());
        call(28, 5L, true);
        assertTrue(shadow.wasClearCacheCalled());
        assertFalse(shadow.didClearCacheIncludeDiskFiles());
        assertEquals(2, shadow.getReloadInvocations());
        call(29, 5L);
        call(32, 5L, "document.title");
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());
        call(34, 5L, 1.25);
        assertEquals(125, web.getSettings().getTextZoom());
        call(35, 5L, "MyAgent/1");
        assertEquals("MyAgent/1", new ProtoBuffer(call(38, 5L)).readString());
        // A missing page gets an empty agent; calls for it do nothing.
        assertEquals("", new ProtoBuffer(call(38, 9L)).readString());
        call(26, 9L, "https://c.test/");
        assertEquals("https://b.test/", shadow.getLastLoadedUrl());
    }

    @Test
    public void asyncScriptReportsItsValueOrError() {
        call(33, 5L, 77L, "return 1 + 1");
        String wrapped = shadow.getLastEvaluatedJavascript();
        assertTrue(wrapped.contains("\nreturn 1 + 1\n"));
        assertTrue(wrapped.endsWith(",77)"));
        ValueCallback<String> compiled = shadow.getLastEvaluatedJavascriptCallback();
        assertTrue(compiled instanceof ScriptResultCallback);
        compiled.onReceiveValue("1");
        assertTrue(events(25).isEmpty());
        // The page settles the promise through the bridge.
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("mygoAndroid");
        bridge.asyncResult(77, "2", "");
        ProtoBuffer result = last(25);
        assertEquals(77, result.readSignedLong());
        assertEquals("2", result.readString());
        assertEquals("", result.readString());
        // A wrapper that does not compile evaluates to null.
        compiled.onReceiveValue("null");
        result = last(25);
        assertEquals(77, result.readSignedLong());
        assertEquals("", result.readString());
        assertEquals("SyntaxError: the script does not compile", result.readString());
        // A closed window answers at once.
        call(33, 9L, 78L, "return 1");
        result = last(25);
        assertEquals(78, result.readSignedLong());
        assertEquals("", result.readString());
        assertEquals("mygo: the window is closed", result.readString());
    }

    @Test
    public void injectedScriptsRunOnEveryPage() {
        call(36, 5L, Arrays.asList("doc1", "doc2"), Collections.singletonList("ready1"));
        shadow.getWebViewClient().onPageStarted(web, "https://a.test/", null);
        assertEquals("doc2", shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().onPageFinished(web, "https://a.test/");
        assertEquals("ready1", shadow.getLastEvaluatedJavascript());
        call(36, 5L, Collections.emptyList(), Collections.emptyList());
        shadow.getWebViewClient().onPageStarted(web, "https://a.test/", null);
        assertEquals(RequestRegistry.bodyInjectionScript, shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void captureRepliesWithAPng() {
        call(37, 5L, 40L);
        ProtoBuffer reply = last(19);
        assertEquals(40, reply.readSignedLong());
        assertEquals(1, reply.readVarint());
        File png = new File(reply.readString());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        assertEquals("", reply.readString());
        call(37, 9L, 41L);
        reply = last(19);
        assertEquals(41, reply.readSignedLong());
        assertEquals(0, reply.readVarint());
        assertEquals("mygo: the window is closed", reply.readString());
    }

    @Test
    public void bridgeMessagesAndBodies() {
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("mygoAndroid");
        bridge.postMessage("hello");
        ProtoBuffer message = last(24);
        assertEquals(5, message.readSignedLong());
        assertEquals("hello", message.readString());
        bridge.asyncResult(3, "", "SyntaxError: bad");
        ProtoBuffer result = last(25);
        assertEquals(3, result.readSignedLong());
        result.readString();
        assertEquals("Uncaught SyntaxError: bad", result.readString());
        bridge.asyncResult(4, "", "TypeError: bad");
        result = last(25);
        result.readSignedLong();
        result.readString();
        assertEquals("TypeError: bad", result.readString());
        for (int i = 0; i < 65; i++) bridge.putBody("b" + i, "AAE=");
        assertArrayEquals(new byte[] {0, 1}, RequestRegistry.completedBodies.get("b0"));
        assertEquals(65, RequestRegistry.completedBodies.size());
        bridge.putBody("last", "");
        assertEquals(1, RequestRegistry.completedBodies.size());
    }

    private WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Runs the interception on its own thread, as the WebView does, and returns the event's id. */
    private Thread intercept(WebResourceRequest request, AtomicReference<WebResourceResponse> out) throws Exception {
        int before = events(27).size();
        Thread t = new Thread(() -> out.set(shadow.getWebViewClient().shouldInterceptRequest(web, request)));
        t.start();
        for (int i = 0; i < 500 && events(27).size() == before; i++) Thread.sleep(10);
        return t;
    }

    @Test
    public void interceptedRequestIsAnsweredByTheGoSide() throws Exception {
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(web, request("GET", "https://a.test/", new HashMap<>())));
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("mygoAndroid");
        bridge.putBody("q1", Base64.encodeToString("name=x".getBytes(), Base64.NO_WRAP));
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
        assertEquals(Arrays.asList("Accept", "*/*"), event.readStringList());
        assertArrayEquals("name=x".getBytes(), event.readBytes());
        assertFalse(RequestRegistry.completedBodies.containsKey("q1"));
        call(39, id, 201L, Arrays.asList("Content-Type", "text/plain; charset=utf-8", "X-A", "1"));
        t.join(5000);
        WebResourceResponse response = out.get();
        assertEquals(201, response.getStatusCode());
        assertEquals("text/plain", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals("1", response.getResponseHeaders().get("X-A"));
        call(40, id, "ok".getBytes());
        call(40, id, "!".getBytes());
        call(41, id);
        byte[] buf = new byte[16];
        StringBuilder body = new StringBuilder();
        for (int n; (n = response.getData().read(buf, 0, buf.length)) > 0; ) body.append(new String(buf, 0, n));
        assertEquals("ok!", body.toString());
        assertEquals(201, response.getStatusCode());
    }

    @Test
    public void interceptedRequestEndedByAnErrorGets500() throws Exception {
        AtomicReference<WebResourceResponse> out = new AtomicReference<>();
        Thread t = intercept(request("GET", "https://app.localhost/x", new HashMap<>()), out);
        long id = last(27).readSignedLong();
        call(42, id, "boom");
        t.join(5000);
        assertEquals(500, out.get().getStatusCode());
        assertEquals(-1, out.get().getData().read());
        assertFalse(RequestRegistry.pendingBodies.containsKey(id));
    }

    @Test
    public void popupNavigationAsksTheGoSide() {
        AtomicReference<Boolean> allow = new AtomicReference<>(false);
        ShadowMyGoNative.answer = e -> {
            ProtoBuffer b = new ProtoBuffer();
            b.writeBoolean(allow.get());
            return b.toByteArray();
        };
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadow.getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView popup = transport.getWebView();
        WebResourceRequest r = request("GET", "https://out.test/", new HashMap<>());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, r));
        ProtoBuffer asked = last(26);
        assertEquals(5, asked.readSignedLong());
        assertEquals("https://out.test/", asked.readString());
        assertTrue(asked.readBoolean());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://out.test/", started.getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // The Go side took it: nothing is opened.
        allow.set(true);
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, r);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chromeClientConsoleGeolocationFilesAndPermissions() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        ShadowLog.clear();
        chrome.onConsoleMessage(new ConsoleMessage("bad", "page.js", 3, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("hm", "page.js", 4, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("hi", "page.js", 5, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mygo");
        assertEquals("bad (page.js:3)", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals(Log.INFO, logs.get(2).type);

        List<Boolean> geo = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://a.test", (origin, ok, retain) -> geo.add(ok));
        int code = ViewRegistry.pendingViews.keySet().iterator().next();
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(code, new String[] {"a"}, new int[] {0});
        assertEquals(Collections.singletonList(true), geo);

        List<Uri[]> picked = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        assertTrue(chrome.onShowFileChooser(web, picked::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertEquals("content://f/1", picked.get(0)[0].toString());
        assertNull(WebPlatformView.fileChooserCallback);

        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://a.test"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { granted.add("denied"); }
        });
        assertEquals(28028, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(28028, new String[] {"c"}, new int[] {0});
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
    }

    @Test
    public void hiddenContainerPausesThePageWhenAsked() {
        WebContainer container = new WebContainer(page, new FrameLayout(activity));
        container.setVisible(false);
        assertFalse(shadow.wasOnPauseCalled());
        page.blockPopups = true;
        container.setVisible(true);
        assertTrue(shadow.wasOnResumeCalled());
        container.setVisible(false);
        assertTrue(shadow.wasOnPauseCalled());
        assertSame(web, page.getTargetView());
    }
}

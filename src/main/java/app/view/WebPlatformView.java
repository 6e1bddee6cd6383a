package app.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.EventDispatcher;
import app.core.AudioGlobals;
import dev.mygo.MyGoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A web page window. The page reaches the app through the mygoAndroid bridge; requests to
 * https://*.localhost are answered by the Go side (Host ops 39 to 42).
 */
public final class WebPlatformView extends OverlayBase {
    /** The page's file chooser waiting for the activity result 28027. */
    public static ValueCallback<Uri[]> fileChooserCallback;
    /** The page's permission request waiting for the permission result 28028. */
    public static PermissionRequest pendingPermissionRequest;
    /** Request codes for geolocation prompts, registered in ViewRegistry.permissionCallbacks. */
    public static int nextRequestCode = 28100;

    public final WebView webView;
    /** True once the page has drawn content. */
    public boolean visible;
    /** When set, the WebView is paused while its container is hidden (WebContainer). */
    public boolean blockPopups;
    public List<String> documentScripts = Collections.emptyList();
    public List<String> readyScripts = Collections.emptyList();

    public WebPlatformView(Context context, long nativeId) {
        super(context, nativeId);
        this.webView = new WebView(context);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Popups reach onCreateWindow, which hands their URL to NavigationInterceptor.
        settings.setSupportMultipleWindows(true);
        this.webView.addJavascriptInterface(new JsBridge(this), "mygoAndroid");
        this.webView.setWebViewClient(new PageClient());
        this.webView.setWebChromeClient(new ChromeClient());
    }

    /** Op 12 closes the page: its WebView stops and is destroyed, and its bridge with it. */
    @Override
    public final void tearDown() {
        this.webView.stopLoading();
        this.webView.destroy();
    }

    @Override
    public final View getTargetView() {
        return this.webView;
    }

    @Override
    public final void setBackground(int color) {
        this.webView.setBackgroundColor(color);
    }

    /** An empty agent restores the WebView's default. */
    public final void setUserAgent(String userAgent) {
        this.webView.getSettings().setUserAgentString(userAgent);
    }

    /** Scripts run on every later page: at document start and once the page has loaded. */
    public final void injectScripts(List documentScripts, List readyScripts) {
        this.documentScripts = documentScripts;
        this.readyScripts = readyScripts;
    }

    /** Draws the page into a PNG in the cache and replies to promiseId with its path. */
    public final void capture(long promiseId) {
        String path = "";
        String error = "";
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(this.webView.getWidth(), 1), Math.max(this.webView.getHeight(), 1), Bitmap.Config.ARGB_8888);
            this.webView.draw(new Canvas(bitmap));
            File file = File.createTempFile("capture", ".png", this.context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
            path = file.getPath();
        } catch (IOException e) {
            error = String.valueOf(e.getMessage());
        }
        List<String> paths = path.isEmpty() ? Collections.emptyList() : Collections.singletonList(path);
        EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeReply(promiseId, paths, error));
    }

    /** The page's own navigation, its scripts, and the requests the Go side answers. */
    final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.evaluateJavascript(RequestRegistry.bodyInjectionScript, null);
            for (String script : documentScripts) view.evaluateJavascript(script, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            for (String script : readyScripts) view.evaluateJavascript(script, null);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            visible = true;
        }

        /**
         * Runs on a WebView thread and blocks it until op 39 (or an end, op 41/42) gives the status
         * and headers; the body then streams in through op 40.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String host = url.getHost();
            if (!"https".equals(url.getScheme()) || host == null || !host.endsWith(".localhost")) {
                return null;
            }
            // The body of a non-GET request was handed over by bodyInjectionScript under this id.
            byte[] body = null;
            List<String> headers = new ArrayList<>();
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if (header.getKey().equalsIgnoreCase("X-MyGo-Body")) {
                    body = RequestRegistry.completedBodies.remove(header.getValue());
                } else {
                    headers.add(header.getKey());
                    headers.add(header.getValue());
                }
            }
            long id = RequestRegistry.idCounter.incrementAndGet();
            PendingCall call = new PendingCall();
            RequestRegistry.pendingCalls.put(id, call);
            EventDispatcher.dispatch(Looper.myLooper(), AudioGlobals.encodeRequest(id, nativeId, request.getMethod(), url.toString(), headers, body != null ? body : new byte[0]));
            try {
                call.latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            // "text/html; charset=utf-8" gives the MIME type and the encoding.
            String mimeType = null;
            String encoding = null;
            for (Map.Entry<String, String> header : call.headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase("Content-Type")) {
                    String[] parts = header.getValue().split(";");
                    mimeType = parts[0].trim();
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i].trim();
                        if (part.regionMatches(true, 0, "charset=", 0, 8)) encoding = part.substring(8);
                    }
                }
            }
            return new WebResourceResponse(mimeType, encoding, call.status, call.status < 400 ? "OK" : "Error", call.headers, call.body);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            String text = message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")";
            switch (ConsoleLevelMap.$SwitchMap$android$webkit$ConsoleMessage$MessageLevel[message.messageLevel().ordinal()]) {
                case 1:
                    Log.e("mygo", text);
                    break;
                case 2:
                    Log.w("mygo", text);
                    break;
                default:
                    Log.i("mygo", text);
                    break;
            }
            return true;
        }

        /** A popup gets a throwaway WebView whose first navigation goes to the Go side (event 26). */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView popup = new WebView(view.getContext());
            popup.setWebViewClient(new NavigationInterceptor(WebPlatformView.this, isUserGesture));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            MyGoActivity activity = AppState.activity;
            if (activity == null) {
                callback.invoke(origin, false, false);
                return;
            }
            int code = nextRequestCode++;
            ViewRegistry.permissionCallbacks.put(code, new GeolocationPermissionCallback(origin, callback));
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, code);
        }

        /** Camera and microphone requests become runtime permission requests (28028). */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            List<String> permissions = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) permissions.add(Manifest.permission.CAMERA);
                if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            MyGoActivity activity = AppState.activity;
            if (activity == null || permissions.isEmpty()) {
                request.deny();
                return;
            }
            pendingPermissionRequest = request;
            activity.requestPermissions(permissions.toArray(new String[0]), 28028);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            MyGoActivity activity = AppState.activity;
            if (activity == null) {
                return false;
            }
            fileChooserCallback = callback;
            activity.startActivityForResult(params.createIntent(), 28027);
            return true;
        }
    }
}

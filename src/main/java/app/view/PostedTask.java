package app.view;

/**
 * Posted work selected by kind. Kind 3 (a stack and a page entry) removes the page's container when
 * its slide-out ends. Kind 1 (picked URIs and a promise id) answers a file pick.
 */
public final class PostedTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public PostedTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 3:
                ((PageStackLayout) this.first).removeView(((PageEntry) this.second).container);
                return;
            default: {
                // Kind 1. The Go side cannot read content URIs, so each picked file is copied into
                // the cache, under its display name, and the promise gets the copies' paths.
                java.util.List<?> uris = (java.util.List<?>) this.first;
                long promiseId = (Long) this.second;
                android.content.ContentResolver resolver = app.view.AppState.getAppContext().getContentResolver();
                java.io.File dir = new java.io.File(app.view.AppState.getAppContext().getCacheDir(), "mygo-picked/" + promiseId);
                java.util.ArrayList<String> paths = new java.util.ArrayList<>();
                try {
                    for (int i = 0; i < uris.size(); i++) {
                        android.net.Uri uri = (android.net.Uri) uris.get(i);
                        String name = null;
                        try (android.database.Cursor cursor = resolver.query(uri,
                                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                        }
                        if (name == null) name = uri.getLastPathSegment();
                        // One directory per file, so two picks with the same name both survive.
                        java.io.File target = new java.io.File(new java.io.File(dir, String.valueOf(i)),
                                new java.io.File(name == null ? "file" : name).getName());
                        target.getParentFile().mkdirs();
                        try (java.io.InputStream input = resolver.openInputStream(uri);
                             java.io.OutputStream output = new java.io.FileOutputStream(target)) {
                            kotlin.io.ByteStreamsKt.copyTo(input, output, 8192);
                        }
                        paths.add(target.getAbsolutePath());
                    }
                } catch (Exception error) {
                    app.bridge.EventDispatcher.dispatch(android.os.Looper.myLooper(), app.core.AudioGlobals.encodeReply(
                            promiseId, kotlin.collections.CollectionsKt.emptyList(), error.toString()));
                    return;
                }
                app.bridge.EventDispatcher.dispatch(android.os.Looper.myLooper(), app.core.AudioGlobals.encodeReply(promiseId, paths, ""));
            }
        }
    }
}

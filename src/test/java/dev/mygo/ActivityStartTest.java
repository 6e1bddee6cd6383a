package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.view.AppState;

import org.junit.Test;

import stub.mygo.ShadowMyGoNative;

public class ActivityStartTest extends HostTestBase {
    @Test
    public void startRunsTheGoProgramAndReportsResume() throws Exception {
        MyGoActivity activity = launch().get();
        if (Boolean.getBoolean("mygo.print")) {
            // The start command of the README: show what the host sent to the Go side.
            for (byte[] e : ShadowMyGoNative.events) {
                System.out.println("event " + new app.view.ProtoBuffer(e).readVarint() + ": "
                        + java.util.Arrays.toString(e));
            }
        }

        View content = activity.findViewById(android.R.id.content);
        assertSame(AppState.getRoot(), ((android.view.ViewGroup) content).getChildAt(0));
        // The Go thread runs MyGoNative.start with the application context.
        for (int i = 0; i < 500 && ShadowMyGoNative.started == null; i++) Thread.sleep(10);
        assertSame(activity.getApplicationContext(), ShadowMyGoNative.started);
        assertTrue(ShadowMyGoNative.startThread != Thread.currentThread());
        // Kind 3 (false) straight to the Go side, then kind 2 (true) through the dispatcher.
        assertFalse(events(3).get(0).readBoolean());
        assertTrue(events(2).get(0).readBoolean());
        assertNotNull(AppState.backCallback);
        assertEquals(activity, AppState.activity);
    }
}

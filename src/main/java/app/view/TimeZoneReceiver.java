/*
 * On any broadcast, refreshes the JVM default time zone and dispatches its id to the native side
 * as an event message.
 */
package app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.bridge.EventDispatcher;

import java.util.TimeZone;

public final class TimeZoneReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Passing null resets the default, so the next getDefault reads the zone from the system
        // again and picks up a change.
        TimeZone.setDefault(null);
        String zoneId = TimeZone.getDefault().getID();
        ProtoBuffer message = new ProtoBuffer();
        message.writeVarint(6L);
        message.writeString(zoneId);
        EventDispatcher.dispatch(Looper.myLooper(), message.toByteArray());
    }
}

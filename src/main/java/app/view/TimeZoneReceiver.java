package app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.bridge.EventDispatcher;

import java.util.TimeZone;

public final class TimeZoneReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context c, Intent i) {
        // Passing null resets the cached default, so getDefault reads the system zone again
        // instead of keeping the old one.
        TimeZone.setDefault(null);
        String iD = TimeZone.getDefault().getID();
        ProtoBuffer protoBuffer = new ProtoBuffer();
        // Message 6 sends the new zone ID to the native side.
        protoBuffer.writeVarint(6L);
        protoBuffer.writeString(iD);
        byte[] bytes = protoBuffer.toByteArray();
        EventDispatcher.dispatch(Looper.myLooper(), bytes);
    }
}

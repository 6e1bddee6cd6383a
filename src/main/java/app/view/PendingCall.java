/*
 * Holds a response under construction: status starts at 200, headers is an empty map, body is a
 * QueueInputStream, and latch needs one countDown before await returns.
 */
package app.view;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public final class PendingCall {
    public final QueueInputStream body;
    public final HashMap<String, String> headers;
    public final CountDownLatch latch;
    public int status;

    public PendingCall() {
        this.status = 200;
        this.headers = new HashMap<>();
        this.body = new QueueInputStream();
        this.latch = new CountDownLatch(1);
    }
}

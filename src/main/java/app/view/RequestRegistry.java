/*
 * Bridges request bodies from the page to the app. A script installed in the page hands bodies
 * over, and abort ends a pending call by id. Pending calls and finished bodies live in concurrent
 * maps, so several threads may reach them.
 */
package app.view;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/** Request bodies handed over from the page; the script passes non-GET bodies of app URLs to the app. */
public abstract class RequestRegistry {
  /** Ends a pending request with status 500 and an empty end-of-body chunk. */
  public static void abort(final long requestId) throws InterruptedException {
    // Removing the call first means a second abort of the same id finds nothing and returns.
    final PendingCall request = pendingCalls.remove(requestId);
    if (request == null) {
      return;
    }
    final CountDownLatch latch = request.latch;
    // Only a call still waiting gets status 500; once its latch is zero, the status already set
    // stays.
    if (latch.getCount() > 0L) {
      request.status = 500;
      latch.countDown();
    }
    // The empty chunk is queued even when the status was set earlier, so a body reader still sees
    // an end.
    request.body.chunks.put(new byte[0]);
  }

  public static final ConcurrentHashMap<Long, PendingCall> pendingCalls = new ConcurrentHashMap<>();

  public static final ConcurrentHashMap<String, byte[]> completedBodies = new ConcurrentHashMap<>();

  public static final AtomicLong idCounter = new AtomicLong();

  /**
   * Runs at most once per page, guarded by window.__mygoBodies, and only when window.mygoAndroid
   * exists. For fetch calls and async XHR sends with a body to an https host ending in .localhost,
   * other than GET and HEAD, it base64-encodes the body and passes it to putBody under a random
   * id. It then resends the request carrying that id in X-MyGo-Body. Bytes become a string 0x8000
   * at a time, which keeps each apply call's argument count bounded.
   */
  public static final String bodyInjectionScript = "\n(() => {\n  if (!window.mygoAndroid || window.__mygoBodies) return;\n  window.__mygoBodies = true;\n  const app = (u) => { try { const x = new URL(u, location.href); return x.protocol === 'https:' && x.hostname.endsWith('.localhost'); } catch (e) { return false; } };\n  const put = (buf) => {\n    const b = new Uint8Array(buf);\n    let s = '';\n    for (let i = 0; i < b.length; i += 0x8000) s += String.fromCharCode.apply(null, b.subarray(i, i + 0x8000));\n    const id = Date.now().toString(36) + Math.random().toString(36).slice(2);\n    window.mygoAndroid.putBody(id, btoa(s));\n    return id;\n  };\n  const fetch0 = window.fetch;\n  window.fetch = async function (input, init) {\n    const req = new Request(input, init);\n    if (!app(req.url) || req.method === 'GET' || req.method === 'HEAD' || req.body === null) return fetch0.call(this, input, init);\n    const headers = new Headers(req.headers);\n    headers.set('X-MyGo-Body', put(await req.arrayBuffer()));\n    return fetch0.call(this, req.url, { method: req.method, headers, credentials: req.credentials, cache: req.cache,\n      redirect: req.redirect, referrer: req.referrer, signal: req.signal, mode: req.mode });\n  };\n  const open0 = XMLHttpRequest.prototype.open, send0 = XMLHttpRequest.prototype.send;\n  XMLHttpRequest.prototype.open = function (method, url, async) {\n    this.__mygo = { method: String(method).toUpperCase(), url: String(url), async: async !== false };\n    return open0.apply(this, arguments);\n  };\n  XMLHttpRequest.prototype.send = function (body) {\n    const m = this.__mygo;\n    if (!m || !m.async || body == null || m.method === 'GET' || m.method === 'HEAD' || !app(m.url)) return send0.call(this, body);\n    const r = new Response(body), type = r.headers.get('content-type');\n    r.arrayBuffer().then((buf) => {\n      if (type) try { this.setRequestHeader('Content-Type', type); } catch (e) {}\n      this.setRequestHeader('X-MyGo-Body', put(buf));\n      send0.call(this);\n    });\n  };\n})();\n";
}

/*
 * Decodes one binary call per invocation and carries it out on Android: the first varint of the
 * message picks the operation, and that branch reads its arguments from the same ProtoBuffer in a
 * fixed order. Some branches answer with a reply encoded into a fresh output buffer, and the rest
 * return null. Most work is handed to AppState, PageRouter, RequestRegistry and FontCache, which
 * hold the shared window, tab, stream and font state. Text measuring and glyph rasterizing run
 * inside a lock on FontCache.instance, so the shared paints, bounds rectangle and scratch bitmap
 * are only touched by one caller at a time.
 */
package dev.mygo

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.PointerIcon
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import compat.MagnifierApi28
import compat.MagnifierBuilderApi29
import compat.MenuItems

import app.bridge.EventDispatcher

import app.view.ActionModeCallback
import app.view.BlobHolder
import app.view.RequestRegistry
import app.view.BoolHolder
import app.view.ConfigData
import app.view.DecodedReply
import app.view.FontCache
import app.view.AppState
import app.view.ItemInfo
import app.view.NamedEntry
import app.view.NamedRef
import app.view.NativeTextInput
import app.view.NodeData
import app.view.PageRouter
import app.view.MenuSpec
import app.view.PayloadRecord
import app.view.Profile
import app.view.ProtoBuffer
import app.view.RangeRecord
import app.view.Reply
import app.view.ResourceInfo
import app.view.ResponseRecord
import app.view.ScriptResultCallback
import app.view.SecretEntry
import app.view.SecretQuery
import app.view.EditorState
import app.view.SparseBitSet
import app.view.StoredRecord
import app.view.StringRecord
import app.view.TabbedNavLayout
import app.view.TextStyle
import app.view.WrappedLong

import app.core.AudioGlobals

/**
 * Android host for Mygo. Decodes binary calls and dispatches them
 * to platform APIs, returning an encoded reply where the call has one.
 */
object Host {
    /**
     * Log tag for messages the caller sends through the logging operation.
     */
    private const val TAG = "mygo"

    @JvmStatic
    fun call(msg: ByteArray): ByteArray? {
        val input = ProtoBuffer(msg)
        val output = ProtoBuffer()
        // The leading varint is the opcode; every later read in a branch continues from just after
        // it.
        return when (input.readVarint().toInt()) {

            1 -> { AppState.appInfo.writeTo(output); output.toByteArray() }
            2 -> { AppState.timeZone.writeTo(output); output.toByteArray() }
            3 -> { AppState.displaySettings.writeTo(output); output.toByteArray() }

            // Framework
            4 -> { AppState.applyColorMode(StringRecord(input, 7)); null }
            5 -> { AppState.screenInfo.writeTo(output); output.toByteArray() }
            // Marks the app as initialized even when no window matches the id, then flushes queued
            // work for a window that is found.
            6 -> {
                // The flag picks the log priority: true logs at ERROR, false at INFO.
                val err = input.readBoolean()
                val text = input.readString()
                Log.println(if (err) Log.ERROR else Log.INFO, TAG, text)
                null
            }
            7 -> {
                val config = ConfigData(input)
                val win = AppState.createWindow(config)
                win.writeTo(output)
                output.toByteArray()
            }
            8 -> {
                val id = input.readSignedLong()
                AppState.initialized = true
                AppState.findWindow(id)?.let { w ->
                    w.attached = true
                    w.flushPending()
                }
                null
            }
            9 -> {
                AppState.layoutPlaces(SparseBitSet(input, 0))
                null
            }
            10 -> {
                val id = input.readSignedLong()
                val page = AppState.windows[id]
                if (page != null) {
                    // The page is shown and resized before the back callback is recomputed, so the
                    // callback sees the new top page.
                    PageRouter.showPage(page)
                    page.onResized()
                    AppState.updateBackCallback()
                }
                null
            }
            11 -> {
                val id = input.readSignedLong()
                val page = AppState.windows[id]
                if (page != null) {
                    PageRouter.closePages(page)
                    AppState.updateBackCallback()
                }
                null
            }
            12 -> {
                AppState.closeWindow(WrappedLong(input, 0))
                null
            }
            13 -> {
                AppState.setWindowColor(RangeRecord(input, 2))
                null
            }
            14 -> {
                val id = input.readSignedLong()
                val page = AppState.windows[id]
                // Does nothing when the window is unknown or has no target view.
                page?.targetView?.requestFocus()
                null
            }
            15 -> { AppState.setWindowTitle(NamedRef(input, 1)); null }
            // Tab Navigation
            16 -> {
                val id = input.readSignedLong()
                // Registers the tab layout under the window id; later tab operations look it up
                // there.
                val tabBar = TabbedNavLayout(AppState.contextWrapper, id)
                PageRouter.tabLayoutsById[id] = tabBar
                null
            }
            17 -> { AppState.addTab(StoredRecord(input)); null }
            18 -> {
                val id = input.readSignedLong()
                val tabBar = PageRouter.tabLayoutsById[id]
                if (tabBar != null) {
                    // The first tab is selected before the layout is attached, so it appears with
                    // a selection already made.
                    tabBar.selectTab(0)
                    PageRouter.attachView(tabBar)
                }
                null
            }
            19 -> {
                val winId = input.readSignedLong()
                val index = input.readSignedLong().toInt()
                PageRouter.tabLayoutsById[winId]?.selectTab(index)
                null
            }
            20 -> { AppState.setBadge(Reply(input, 1)); null }
            21 -> {
                val id = input.readSignedLong()
                // Removing from the map and from the root view go together, then tab visibility is
                // recomputed without it.
                val tabBar = PageRouter.tabLayoutsById.remove(id)
                if (tabBar != null) {
                    AppState.root.removeView(tabBar)
                    PageRouter.refreshTabVisibility()
                }
                null
            }
            22 -> { AppState.pushPage(ResourceInfo(input)); null }
            23 -> {
                val winId = input.readSignedLong()
                val animated = input.readBoolean()
                val page = AppState.windows[winId]
                if (page != null) {
                    PageRouter.popPage(page, animated)
                }
                // The back callback is refreshed even when the page is gone.
                AppState.updateBackCallback()
                null
            }
            24 -> {
                AppState.updateToolbarTitles(SparseBitSet(input, 1))
                // Replies with an empty byte array rather than null, because nothing is written to
                // the output.
                output.toByteArray()
            }
            25 -> { val reqId = input.readSignedLong(); null }
            // WebView
            26 -> {
                val id = input.readSignedLong()
                val url = input.readString()
                AppState.findPage(id)?.webView?.loadUrl(url)
                null
            }
            27 -> {
                val id = input.readSignedLong()
                val html = input.readString()
                val baseUrl = input.readString()
                // An empty base URL is passed to the WebView as null.
                AppState.findPage(id)?.webView?.loadDataWithBaseURL(baseUrl.ifEmpty { null }, html, "text/html", "utf-8", null)
                null
            }
            28 -> {
                val id = input.readSignedLong()
                val noCache = input.readBoolean()
                AppState.findPage(id)?.webView?.apply {
                    // WebView.clearCache(false) drops only the in-memory cache, not files on disk,
                    // before the reload.
                    if (noCache) clearCache(false)
                    reload()
                }
                null
            }
            29 -> {
                val id = input.readSignedLong()
                AppState.findPage(id)?.webView?.stopLoading()
                null
            }
            30 -> {
                val id = input.readSignedLong()
                AppState.findPage(id)?.webView?.goBack()
                null
            }
            31 -> {
                val id = input.readSignedLong()
                AppState.findPage(id)?.webView?.goForward()
                null
            }
            32 -> {
                val id = input.readSignedLong()
                val script = input.readString()
                AppState.findPage(id)?.webView?.evaluateJavascript(script, null)
                null
            }
            33 -> {
                val windowId = input.readSignedLong()
                val scriptId = input.readSignedLong()
                val code = input.readString()
                val page = AppState.findPage(windowId)
                if (page == null) {
                    // No WebView exists, so the failure is reported through the dispatcher on the
                    // current looper under the same script id the caller is waiting on.
                    val err = AudioGlobals.encodeScriptResult(scriptId, "", "mygo: the window is closed")
                    EventDispatcher.dispatch(Looper.myLooper(), err)
                } else {
                    // The caller's code runs as the body of an async function whose promise is
                    // passed with the script id to a wrapper. The wrapper reports the value or the
                    // error message to mygoAndroid.asyncResult, with an empty string in the unused
                    // slot. Errors thrown before the promise is handled are reported the same way.
                    // The newlines around the code keep a trailing line comment in it from hiding
                    // the closing brackets.
                    val wrapped = buildString {
                        append("(function(p,r){try{p.then(function(v){mygoAndroid.asyncResult(r,String(v),'')},")
                        append("function(e){mygoAndroid.asyncResult(r,'',String(e&&e.message||e))})}catch(e){")
                        append("try{mygoAndroid.asyncResult(r,'',String(e&&e.message||e))}catch(e){}}return 1})")
                        append("((async function(){\n").append(code).append("\n})(),").append(scriptId).append(")")
                    }
                    page.webView.evaluateJavascript(wrapped, ScriptResultCallback(scriptId))
                }
                null
            }
            34 -> {
                val id = input.readSignedLong()
                val factor = input.readDouble()
                // textZoom is a percentage truncated to an int, so 1.25 becomes 125 and 1.259 also
                // becomes 125.
                AppState.findPage(id)?.webView?.settings?.run { textZoom = (factor * 100).toInt() }
                null
            }
            35 -> {
                val id = input.readSignedLong()
                val ua = input.readString()
                AppState.findPage(id)?.setUserAgent(ua)
                null
            }
            36 -> {
                val id = input.readSignedLong()
                val documentScripts = input.readStringList()
                val readyScripts = input.readStringList()
                AppState.findPage(id)?.injectScripts(documentScripts, readyScripts)
                null
            }
            37 -> { AppState.capturePage(RangeRecord(input, 1)); null }
            38 -> {
                val id = input.readSignedLong()
                // Replies with an empty string when the window or its WebView is missing.
                val result = StringRecord(10)
                result.value = AppState.findPage(id)?.webView?.settings?.userAgentString ?: ""
                result.writeTo(output)
                output.toByteArray()
            }
            39 -> { AppState.answerRequest(Reply(input, 0)); null }
            // Streams
            40 -> {
                val streamId = input.readSignedLong()
                val data = input.readBytes()
                // Chunks for an unknown stream id are dropped without error.
                RequestRegistry.pendingCalls[streamId]?.body?.chunks?.put(data)
                null
            }
            41 -> {
                val streamId = input.readSignedLong()
                RequestRegistry.abort(streamId)
                null
            }
            42 -> {
                val streamId = input.readSignedLong()
                input.readString()
                RequestRegistry.abort(streamId)
                null
            }
            43 -> { AppState.showDialog(Profile(input)); null }
            44 -> { AppState.openFilePicker(DecodedReply(input)); null }
            45 -> { AppState.openFile(StringRecord(input, 8)); null }
            46 -> {
                AppState.readFromClipboard().writeTo(output)
                output.toByteArray()
            }
            47 -> {
                val text = input.readString()
                // Sets a plain-text clip with no label.
                AppState.clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
                null
            }
            48 -> {
                val uri = input.readString()
                // Starts as false and becomes true only when startActivity returns without
                // throwing, so a malformed URI or no matching activity both reply false.
                val ok = BoolHolder()
                ok.value = false
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Falls back to the application context when no activity is present;
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context.
                    val context = AppState.activity ?: AppState.appContext
                    context.startActivity(intent)
                    ok.value = true
                } catch (_: Exception) {
                    ok.value = false
                }
                ok.writeTo(output)
                output.toByteArray()
            }
            // Secure Storage
            49 -> {
                AppState.readSecret(SecretQuery(input)).writeTo(output)
                output.toByteArray()
            }
            50 -> {
                AppState.writeSecret(SecretEntry(input)).writeTo(output)
                output.toByteArray()
            }
            51 -> {
                val service = input.readString()
                val key = input.readString()
                // The preference key joins service and key with a NUL character, and the entry is
                // removed from private shared preferences.
                AppState.appContext.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
                    .edit().remove(service + "\u0000" + key).apply()
                // The reply is an empty string whether or not the entry existed.
                val reply = StringRecord(5)
                reply.value = ""
                reply.writeTo(output)
                output.toByteArray()
            }
            // Notifications
            52 -> { AppState.postNotification(NodeData(input)); null }
            53 -> {
                val id = input.readString()
                val manager = AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancels the notification posted with this tag and notification id 0.
                manager.cancel(id, 0)
                null
            }
            54 -> { AppState.cancelNotifications(); null }
            // Device
            55 -> {
                val enabled = input.readBoolean()
                // Nothing changes when there is no activity or window.
                AppState.activity?.window?.run {
                    if (enabled) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                null
            }
            56 -> { AppState.networkState.writeTo(output); output.toByteArray() }
            57 -> { AppState.registerNetworkCallback(); null }
            58 -> { AppState.batteryState.writeTo(output); output.toByteArray() }
            59 -> {
                val themeName = input.readString()
                val screenOn = input.readBoolean()
                AppState.themeName = themeName
                AppState.screenOn = screenOn
                AppState.applyUiMode()
                null
            }
            60 -> { AppState.setOrientation(WrappedLong(input, 1)); null }
            61 -> { AppState.shareFiles(ResponseRecord(input)); null }
            62 -> { AppState.saveFile(NamedEntry(input)); null }
            63 -> {
                AppState.readImageClip().writeTo(output)
                output.toByteArray()
            }
            64 -> { AppState.copyImageToClipboard(BlobHolder(input)); null }
            65 -> { AppState.showContextMenu(PayloadRecord(input)); null }
            66 -> { AppState.setPageMenu(MenuSpec(input)); null }
            67 -> { AppState.reportMissingPlugin(NamedRef(input, 0)); null }
            68 -> {
                AppState.startAudio(RangeRecord(input, 0)).writeTo(output)
                output.toByteArray()
            }
            69 -> {
                val samples = input.readBytes()
                val written = StringRecord(2)
                written.value = ""
                val track = AudioGlobals.track
                if (track == null) {
                    written.value = "audio: closed"
                } else {
                    // The payload is read as little-endian 32-bit floats, so 4096 bytes give 1024
                    // samples; any trailing bytes beyond a multiple of four are not read as
                    // floats.
                    val floats = ByteBuffer.wrap(samples)
                        .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                    val arr = FloatArray(floats.remaining()).also { floats.get(it) }
                    // WRITE_BLOCKING makes the call wait until every sample is queued; a negative
                    // count is an AudioTrack error code and is returned as text.
                    val n = track.write(arr, 0, arr.size, AudioTrack.WRITE_BLOCKING)
                    if (n < 0) written.value = "audio: AudioTrack error $n"
                }
                written.writeTo(output)
                output.toByteArray()
            }
            // Replies with an empty byte array.
            70 -> { AppState.stopAudio(); output.toByteArray() }
            71 -> { AppState.performHaptic(StringRecord(input, 4)); null }
            72 -> { AppState.findWindow(input.readSignedLong())?.tearDown(); null }
            73 -> { AppState.updateEditor(EditorState(input)); null }
            74 -> {
                val winId = input.readSignedLong()
                val cursor = input.readString()
                AppState.findWindow(winId)?.let {
                    // Unknown cursor names fall back to the standard arrow icon.
                    val type = when (cursor) {
                        "notAllowed" -> PointerIcon.TYPE_NO_DROP
                        "pointer" -> PointerIcon.TYPE_HAND
                        "grab" -> PointerIcon.TYPE_GRAB
                        "move" -> PointerIcon.TYPE_ALL_SCROLL
                        "none" -> PointerIcon.TYPE_NULL
                        "text" -> PointerIcon.TYPE_TEXT
                        "grabbing" -> PointerIcon.TYPE_GRABBING
                        "resizeX" -> PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
                        "resizeY" -> PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
                        "crosshair" -> PointerIcon.TYPE_CROSSHAIR
                        else -> PointerIcon.TYPE_ARROW
                    }
                    it.inputView.pointerIcon = PointerIcon.getSystemIcon(it.context, type)
                }
                null
            }
            75 -> {
                val id = input.readSignedLong()
                input.readSignedLong()
                AppState.findWindow(id)?.let {
                    // Clearing the cached nodes before the content-changed event lets the
                    // accessibility tree be rebuilt on request.
                    it.accessibilityNodes = null
                    it.inputView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                }
                null
            }
            76 -> {
                val announcement = input.readString()
                val page = AppState.findTopWindow()
                // Announces through the root view when no top window or target view exists.
                val view = page?.targetView ?: AppState.root
                view.announceForAccessibility(announcement)
                null
            }
            77 -> {
                val menu = MenuItems(9, false)
                val winId = input.readSignedLong()
                val left = input.readDouble()
                val top = input.readDouble()
                menu.items = input.readStringList()
                AppState.findWindow(winId)?.let {
                    // Any open floating menu for the window is finished first, so at most one per
                    // window is tracked.
                    it.actionMode?.finish()
                    val density = NativeTextInput.density()
                    // Coordinates arrive in density-independent units; with left 10.5 and density
                    // 2.75 the anchor x is 28 after truncation.
                    val xPos = (left * density).toInt()
                    val yPos = (top * density).toInt()
                    // The anchor is a 1x1 rectangle at the touch point, which the floating action
                    // mode positions itself around.
                    val anchor = Rect(xPos, yPos, xPos + 1, yPos + 1)
                    it.actionMode = it.inputView.startActionMode(
                        ActionModeCallback(menu, it, anchor),
                        ActionMode.TYPE_FLOATING)
                }
                null
            }
            78 -> {
                val id = input.readSignedLong()
                AppState.findWindow(id)?.actionMode?.finish()
                null
            }
            79 -> {
                val winId = input.readSignedLong()
                val enabled = input.readBoolean()
                AppState.findWindow(winId)?.apply { handlesBack = enabled }
                // Recomputed even when the window id is unknown.
                AppState.updateBackCallback()
                null
            }
            80 -> {
                val winId = input.readSignedLong()
                val x = input.readDouble()
                val y = input.readDouble()
                AppState.findWindow(winId)?.let {
                    val api = Build.VERSION.SDK_INT
                    // The magnifier widget exists only from API 28, so older versions do nothing.
                    if (api < Build.VERSION_CODES.P) return@let
                    var loupe = it.magnifier
                    // Created once per window and kept on it, using the builder on API 29 and
                    // above and the direct constructor on API 28.
                    if (loupe == null) {
                        val target = it.inputView
                        loupe = if (api >= Build.VERSION_CODES.Q) {
                            MagnifierBuilderApi29.ensureLoaded()
                            MagnifierBuilderApi29.builderFor(target).build()
                        } else {
                            MagnifierApi28.ensureLoaded()
                            MagnifierApi28.create(target)
                        }
                        it.magnifier = loupe
                    }
                    // Positions are scaled from density-independent units to pixels.
                    loupe.show((NativeTextInput.density() * x).toFloat(), (NativeTextInput.density() * y).toFloat())
                }
                null
            }
            81 -> {
                val id = input.readSignedLong()
                AppState.findWindow(id)?.apply {
                    // Magnifiers are only created on API 28 and above, so the dismiss is guarded
                    // by the same version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) magnifier?.dismiss()
                }
                null
            }
            82 -> {
                val style = TextStyle()
                style.fontFamily = input.readString()
                style.textSize = input.readDouble()
                style.weight = input.readSignedLong()
                style.italic = input.readBoolean()
                val metrics = AppState.measureFontMetrics(style)
                // The reply is six doubles in this fixed order, with no count prefix.
                output.writeDouble(metrics.ascent)
                output.writeDouble(metrics.descent)
                output.writeDouble(metrics.leading)
                output.writeDouble(metrics.top)
                output.writeDouble(metrics.bottom)
                output.writeDouble(metrics.lineSpacing)
                output.toByteArray()
            }
            83 -> {
                val request = ItemInfo()
                request.family = input.readString()
                request.textSize = input.readDouble()
                request.weight = input.readSignedLong()
                request.italic = input.readBoolean()
                request.kerning = input.readBoolean()
                request.texts = input.readStringList()
                val result = AppState.measureTextAdvances(request)
                // The reply is a varint count followed by that many doubles.
                output.writeVarint(result.advances.size.toLong())
                for (adv in result.advances) output.writeDouble(adv)
                output.toByteArray()
            }
            84 -> {
                val family = input.readString()
                val sizePt = input.readDouble()
                val weight = input.readSignedLong()
                val italic = input.readBoolean()
                val bold = input.readBoolean()
                val text = input.readString()
                val rtl = input.readBoolean()
                // The paint from FontCache is shared, so it is built and used only while holding
                // the cache lock.
                val advances = synchronized(FontCache.instance) {
                    val fontPaint = FontCache.buildPaint(family, sizePt, weight, italic, bold, false)
                    val chars = text.toCharArray()
                    val widths = FloatArray(chars.size)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29 the per-character advances come from a single helper call.
                        MagnifierBuilderApi29.getRunAdvances(fontPaint, chars, chars.size, chars.size, rtl, widths)
                    } else {
                        // Each character's advance is the growth of the run advance up to it
                        var previous = 0f
                        for (i in chars.indices) {
                            // Each iteration measures the run up to offset i+1; with run advances
                            // 5, 11 and 18 the widths are 5, 6 and 6.9.. rounded as floats, that
                            // is 5, 6 and 7.
                            val runAdvance = fontPaint.getRunAdvance(chars, 0, chars.size, 0, chars.size, rtl, i + 1)
                            widths[i] = runAdvance - previous
                            previous = runAdvance
                        }
                    }
                    // Widened to doubles for the reply.
                    DoubleArray(widths.size) { widths[it].toDouble() }
                }
                output.writeVarint(advances.size.toLong())
                for (adv in advances) output.writeDouble(adv)
                output.toByteArray()
            }
            85 -> {
                val family = input.readString()
                val sizePt = input.readDouble()
                val weight = input.readSignedLong()
                val italic = input.readBoolean()
                val bold = input.readBoolean()
                val text = input.readString()
                val start = input.readSignedLong().toInt()
                val end = input.readSignedLong().toInt()
                val rtl = input.readBoolean()
                val result = synchronized(FontCache.instance) {
                    val fontPaint = FontCache.buildPaint(family, sizePt, weight, italic, bold, true)
                    // Clamping keeps the range inside the text and end at or after start: for
                    // "hello" with start -3 and end 10 the range is 0..5, and with start 4 and end
                    // 2 it is 4..4, which measures 0.
                    val s = start.coerceIn(0, text.length)
                    val e = end.coerceIn(s, text.length)
                    // The whole text is the context, so shaping across the range edges matches the
                    // full line.
                    fontPaint.getRunAdvance(text, s, e, 0, text.length, rtl, e).toDouble()
                }
                output.writeDouble(result)
                output.toByteArray()
            }
            86 -> {
                val family = input.readString()
                val sizePt = input.readDouble()
                val weight = input.readSignedLong()
                val italic = input.readBoolean()
                val text = input.readString()
                val density = input.readDouble()
                val yBaseline = input.readDouble()
                val start = input.readSignedLong()
                val end = input.readSignedLong()
                val rtl = input.readBoolean()

                // These hold the reply; they stay zero with an empty byte array unless a bitmap is
                // produced.
                var bmpBytes = ByteArray(0)
                var bmpX = 0L
                var bmpY = 0L
                var bmpW = 0L
                var bmpH = 0L
                var hasColor = false
                var found = false

                synchronized(FontCache.instance) {
                    bmpBytes = ByteArray(0)

                    // A positive end selects a sub-range; an end of 0 or less rasterizes the whole
                    // text. For "abc" with start 1 and end 2 the range is "b".
                    val useRange = end > 0L
                    val s = if (useRange) start.toInt().coerceIn(0, text.length) else 0
                    val e = if (useRange) end.toInt().coerceIn(s, text.length) else text.length
                    val subText = text.substring(s, e)
                    // Blank or whitespace-only ranges produce no bitmap.
                    if (subText.isBlank()) {
                        bmpW = 0L; bmpH = 0L; bmpX = 0L; bmpY = 0L
                    } else {
                        val detailPaint = FontCache.buildPaint(family, sizePt, weight, italic, false, useRange)
                        val bounds = FontCache.bounds
                        // Bounds are taken for the whole text into the shared rectangle from
                        // FontCache, which is why this runs under the lock.
                        detailPaint.getTextBounds(text, 0, text.length, bounds)

                        // With a range, shift the bounds by the advance before the range
                        // and widen them to cover the range's own advance
                        if (useRange) {
                            val runStart = detailPaint.getRunAdvance(text, 0, text.length, 0, text.length, rtl, text.length)
                            // For left-to-right text the range starts after the advance of the
                            // text before s; for right-to-left it starts after the advance of the
                            // text beyond e, measured as the total advance minus the advance up to
                            // e.
                            val advOffset =
                                if (!rtl) detailPaint.getRunAdvance(text, 0, text.length, 0, text.length, false, s)
                                else runStart - detailPaint.getRunAdvance(text, 0, text.length, 0, text.length, true, e)
                            val rangeAdv = detailPaint.getRunAdvance(text, s, e, 0, text.length, rtl, e)

                            val left = Math.floor((bounds.left - advOffset).toDouble()).toFloat()
                            val right = Math.ceil((bounds.right - advOffset).toDouble()).toFloat()
                            // The left edge is kept at or before the range origin and the right
                            // edge at or beyond the range's rounded advance, so a glyph narrower
                            // than its advance still gets a box as wide as that advance.
                            val rawLeft = Math.min(left.toInt(), 0)
                            val rawRight = Math.max(right.toInt(), Math.ceil(rangeAdv.toDouble()).toFloat().toInt())

                            bounds.left = rawLeft
                            bounds.right = rawRight
                        }

                        // The box is converted to device pixels, shifted by yBaseline horizontally
                        // and padded by 2 pixels per side. With left -1, right 30, density 2 and
                        // yBaseline 0, minX is -4, maxX is 62 and w is 66.
                        var minX = Math.floor((bounds.left * density + yBaseline)).toInt() - 2
                        val maxX = Math.ceil((bounds.right * density + yBaseline)).toInt() + 2
                        val minY = Math.floor((bounds.top * density)).toInt() - 2
                        val maxY = Math.ceil((bounds.bottom * density)).toInt() + 2
                        val w = maxX - minX
                        val h = maxY - minY

                        // Boxes of 4 pixels or less or over 2048 in either dimension are not
                        // drawn, and the reply stays empty.
                        if (w > 4 && h > 4 && w <= 2048 && h <= 2048) {
                            // Reuse bitmap if it fits, otherwise recreate
                            var bmp = FontCache.bitmap
                            // The scratch bitmap only grows: it is replaced when too small,
                            // keeping the larger of the needed and previous sizes with at least
                            // 64. With an old 64x64 bitmap and a 100x40 box the new one is 100x64.
                            if (bmp == null || bmp.width < w || bmp.height < h) {
                                bmp?.recycle()
                                val newW = Math.max(w, Math.max(bmp?.width ?: 0, 64))
                                val newH = Math.max(h, Math.max(bmp?.height ?: 0, 64))
                                bmp = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888)
                                FontCache.bitmap = bmp
                            }
                            // The reused bitmap may hold pixels from an earlier call, so it is
                            // cleared to transparent before drawing.
                            bmp.eraseColor(0)

                            val canvas = Canvas(bmp)
                            // The translation puts the text origin so that minX lands at bitmap
                            // column 0 and minY at row 0; the scale then maps text units to device
                            // pixels.
                            canvas.translate((yBaseline - minX).toFloat(), (-minY).toFloat())
                            canvas.scale(density.toFloat(), density.toFloat())

                            if (useRange) {
                                // Drawing the range as a run with the whole text as context keeps
                                // its shaping the same as in the full line.
                                canvas.drawTextRun(text, s, e, 0, text.length,
                                    0f, 0f, rtl, detailPaint)
                            } else {
                                canvas.drawText(text, 0f, 0f, detailPaint)
                            }

                            // Direct byte buffer copy
                            val rgbaBuf = ByteBuffer.allocate(bmp.byteCount)
                            // ARGB_8888 pixels copy out as bytes in R, G, B, A order, so the alpha
                            // of a pixel is at offset 3.
                            bmp.copyPixelsToBuffer(rgbaBuf)
                            val pixelBytes = rgbaBuf.array()

                            // The stride uses the bitmap's own width, which can exceed w after
                            // reuse, so rows are addressed by the bitmap width while scanning
                            // stays within w.
                            val stride = bmp.width * 4

                            // When measuring a range, crop horizontally to the drawn glyph pixels
                            var cropX = 0
                            var cropW = w
                            var minGlyphX = w
                            var maxGlyphX = -1

                            if (useRange) {
                                // Find glyph-only bounds by scanning alpha channel
                                for (y in 0 until h) {
                                    // Every column with any non-zero alpha widens the glyph span,
                                    // scanning only the w by h box.
                                    for (x in 0 until w) {
                                        val off = x * 4 + y * stride + 3
                                        if (pixelBytes[off] != 0.toByte()) {
                                            if (x < minGlyphX) minGlyphX = x
                                            if (x > maxGlyphX) maxGlyphX = x
                                        }
                                    }
                                }

                                if (maxGlyphX < 0) {
                                    // No visible pixels: report an empty bitmap
                                    bmpW = 0L
                                    bmpH = 0L
                                    bmpX = 0L
                                    bmpY = 0L
                                    found = false
                                } else {
                                    // The crop is padded 2 pixels left and 3 right, clamped to the
                                    // box. With glyph pixels in columns 10..20 and w 40, cropX is
                                    // 8, cropW is 15 and minX moves right by 8.
                                    minGlyphX = Math.max(minGlyphX - 2, 0)
                                    maxGlyphX = Math.min(maxGlyphX + 3, w)
                                    cropX = minGlyphX
                                    cropW = maxGlyphX - minGlyphX
                                    minX += cropX
                                }
                            }

                            // Skip emit for empty range-measured glyphs (e.g. space)
                            val shouldEmit = !useRange || maxGlyphX >= 0
                            if (shouldEmit) {
                                // Check for color pixels (cropped region)
                                for (y in 0 until h) {
                                    for (x in 0 until cropW) {
                                        val off = (x + cropX) * 4 + y * stride
                                        val a = pixelBytes[off + 3].toInt() and 0xFF
                                        // Pixels are premultiplied, so a gray pixel has each
                                        // channel equal to its alpha. A pixel with alpha over 32
                                        // counts as color when any channel is more than 24 below
                                        // alpha: with alpha 200, a channel of 175 or less sets the
                                        // flag.
                                        if (a > 32) {
                                            val r = pixelBytes[off].toInt() and 0xFF
                                            val g = pixelBytes[off + 1].toInt() and 0xFF
                                            val b = pixelBytes[off + 2].toInt() and 0xFF
                                            val threshold = a - 24
                                            if (r < threshold || g < threshold || b < threshold) {
                                                hasColor = true
                                                break
                                            }
                                        }
                                    }
                                    // The scan stops at the first colored pixel.
                                    if (hasColor) break
                                }

                                bmpW = cropW.toLong()
                                bmpH = h.toLong()
                                bmpX = minX.toLong()
                                bmpY = minY.toLong()

                                if (hasColor) {
                                    // RGBA bitmap
                                    bmpBytes = ByteArray(cropW * h * 4)
                                    for (y in 0 until h) {
                                        System.arraycopy(pixelBytes, y * stride + cropX * 4,
                                            bmpBytes, y * cropW * 4, cropW * 4)
                                    }
                                } else {
                                    // A8 bitmap — keep only the alpha channel of the crop
                                    bmpBytes = ByteArray(cropW * h)
                                    for (i in bmpBytes.indices) {
                                        val px = i % cropW
                                        val py = i / cropW
                                        bmpBytes[i] = pixelBytes[py * stride + (px + cropX) * 4 + 3]
                                    }
                                }
                                found = true
                            }
                        }
                    }
                }

                // Any path that did not emit a bitmap replies with a zero box.
                if (!found) {
                    bmpX = 0L
                    bmpY = 0L
                    bmpW = 0L
                    bmpH = 0L
                }

                // The reply is x, y, width, height, the color flag and the pixel bytes, in this
                // order.
                output.writeSignedLong(bmpX)
                output.writeSignedLong(bmpY)
                output.writeSignedLong(bmpW)
                output.writeSignedLong(bmpH)
                output.writeBoolean(hasColor)
                output.writeBytes(bmpBytes)
                output.toByteArray()
            }
            87 -> {
                val fontData = input.readBytes()
                val familyName = input.readString()
                var resultName = ""
                var errorMsg = ""
                synchronized(FontCache.instance) {
                    try {
                        // Typeface.createFromFile needs a path, so the bytes go to a temp file in
                        // the cache dir that is deleted once loaded, or once loading failed.
                        val tempFile = File.createTempFile("font", ".ttf", AppState.appContext.cacheDir)
                        // Loading goes through a temporary file in the cache directory, which is
                        // deleted whether or not loading succeeds.
                        val tf = try {
                            tempFile.writeBytes(fontData)
                            Typeface.createFromFile(tempFile)
                        } finally {
                            tempFile.delete()
                        }
                        // An empty family name becomes "font" plus one more than the number of
                        // registered families, so with two registered the name is font3.
                        val name = familyName.ifEmpty { "font${FontCache.familyMap.size + 1}" }
                        // Loading again under an existing name appends to that family's list
                        // instead of replacing it.
                        FontCache.familyMap.getOrPut(name) { ArrayList() }.add(tf)
                        // Cached typefaces are cleared after each registration, so later paints
                        // are rebuilt with the new family list.
                        FontCache.typefaceCache.clear()
                        resultName = name
                    } catch (e: Exception) {
                        errorMsg = "mygo: ${e.message}"
                    }
                }
                // On success the error string is empty; on failure the name is empty and the error
                // carries the exception message.
                output.writeString(resultName)
                output.writeString(errorMsg)
                output.toByteArray()
            }
            88 -> {
                val winId = input.readSignedLong()
                val offset = input.readDouble()
                null
            }
            89 -> {
                val windowId = input.readSignedLong()
                val tabId = input.readSignedLong()
                val headerText = input.readString()
                // Each early return ends the whole call with no reply; tabId is both the menu item
                // id for the tab and the index of its page stack.
                val tabIndex = tabId.toInt()
                // Each early return ends the whole call with no reply. tabId serves both as the
                // tab's menu item id and as the index of its page stack.
                val tabs = PageRouter.tabLayoutsById[windowId] ?: return null
                val tabItem = tabs.bar.menu.findItem(tabIndex)
                // The tab label is updated before the stack checks, so it changes even when the
                // header is left alone.
                if (tabItem != null) tabItem.title = headerText
                val stack = tabs.stacks.getOrNull(tabIndex) ?: return null
                val topEntry = stack.pages.firstOrNull() ?: return null
                val wrapper = topEntry.container
                val windowPage = topEntry.page
                // The header is left unchanged when PageRouter.pageCounts has an entry for this
                // page's nativeId.
                if (PageRouter.pageCounts.containsKey(windowPage.nativeId)) return null
                val headerBar = topEntry.toolbar
                if (headerText.isEmpty()) {
                    if (headerBar != null) {
                        // An empty title removes the existing toolbar, and insets are reapplied
                        // because the content height changes.
                        wrapper.removeView(headerBar)
                        topEntry.toolbar = null
                        PageRouter.applyInsets()
                    }
                } else if (headerBar != null) {
                    headerBar.title = headerText
                } else {
                    val newHeader = PageRouter.createToolbar(windowPage, headerText)
                    // A new toolbar is inserted at index 0 so it sits above the page content, then
                    // insets are reapplied.
                    wrapper.addView(newHeader, 0,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
                    topEntry.toolbar = newHeader
                    PageRouter.applyInsets()
                }
                null
            }

            else -> null
        }
    }
}

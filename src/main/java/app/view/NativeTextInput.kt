/*
 * Shows a natively driven text field as an Android overlay: a FrameLayout container holds the
 * input surface view and any wrapped child overlays. Native replies flow through sendEditEvent,
 * which rewrites editState in place and notifies the input method and autofill. updateEditor
 * instead swaps in a whole new state and restarts the input method when the field's setup changes.
 * editState caches only a window of the text, so textRange asks the native side (event 57) for
 * anything outside it. The frame callback, display listener and pending actions are shared state.
 * tearDown unwinds them in a fixed order, ending with release of the native window.
 */
package app.view

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.ActionMode
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Magnifier
import app.bridge.EventDispatcher
import app.core.AudioGlobals
import dev.mygo.MyGoNative

class NativeTextInput(context: MutableContextWrapper, @JvmField val handle: Long) : OverlayBase(context, handle) {

    @JvmField var attached = false
    /**
     * Last refresh rate sent by updateRefreshRate, which compares a new reading against it to skip
     * unchanged rates.
     */
    @JvmField var refreshRate = 0.0
    /**
     * Pixel height, refreshed only on a forced updateRefreshRate and sent divided by density.
     */
    @JvmField var viewHeight = 0

    @JvmField val inputView = InputSurfaceView(context, this)
    @JvmField val container = PreDrawFrameLayout(context, this)
    @JvmField val offscreenListener = OffscreenPreDrawListener(this)

    /**
     * Runnables queued for flushPending, which runs each one once.
     */
    @JvmField val pendingActions = ArrayList<Runnable>()
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField var framePosted = false
    val frameCallback = FrameCallbackTask(0, this)
    var showing = false
    @JvmField val pendingTask = SurfaceReparentTask(this, 0)
    /**
     * updateEditor replaces this object, while sendEditEvent mutates it in place. text is a slice
     * of the field beginning at baseOffset, and baseLength is the full field length, as textOf
     * shows.
     */
    @JvmField var editState = EditorState()
    @JvmField val children = ArrayList<WebContainer>()
    @JvmField var accessibilityNodes: ArrayList<NodeEntry>? = null
    @JvmField var actionMode: ActionMode? = null
    @JvmField var viewWidth = 0

    var magnifier: Magnifier? = null
    private var listening = false
    val displayListener = DisplayChangeListener(this)

    /**
     * The single virtual child id used for every autofill enter, exit and value notification.
     */
    @JvmField val autofillVirtualId = 1
    @JvmField var accessibilityFocusId = -1
    /**
     * Zero means no window. release acts only on a nonzero value and then zeroes it, so repeated
     * calls do nothing.
     */
    @JvmField var nativeWindow: Long = 0
    @JvmField var handlesBack = false

    init {
        // The input view fills the container, so any size the container takes also applies to the
        // input view.
        container.addView(inputView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Queued actions run before release, so they still see nativeWindow set.
     */
    override fun tearDown() {
        if (framePosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            framePosted = false
        }
        setListening(false)
        flushPending()
        release()
    }

    override fun getTargetView(): View? = container

    override fun setBackground(color: Int) {
        container.setBackgroundColor(color)
    }

    /**
     * Example: baseOffset 0, text "abc", baseLength 3 returns "abc" directly. With baseOffset 10,
     * the window lacks offset 0, so textRange asks the native side for 0 to baseLength.
     */
    fun textOf(state: EditorState): String {
        if (state.baseOffset != 0L || state.text.length.toLong() != state.baseLength) {
            return textRange(0, state.baseLength.toInt()).toString()
        }
        return state.text
    }

    /**
     * Absolute offsets are shifted by baseOffset into the cached window. Example: base 10 and text
     * length 5, a request for 12 to 14 gives substring(2, 4). A request for 0 to 3 gives
     * rangeStart -10 and goes native.
     */
    fun textRange(start: Int, end: Int): String {
        val state = editState
        val base = state.baseOffset.toInt()
        val rangeStart = start - base
        val rangeEnd = end - base
        if (rangeStart < 0 || rangeEnd > state.text.length || rangeStart > rangeEnd) {
            val request = EventDispatcher.newEvent(57L, handle)
            request.writeSignedLong(start.toLong())
            request.writeSignedLong(end.toLong())
            // The flag passed tells the native call whether it runs on the main looper.
            val result = MyGoNative.event(request.toByteArray(), Looper.myLooper() === Looper.getMainLooper())
            val reader = if (result != null) ProtoBuffer(result) else null
            // A null reply gives an empty string. Otherwise the string is followed by two signed
            // longs, which are read and discarded.
            return if (reader == null) "" else reader.readString().also {
                reader.readSignedLong()
                reader.readSignedLong()
            }
        }
        return state.text.substring(rangeStart, rangeEnd)

    }

    /**
     * Op 73. A moved selection or composition only updates the input method; any other change
     * restarts it, so it rereads the field. The keyboard and autofill follow editing on and off.
     */
    fun updateEditor(state: EditorState) {
        val old = editState
        editState = state
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Every field but selection, composition and geometry is compared. If all match, the input
        // method only needs the new selection.
        if (old.active == state.active && old.text == state.text && old.baseOffset == state.baseOffset &&
            old.baseLength == state.baseLength && old.inputType == state.inputType && old.imeAction == state.imeAction &&
            old.secure == state.secure && old.multiline == state.multiline && old.capitalization == state.capitalization &&
            old.autocorrect == state.autocorrect && old.autofillType == state.autofillType) {
            // The Long offsets are narrowed to Int for the input method API.
            inputManager.updateSelection(inputView, state.selectionStart.toInt(), state.selectionEnd.toInt(), state.compStart.toInt(), state.compEnd.toInt())
            return
        }
        // Restarting makes the input method query the field again under the new type and text.
        inputManager.restartInput(inputView)
        val autofill = context.getSystemService(AutofillManager::class.java)
        // Only on and off transitions act: turning active focuses the view and shows the keyboard,
        // and reports autofill entry only when a hint exists.
        if (state.active && !old.active) {
            inputView.requestFocus()
            inputManager.showSoftInput(inputView, 0)
            if (autofillHintOf(state) != null) {
                // Bounds come from density-independent units. Example: left 10, top 20, width 100,
                // height 30 at density 2 give Rect(20, 40, 220, 100), later shifted by the view's
                // screen position.
                val bounds = Rect((state.left * density()).toInt(), (state.top * density()).toInt(),
                    ((state.left + state.width) * density()).toInt(), ((state.top + state.height) * density()).toInt())
                val location = IntArray(2)
                inputView.getLocationOnScreen(location)
                bounds.offset(location[0], location[1])
                autofill?.notifyViewEntered(inputView, autofillVirtualId, bounds)
            }
        } else if (!state.active && old.active) {
            // Deactivation hides the keyboard and reports autofill exit even when the field has no
            // hint.
            inputManager.hideSoftInputFromWindow(inputView.windowToken, 0)
            autofill?.notifyViewExited(inputView, autofillVirtualId)
        }
    }

    fun flushPending() {
        // Any posted pendingTask is dropped before the queue runs.
        handler.removeCallbacks(pendingTask)
        if (!pendingActions.isEmpty()) {
            // Copying and clearing first means actions that enqueue more land in the emptied list
            // for a later flush, without disturbing this loop.
            val queued = ArrayList(pendingActions)
            pendingActions.clear()
            for (action in queued) {
                action.run()
            }
        }
    }
    fun requestFrame() {
        // The flag keeps the frame callback from being posted twice, and tearDown removes it only
        // when it was set.
        if (framePosted) {
            return
        }
        framePosted = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Moves a child overlay into this container inside a clipping wrapper. The wrapper starts at
     * zero size and the child starts hidden.
     */
    fun addChildView(child: OverlayBase) {
        child.owner = this
        (child.getTargetView()?.parent as? ViewGroup)?.removeView(child.getTargetView())
        val wrapper = FrameLayout(context)
        wrapper.clipChildren = true
        wrapper.addView(child.getTargetView(), FrameLayout.LayoutParams(0, 0))
        // Index 0 puts the wrapper below every existing child, including the input view, in
        // drawing order.
        container.addView(wrapper, 0, FrameLayout.LayoutParams(0, 0))
        // Checked before the add, so only the first child posts SurfaceReparentTask with argument
        // 1.
        if (children.isEmpty()) {
            container.post(SurfaceReparentTask(this, 1))
        }
        val view = WebContainer(child, wrapper)
        view.setVisible(false)
        children.add(view)
    }

    /**
     * The call is idempotent. The listener is registered on the main-looper handler, so display
     * callbacks arrive on the main thread.
     */
    fun setListening(listening: Boolean) {
        if (listening == this.listening) {
            return

        }
        this.listening = listening
        val manager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        if (listening) {
            manager.registerDisplayListener(displayListener, handler)
        } else {
            manager.unregisterDisplayListener(displayListener)
        }
    }

    fun release() {
        if (nativeWindow != 0L) {
            val request = ProtoBuffer()
            // Event 46 carrying the handle is sent before the native window is released.
            request.writeVarint(46L)
            request.writeSignedLong(handle)
            MyGoNative.event(request.toByteArray(), Looper.myLooper() === Looper.getMainLooper())
            MyGoNative.releaseNativeWindow(nativeWindow)
            nativeWindow = 0L
        }
    }
    companion object {
        /**
         * Maps Android key codes to key names. Codes not listed are absent, so a lookup returns
         * null.
         */
        @JvmField val keyCodes = mapOf(
            KeyEvent.KEYCODE_ENTER to "Enter",
            KeyEvent.KEYCODE_ESCAPE to "Escape",
            KeyEvent.KEYCODE_DEL to "Backspace",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_SPACE to "Space",
            KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
            KeyEvent.KEYCODE_MOVE_HOME to "Home",
            KeyEvent.KEYCODE_MOVE_END to "End",
            KeyEvent.KEYCODE_PAGE_UP to "PageUp",
            KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
            KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft",
            KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
            KeyEvent.KEYCODE_DPAD_UP to "ArrowUp",
            KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
        )

        /**
         * Builds an accessibility event of the given type, with inputView plus a virtual id as its
         * source, and hands it to the parent. If the parent is not a ViewGroup, nothing is sent.
         */
        @JvmStatic fun sendAccessibilityEvent(
            view: NativeTextInput,
            id: Int,
            type: Int
        ) {
            val root = view.inputView
            // From Android R onward the event comes from WindowInsetsHelper; older versions use
            // AccessibilityEvent.obtain.
            val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsHelper.createAccessibilityEvent(type)
            } else {
                AccessibilityEvent.obtain(type)
            }
            event.packageName = view.context.packageName
            event.setSource(root, id)
            (root.getParent() as? ViewGroup)?.requestSendAccessibilityEvent(root, event)
        }

        @JvmStatic fun updateRefreshRate(view: NativeTextInput, forceDispatch: Boolean) {
            val root = view.inputView
            // With no display, or a rate of zero or less, the rate falls back to 60.
            val rate = root.getDisplay()?.let { display ->
                display.getRefreshRate().toDouble().takeIf { it > 0.0 } ?: 60.0
            } ?: 60.0
            // A dispatch happens only when forced or when the rate changed. Unforced dispatches
            // reuse the last stored size.
            if (forceDispatch || rate != view.refreshRate) {
                view.refreshRate = rate
                if (forceDispatch) {
                    view.viewWidth = root.getWidth()
                    view.viewHeight = root.getHeight()
                }
                // Sizes go out in density-independent units. Example: 1080 px at density 2.75
                // gives about 392.7.
                val event = AudioGlobals.encodeSurface(
                    view.handle,
                    view.nativeWindow,
                    view.viewWidth.toDouble() / density(),
                    view.viewHeight.toDouble() / density(),
                    density(),
                    rate
                )
                EventDispatcher.dispatch(Looper.myLooper(), event)
            }
        }

        /**
         * Sends data to the native side. The reply holds a string, six signed longs and four
         * doubles, in that order.
         */
        @JvmStatic fun sendEditEvent(view: NativeTextInput, data: ByteArray) {
            val context = view.context
            val reply = MyGoNative.event(data, Looper.myLooper() === Looper.getMainLooper())
            val reader = if (reply != null) ProtoBuffer(reply) else null
            if (reader != null) {
                val text = reader.readString()
                val baseOffset = reader.readSignedLong()
                val baseLength = reader.readSignedLong()
                val selStart = reader.readSignedLong()
                val selEnd = reader.readSignedLong()
                val compStart = reader.readSignedLong()
                val compEnd = reader.readSignedLong()
                // The four doubles are read only to consume them; nothing here uses them.
                reader.readDouble()
                reader.readDouble()
                reader.readDouble()
                reader.readDouble()

                val state = view.editState
                // The comparison runs before the fields are overwritten, because afterwards old
                // and new would be identical.
                val selectionChanged = (
                    selStart != state.selectionStart
                ) || (selEnd != state.selectionEnd) || (compStart != state.compStart) || (compEnd != state.compEnd)

                state.text = text
                state.baseOffset = baseOffset
                state.baseLength = baseLength
                state.selectionStart = selStart
                state.selectionEnd = selEnd
                state.compStart = compStart
                state.compEnd = compEnd

                // When a hint exists, autofill gets the full text on every reply, whether or not
                // the text changed.
                if (autofillHintOf(state) != null) {
                    context.getSystemService(AutofillManager::class.java)?.notifyValueChanged(
                        view.inputView,
                        view.autofillVirtualId,
                        AutofillValue.forText(view.textOf(state))
                    )
                }
                if (selectionChanged) {
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.updateSelection(view.inputView, state.selectionStart.toInt(), state.selectionEnd.toInt(), state.compStart.toInt(), state.compEnd.toInt())
                }
            }
        }

        /**
         * Example: "email" with multiline and no capitalization or autocorrect gives TEXT |
         * EMAIL_ADDRESS | MULTI_LINE. An empty inputType gives TEXT | CAP_SENTENCES |
         * AUTO_CORRECT.
         */
        @JvmStatic fun inputTypeOf(view: NativeTextInput, state: EditorState): Int {
            val flags = when (state.inputType) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "phone" -> InputType.TYPE_CLASS_PHONE
                "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                else -> InputType.TYPE_CLASS_TEXT
            }
            if (state.secure) {
                // The secure flag overrides everything else. The number class gets a numeric
                // password, and every other class gets a text password.
                return if ((flags and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Non-text classes return here, ignoring multiline, capitalization and autocorrect.
            if ((flags and InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
                return flags
            }

            var computed = flags
            if (state.multiline) {
                computed = computed or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            // An empty or "search" type turns on sentence caps and autocorrect when those settings
            // are left unspecified.
            val textDefaults = state.inputType.isEmpty() || state.inputType == "search"
            computed = computed or when (state.capitalization) {
                "characters" -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                "words" -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
                "sentences" -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                "none" -> 0
                else -> if (textDefaults) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0
            }
            computed = computed or when (state.autocorrect) {
                "off" -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                "on" -> InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                else -> if (textDefaults) InputType.TYPE_TEXT_FLAG_AUTO_CORRECT else 0
            }
            return computed
        }

        /**
         * Both password kinds map to "password". Any other value gives null, which turns off the
         * autofill calls in updateEditor and sendEditEvent.
         */
        @JvmStatic fun autofillHintOf(state: EditorState): String? = when (state.autofillType) {
            "oneTimeCode" -> "smsOTPCode"
            "address" -> "postalAddress"
            "password" -> "password"
            "postalCode" -> "postalCode"
            "username" -> "username"
            "newPassword" -> "password"
            "creditCard" -> "creditCardNumber"
            "name" -> "name"
            "email" -> "emailAddress"
            "phone" -> "phone"
            else -> null
        }

        /**
         * Density is read from the application context, not from this view's context.
         */
        @JvmStatic fun density(): Double = AppState.appContext.resources.displayMetrics.density.toDouble()

        /**
         * Reads x, y, width and height as doubles and scales them. Example: 1.5, 2, 10, 4 at scale
         * 2 give Rect(3, 4, 23, 12), since toInt truncates toward zero.
         */
        fun readRect(reader: ProtoBuffer, scale: Double): Rect {
            val x = reader.readDouble()
            val y = reader.readDouble()
            val width = reader.readDouble()
            val height = reader.readDouble()
            return Rect((x * scale).toInt(), (y * scale).toInt(), ((x + width) * scale).toInt(), ((y + height) * scale).toInt())
        }
    }
}

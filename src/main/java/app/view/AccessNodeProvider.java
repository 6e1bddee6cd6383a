/*
 * Exposes accessibility nodes to the Android framework in one of two modes chosen by the
 * constructor. In kind 0 it fetches node records once from the native side through
 * MyGoNative.event and caches them on the NativeTextInput. It then builds an AccessibilityNodeInfo
 * from each record, with class, text, state, bounds and actions, and sends actions performed on
 * those nodes back as native events. Accessibility focus lives on the NativeTextInput:
 * createAccessibilityNodeInfo reads it and performAction writes it. In kind 1 calls are forwarded
 * to a wrapped AccessibilityNodeProviderCompat or answered with nothing or null.
 */
package app.view;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import app.bridge.EventDispatcher;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import compat.AccessibilityCompat;
import dev.mygo.MyGoNative;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AccessNodeProvider extends AccessibilityNodeProvider {
    // 0: serves the nodes of a NativeTextInput, 1: delegates to an AccessibilityNodeProviderCompat
    public final int kind;
    /**
     * Either a NativeTextInput or an AccessibilityNodeProviderCompat, matching kind. Methods cast
     * it without checking, so a constructor must set both fields together.
     */
    public final Object target;

    /**
     * Wraps a compat provider, and calls are forwarded to it as kind 1.
     */
    public AccessNodeProvider(AccessibilityNodeProviderCompat resultBuilder) {
        this.kind = 1;
        this.target = resultBuilder;
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        // Kind 1 adds no extra data, while kind 0 keeps the framework's default behavior.
        switch (this.kind) {
            case 1:
                return;
            default:
                super.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments);
                return;
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        NativeTextInput nativeTextInput;
        View view;
        ProtoBuffer reply;
        switch (this.kind) {
            case 0:
                nativeTextInput = (NativeTextInput) this.target;
                view = nativeTextInput.inputView;
                List<NodeEntry> list = nativeTextInput.accessibilityNodes;
                // Load the node list from the native side on first use.
                if (list == null) {
                    // The request holds a fixed event code followed by the input's handle.
                    ProtoBuffer request = new ProtoBuffer();
                    request.writeVarint(61L);
                    request.writeSignedLong(nativeTextInput.handle);
                    // The second argument tells the native side whether this call runs on the main
                    // thread. A null result gives an empty list that is not stored, so the next
                    // call asks again.
                    byte[] event = MyGoNative.event(request.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                    if (event != null) {
                        reply = new ProtoBuffer(event);
                    } else {
                        reply = null;
                    }
                    if (reply != null) {
                        // The reply's first field is a byte block holding consecutive records of
                        // fixed layout.
                        ProtoBuffer records = new ProtoBuffer(reply.readBytes());
                        ArrayList<NodeEntry> nodes = new ArrayList<>();
                        while (true) {
                            // Every record is read in full, including the terminating one, so the
                            // reader stays aligned: the id, one skipped long, ten more fields
                            // passed with the id to NodeEntry, then a trailing skipped long.
                            long id = records.readSignedLong();
                            records.readSignedLong();
                            NodeEntry nodeEntry = new NodeEntry(id, records.readSignedLong(), records.readString(), records.readString(), records.readString(), records.readDouble(), records.readDouble(), records.readDouble(), records.readDouble(), records.readSignedLong(), records.readSignedLong());
                            records.readSignedLong();
                            // Id 0 is the end marker and is never added, so no served node has id
                            // 0.
                            if (id == 0) {
                                break;
                            }
                            // Type 0 records with both label and value empty are dropped. A type 0
                            // record whose label is non-empty is kept.
                            if (nodeEntry.type == 0 && nodeEntry.label.length() == 0 && nodeEntry.value.length() == 0) {
                                continue;
                            }
                            nodes.add(nodeEntry);
                        }
                        // Only a successful reply is cached, and later calls reuse it while the
                        // field stays non-null.
                        nativeTextInput.accessibilityNodes = nodes;
                        list = nodes;
                    } else {
                        list = EmptyList.INSTANCE;
                    }
                }
                // HOST_VIEW_ID is the host view. Its node lists every entry as a virtual child,
                // with the id cast to int.
                if (virtualViewId == HOST_VIEW_ID) {
                    AccessibilityNodeInfo hostNode = AccessibilityNodeInfo.obtain(view);
                    // The host node first gets the view's own properties, and only then are the
                    // virtual children added.
                    view.onInitializeAccessibilityNodeInfo(hostNode);
                    Iterator<NodeEntry> it = list.iterator();
                    while (it.hasNext()) {
                        hostNode.addChild(view, (int) it.next().id);
                    }
                    return hostNode;
                }
                // Linear search on the id truncated to int. The first match wins, so entries whose
                // ids collide after truncation are unreachable after the first.
                NodeEntry entry = null;
                Iterator<NodeEntry> it2 = list.iterator();
                while (it2.hasNext()) {
                    NodeEntry next = it2.next();
                    if (((int) next.id) == virtualViewId) {
                        entry = next;
                        break;
                    }
                }
                if (entry != null) {
                    String tooltip = entry.tooltip;
                    String label = entry.label;
                    long actions = entry.actions;
                    long flags = entry.flags;
                    String value = entry.value;
                    long type = entry.type;
                    // Each virtual node is obtained for the host view and this id, with the host
                    // as its parent and the app's package name.
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(view, virtualViewId);
                    node.setParent(view);
                    node.setPackageName(nativeTextInput.context.getPackageName());
                    // Type codes map to standard widget class names. Types 2, 18, 31 and 40 all
                    // become Button, and any code not listed becomes View.
                    node.setClassName(type == 2 ? "android.widget.Button" : type == 4 ? "android.widget.CheckBox" : type == 5 ? "android.widget.RadioButton" : type == 6 ? "android.widget.Switch" : type == 7 ? "android.widget.SeekBar" : type == 8 ? "android.widget.ProgressBar" : type == 9 ? "android.widget.EditText" : type == 10 ? "android.widget.ImageView" : type == 18 ? "android.widget.Button" : type == 31 ? "android.widget.Button" : type == 40 ? "android.widget.Button" : "android.view.View");
                    // Editable entries (type 9) show the value as text and the label as hint. An
                    // empty value becomes null, so the hint is reported as showing. Flag bit 128
                    // marks a password field.
                    if (type == 9) {
                        node.setEditable(true);
                        if (value.length() == 0) {
                            value = null;
                        }
                        node.setText(value);
                        node.setHintText(label);
                        node.setShowingHintText(value == null);
                        node.setPassword((flags & 128) != 0);
                    } else {
                        // Other types announce the label as text and the value as state
                        // description. An empty label becomes null text, and an empty value sets
                        // no state description.
                        if (label.length() == 0) {
                            label = null;
                        }
                        node.setText(label);
                        if (value.length() > 0) {
                            // Below API 30 the state description goes into the extras under the
                            // key AndroidX AccessibilityNodeInfoCompat reads.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                AccessibilityCompat.setStateDescription(node, value);
                            } else {
                                node.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", value);
                            }
                        }
                    }
                    if (tooltip.length() > 0) {
                        // The tooltip uses the platform setter from API 28, and before that the
                        // AndroidX extras key.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            node.setTooltipText(tooltip);
                        } else {
                            node.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.TOOLTIP_TEXT_KEY", tooltip);
                        }
                    }
                    // Scale the node bounds by the display density and move them to screen coordinates.
                    double density = NativeTextInput.density();
                    // Coordinates are scaled, then truncated to int. For example, left 10 and
                    // width 20.5 at density 2 give left 20 and right 61.
                    Rect rect = new Rect((int) (entry.left * density), (int) (entry.top * density), (int) ((entry.left + entry.width) * density), (int) ((entry.top + entry.height) * density));
                    int[] location = new int[2];
                    // With the host view at screen position (0, 200), a rect top of 40 becomes
                    // 240.
                    view.getLocationOnScreen(location);
                    rect.offset(location[0], location[1]);
                    node.setBoundsInScreen(rect);
                    // Flag bit 2 disables the node, bit 4 checks it and bit 16 selects it, so
                    // flags 6 give a disabled, checked node.
                    node.setEnabled((flags & 2) == 0);
                    node.setChecked((flags & 4) != 0);
                    // Only types 4, 5, 6 and 31 are checkable. The loop leaves index at -1 when
                    // the type matches none of them.
                    long[] checkableTypes = {4, 5, 6, 31};
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            index = -1;
                            break;
                        }
                        if (type == checkableTypes[index]) {
                            break;
                        }
                        index++;
                    }
                    node.setCheckable(index >= 0);
                    node.setSelected((flags & 16) != 0);
                    // Type 43 marks a heading.
                    boolean isHeading = type == 43;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        node.setHeading(isHeading);
                    } else {
                        Bundle extras = node.getExtras();
                        if (extras != null) {
                            // Before API 28 the heading is bit 2 of the AndroidX boolean property
                            // mask. And with -3 clears that bit, and it is set again only for a
                            // heading, leaving other bits unchanged.
                            extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", (extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", 0) & (-3)) | (isHeading ? 2 : 0));
                        }
                    }
                    // Every served node is reported visible and focusable, whatever its flags.
                    node.setVisibleToUser(true);
                    node.setFocusable(true);
                    // accessibilityFocusId holds the virtual id with accessibility focus, or -1 for
                    // none. The node offers clearing focus if it has it and taking focus if not.
                    node.setAccessibilityFocused(nativeTextInput.accessibilityFocusId == virtualViewId);
                    node.addAction(nativeTextInput.accessibilityFocusId == virtualViewId ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    // Action bit 1 makes the node clickable, bit 4 offers scroll forward and bit 8
                    // offers scroll backward. performAction maps these to press, increment and
                    // decrement.
                    if ((actions & 1) != 0) {
                        node.setClickable(true);
                        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    }
                    if ((actions & 4) != 0) {
                        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if ((actions & 8) != 0) {
                        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                    return node;
                }
                // An id not present in the list yields null.
                return null;
            default:
                // Kind 1 defers to the compat provider and returns null when it has no node.
                AccessibilityNodeInfoCompat findNode = ((AccessibilityNodeProviderCompat) this.target).createAccessibilityNodeInfo(virtualViewId);
                if (findNode != null) {
                    return findNode.unwrap();
                }
                return null;
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        // Kind 1 reports no text matches with null, and kind 0 uses the framework default.
        switch (this.kind) {
            case 1:
                return null;
            default:
                return super.findAccessibilityNodeInfosByText(text, virtualViewId);
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public AccessibilityNodeInfo findFocus(int focus) {
        // Kind 1 asks the compat provider for the focused node and unwraps it, and kind 0 uses the
        // framework default.
        switch (this.kind) {
            case 1:
                AccessibilityNodeInfoCompat findFocusedNode = ((AccessibilityNodeProviderCompat) this.target).findFocus(focus);
                if (findFocusedNode != null) {
                    return findFocusedNode.unwrap();
                }
                return null;
            default:
                return super.findFocus(focus);
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        String actionName;
        boolean result;
        switch (this.kind) {
            case 0:
                NativeTextInput nativeTextInput = (NativeTextInput) this.target;
                // Click, scroll forward and scroll backward are sent to the native side. Focus
                // actions are handled here, and any other action is refused with false.
                if (action != AccessibilityNodeInfo.ACTION_CLICK) {
                    if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                        int previous = nativeTextInput.accessibilityFocusId;
                        // Moving focus first reports focus cleared on the old id, then focused
                        // on the new one. Re-focusing the same id sends nothing but still
                        // succeeds.
                        if (previous != virtualViewId) {
                            // The new id is stored before any event is sent, so code reading
                            // accessibilityFocusId during delivery sees the new focus.
                            nativeTextInput.accessibilityFocusId = virtualViewId;
                            if (previous != -1) {
                                NativeTextInput.sendAccessibilityEvent(nativeTextInput, previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                            }
                            NativeTextInput.sendAccessibilityEvent(nativeTextInput, virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                        }
                        return true;
                    } else if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                        // Focus is cleared only when this id holds it, but success is reported
                        // either way.
                        if (nativeTextInput.accessibilityFocusId == virtualViewId) {
                            nativeTextInput.accessibilityFocusId = -1;
                            NativeTextInput.sendAccessibilityEvent(nativeTextInput, virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                        }
                        return true;
                    } else {
                        switch (action) {
                            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD /* 4096 */:
                                actionName = "increment";
                                result = false;
                                break;
                            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD /* 8192 */:
                                actionName = "decrement";
                                result = false;
                                break;
                            default:
                                return false;
                        }
                    }
                } else {
                    actionName = "press";
                    result = false;
                }
                // The request carries a fixed event code and the handle, then the virtual id and
                // action name. The reply's boolean becomes the result, and no reply means false.
                ProtoBuffer request = EventDispatcher.newEvent(62L, nativeTextInput.handle);
                request.writeSignedLong(virtualViewId);
                request.writeString(actionName);
                byte[] event = MyGoNative.event(request.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                ProtoBuffer reply = event != null ? new ProtoBuffer(event) : null;
                if (reply != null) {
                    result = reply.readBoolean();
                }
                return result;
            default:
                // Kind 1 forwards every action, arguments included, to the compat provider.
                return ((AccessibilityNodeProviderCompat) this.target).performAction(virtualViewId, action, arguments);
        }
    }

    /**
     * Serves the virtual nodes of the given input as kind 0.
     */
    public AccessNodeProvider(NativeTextInput nativeTextInput) {
        this.kind = 0;
        this.target = nativeTextInput;
    }
}

package app.view;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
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
    public final Object target;

    public AccessNodeProvider(AccessibilityNodeProviderCompat resultBuilder) {
        this.kind = 1;
        this.target = resultBuilder;
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public void addExtraDataToAccessibilityNodeInfo(int i, AccessibilityNodeInfo accessibilityNodeInfo, String str, Bundle bundle) {
        // Kind 1 adds no extra data. Kind 0 keeps the platform default.
        switch (this.kind) {
            case 1:
                return;
            default:
                super.addExtraDataToAccessibilityNodeInfo(i, accessibilityNodeInfo, str, bundle);
                return;
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
        NativeTextInput nativeTextInput;
        View view;
        ProtoBuffer protoBuffer;
        switch (this.kind) {
            case 0:
                nativeTextInput = (NativeTextInput) this.target;
                view = nativeTextInput.inputView;
                List<NodeEntry> list = nativeTextInput.accessibilityNodes;
                // Load the node list from the native side on first use.
                if (list == null) {
                    long j = nativeTextInput.handle;
                    ProtoBuffer protoBuffer2 = new ProtoBuffer();
                    protoBuffer2.writeVarint(61L);
                    protoBuffer2.writeSignedLong(j);
                    Looper myLooper = Looper.myLooper();
                    // The second argument tells the native call whether it runs on the main
                    // looper.
                    byte[] event = MyGoNative.event(protoBuffer2.toByteArray(), Intrinsics.areEqual(myLooper, Looper.getMainLooper()));
                    if (event != null) {
                        protoBuffer = new ProtoBuffer(event);
                    } else {
                        protoBuffer = null;
                    }
                    if (protoBuffer != null) {
                        // The reply wraps a nested byte field that holds the entry records.
                        ProtoBuffer protoBuffer3 = new ProtoBuffer(protoBuffer.readBytes());
                        ArrayList<NodeEntry> arrayList2 = new ArrayList<>();
                        // Each record is read in full before the id check, so an id of 0 ends the
                        // list without leaving part of a record unread.
                        while (true) {
                            long readSignedLong = protoBuffer3.readSignedLong();
                            protoBuffer3.readSignedLong();
                            NodeEntry nodeEntry = new NodeEntry(readSignedLong, protoBuffer3.readSignedLong(), protoBuffer3.readString(), protoBuffer3.readString(), protoBuffer3.readString(), protoBuffer3.readDouble(), protoBuffer3.readDouble(), protoBuffer3.readDouble(), protoBuffer3.readDouble(), protoBuffer3.readSignedLong(), protoBuffer3.readSignedLong());
                            protoBuffer3.readSignedLong();
                            if (readSignedLong == 0) {
                                break;
                            }
                            // Entries of type 0 with no label and no value are dropped and never
                            // exposed.
                            if (nodeEntry.type == 0 && nodeEntry.label.length() == 0 && nodeEntry.value.length() == 0) {
                                continue;
                            }
                            arrayList2.add(nodeEntry);
                        }
                        // Cached on the input, so the native side is asked again only while
                        // replies keep coming back null.
                        nativeTextInput.accessibilityNodes = arrayList2;
                        list = arrayList2;
                    } else {
                        // This empty list is not cached, so the next call asks the native side
                        // again.
                        list = EmptyList.INSTANCE;
                    }
                }
                // -1 is the host view. Its node lists every entry as a virtual child, with the id
                // cast to int.
                if (i == -1) {
                    AccessibilityNodeInfo obtain = AccessibilityNodeInfo.obtain(view);
                    view.onInitializeAccessibilityNodeInfo(obtain);
                    Iterator<NodeEntry> it = list.iterator();
                    while (it.hasNext()) {
                        obtain.addChild(view, (int) it.next().id);
                    }
                    return obtain;
                }
                // The ids are compared after the same int cast. If ids repeat, the first match
                // wins, and an unknown id yields null.
                NodeEntry nodeEntry2 = null;
                Iterator<NodeEntry> it2 = list.iterator();
                while (it2.hasNext()) {
                    NodeEntry next = it2.next();
                    if (((int) next.id) == i) {
                        nodeEntry2 = next;
                        break;
                    }
                }
                if (nodeEntry2 != null) {
                    String str = nodeEntry2.tooltip;
                    String str2 = nodeEntry2.label;
                    long j2 = nodeEntry2.actions;
                    long j3 = nodeEntry2.flags;
                    String str3 = nodeEntry2.value;
                    long j4 = nodeEntry2.type;
                    View view2 = nativeTextInput.inputView;
                    AccessibilityNodeInfo obtain2 = AccessibilityNodeInfo.obtain(view2, i);
                    obtain2.setParent(view2);
                    obtain2.setPackageName(nativeTextInput.context.getPackageName());
                    // Types that are not listed are reported as a plain View.
                    obtain2.setClassName(j4 == 2 ? "android.widget.Button" : j4 == 4 ? "android.widget.CheckBox" : j4 == 5 ? "android.widget.RadioButton" : j4 == 6 ? "android.widget.Switch" : j4 == 7 ? "android.widget.SeekBar" : j4 == 8 ? "android.widget.ProgressBar" : j4 == 9 ? "android.widget.EditText" : j4 == 10 ? "android.widget.ImageView" : j4 == 18 ? "android.widget.Button" : j4 == 31 ? "android.widget.Button" : j4 == 40 ? "android.widget.Button" : "android.view.View");
                    // Type 9 is editable. The value is the text and the label is the hint. An
                    // empty value gives null text and shows the hint, and flag bit 128 marks a
                    // password.
                    if (j4 == 9) {
                        obtain2.setEditable(true);
                        if (str3.length() == 0) {
                            str3 = null;
                        }
                        obtain2.setText(str3);
                        obtain2.setHintText(str2);
                        obtain2.setShowingHintText(str3 == null);
                        obtain2.setPassword((j3 & 128) != 0);
                    } else {
                        // Other types use the label as text. A non-empty value becomes the state
                        // description, stored under the androidx compat extras key below API 30.
                        if (str2.length() == 0) {
                            str2 = null;
                        }
                        obtain2.setText(str2);
                        if (str3.length() > 0) {
                            if (Build.VERSION.SDK_INT >= 30) {
                                AccessibilityCompat.setStateDescription(obtain2, str3);
                            } else {
                                obtain2.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", str3);
                            }
                        }
                    }
                    if (str.length() > 0) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            obtain2.setTooltipText(str);
                        } else {
                            obtain2.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.TOOLTIP_TEXT_KEY", str);
                        }
                    }
                    // Scale the node bounds by the display density and move them to screen coordinates.
                    double density = NativeTextInput.density();
                    // Rounded down to whole pixels. Example: left 10, top 20, width 30, height 40
                    // at density 2.0 give (20, 40, 80, 120) before the screen offset.
                    Rect rect = new Rect((int) (nodeEntry2.left * density), (int) (nodeEntry2.top * density), (int) ((nodeEntry2.left + nodeEntry2.width) * density), (int) ((nodeEntry2.top + nodeEntry2.height) * density));
                    int[] iArr = new int[2];
                    view2.getLocationOnScreen(iArr);
                    rect.offset(iArr[0], iArr[1]);
                    obtain2.setBoundsInScreen(rect);
                    // Flag bit 2 means disabled, bit 4 checked and bit 16 selected.
                    boolean z2 = (j3 & 2) == 0;
                    obtain2.setEnabled(z2);
                    obtain2.setChecked((j3 & 4) != 0);
                    // Types 4, 5, 6 and 31 are checkable. The search leaves -1 when none match.
                    long[] jArr = {4, 5, 6, 31};
                    int i2 = 0;
                    while (true) {
                        if (i2 >= 4) {
                            i2 = -1;
                            break;
                        }
                        if (j4 == jArr[i2]) {
                            break;
                        }
                        i2++;
                    }
                    obtain2.setCheckable(i2 >= 0);
                    obtain2.setSelected((j3 & 16) != 0);
                    // Type 43 is a heading. Below API 28 it clears and sets bit 2 of the compat
                    // boolean property, keeping the other bits.
                    boolean z3 = j4 == 43;
                    if (Build.VERSION.SDK_INT >= 28) {
                        obtain2.setHeading(z3);
                    } else {
                        Bundle extras = obtain2.getExtras();
                        if (extras != null) {
                            extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", (extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", 0) & (-3)) | (z3 ? 2 : 0));
                        }
                    }
                    // Every node is reported visible and focusable, whatever its flags.
                    obtain2.setVisibleToUser(true);
                    obtain2.setFocusable(true);
                    // accessibilityFocusId holds the virtual id with accessibility focus, or -1 for
                    // none. The node offers clearing focus if it has it and taking focus if not.
                    obtain2.setAccessibilityFocused(nativeTextInput.accessibilityFocusId == i);
                    obtain2.addAction(nativeTextInput.accessibilityFocusId == i ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    // Action bit 1 is click, bit 4 scroll forward and bit 8 scroll backward.
                    if ((j2 & 1) != 0) {
                        obtain2.setClickable(true);
                        obtain2.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    }
                    if ((j2 & 4) != 0) {
                        obtain2.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if ((j2 & 8) != 0) {
                        obtain2.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                    return obtain2;
                }
                return null;
            default:
                // Kind 1 defers to the compat provider and returns null when it has no node.
                AccessibilityNodeInfoCompat findNode = ((AccessibilityNodeProviderCompat) this.target).createAccessibilityNodeInfo(i);
                if (findNode != null) {
                    return findNode.unwrap();
                }
                return null;
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public List findAccessibilityNodeInfosByText(String str, int i) {
        switch (this.kind) {
            case 1:
                // Kind 1 never answers text searches.
                return null;
            default:
                return super.findAccessibilityNodeInfosByText(str, i);
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public AccessibilityNodeInfo findFocus(int i) {
        switch (this.kind) {
            case 1:
                AccessibilityNodeInfoCompat findFocusedNode = ((AccessibilityNodeProviderCompat) this.target).findFocus(i);
                if (findFocusedNode != null) {
                    return findFocusedNode.unwrap();
                }
                return null;
            default:
                return super.findFocus(i);
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final boolean performAction(int i, int i2, Bundle bundle) {
        String str;
        boolean z;
        switch (this.kind) {
            case 0:
                NativeTextInput nativeTextInput2 = (NativeTextInput) this.target;
                // 16, 64 and 128 are ACTION_CLICK, ACTION_ACCESSIBILITY_FOCUS and
                // ACTION_CLEAR_ACCESSIBILITY_FOCUS.
                if (i2 != 16) {
                    if (i2 == 64) {
                        int i4 = nativeTextInput2.accessibilityFocusId;
                        // Moving focus first reports focus cleared (65536) on the old id, then
                        // focused (32768) on the new one. Re-focusing the same id sends nothing
                        // but still succeeds.
                        if (i4 != i) {
                            nativeTextInput2.accessibilityFocusId = i;
                            if (i4 != -1) {
                                NativeTextInput.sendAccessibilityEvent(nativeTextInput2, i4, 65536);
                            }
                            NativeTextInput.sendAccessibilityEvent(nativeTextInput2, i, 32768);
                        }
                        return true;
                    } else if (i2 == 128) {
                        // Only the focused id can clear focus. The call returns true either way.
                        if (nativeTextInput2.accessibilityFocusId == i) {
                            nativeTextInput2.accessibilityFocusId = -1;
                            NativeTextInput.sendAccessibilityEvent(nativeTextInput2, i, 65536);
                        }
                        return true;
                    } else {
                        switch (i2) {
                            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD /* 4096 */:
                                str = "increment";
                                z = false;
                                break;
                            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD /* 8192 */:
                                str = "decrement";
                                z = false;
                                break;
                            // Unhandled actions fail here without contacting the native side.
                            default:
                                return false;
                        }
                    }
                } else {
                    str = "press";
                    z = false;
                }
                // Request 62 carries the handle, the virtual id and the action name. The result is
                // the native reply's boolean, or false when there is no reply.
                ProtoBuffer newRequest = EventDispatcher.newEvent(62L, nativeTextInput2.handle);
                newRequest.writeSignedLong(i);
                newRequest.writeString(str);
                Looper myLooper = Looper.myLooper();
                byte[] event = MyGoNative.event(newRequest.toByteArray(), Intrinsics.areEqual(myLooper, Looper.getMainLooper()));
                ProtoBuffer protoBuffer = event != null ? new ProtoBuffer(event) : null;
                if (protoBuffer != null) {
                    z = protoBuffer.readBoolean();
                }
                return z;
            default:
                return ((AccessibilityNodeProviderCompat) this.target).performAction(i, i2, bundle);
        }
    }

    public AccessNodeProvider(NativeTextInput nativeTextInput) {
        this.kind = 0;
        this.target = nativeTextInput;
    }
}

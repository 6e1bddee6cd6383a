package app.view;

import java.util.Collections;
import java.util.List;

public final class DecodedReply {
    public long handle = 0;
    public boolean enabled = false;
    public boolean visible = false;
    public List<String> items = Collections.emptyList();

    /**
     * Fields are read in a fixed order: handle, enabled, visible, items. This must match how the
     * reply was written.
     */
    public DecodedReply(final ProtoBuffer b) {
        handle = b.readSignedLong();
        enabled = b.readBoolean();
        visible = b.readBoolean();
        items = b.readStringList();
    }
}

package app.view;

import java.util.Collections;
import java.util.List;

public final class DecodedReply {
    public long handle = 0;
    public boolean allowMultiple = false;
    public boolean visible = false;
    public List<String> mimeTypes = Collections.emptyList();

    /**
     * Fields are read in a fixed order: handle, allowMultiple, visible, mimeTypes. This must match
     * how the reply was written.
     */
    public DecodedReply(final ProtoBuffer b) {
        handle = b.readSignedLong();
        allowMultiple = b.readBoolean();
        visible = b.readBoolean();
        mimeTypes = b.readStringList();
    }
}

package app.view;

import java.util.List;

/** A share request: the files' paths and their MIME type. Read order: paths, MIME type. */
public final class ResponseRecord {
    public final List<String> paths;
    public final String mimeType;

    public ResponseRecord(ProtoBuffer decoder) {
        this.paths = decoder.readStringList();
        this.mimeType = decoder.readString();
    }
}

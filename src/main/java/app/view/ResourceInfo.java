/*
 * Holds one decoded record of two ids, a title and an animated flag. The field initializers apply
 * only until the constructor overwrites them from the decoder.
 */
package app.view;

public final class ResourceInfo {
    public long stackPageId = 0;
    public long windowId = 0;
    public String title = "";
    public boolean animated = false;

    /**
     * Read order is fixed: stackPageId, windowId, title, animated.
     */
    public ResourceInfo(ProtoBuffer d) {
        stackPageId = d.readSignedLong();
        windowId = d.readSignedLong();
        title = d.readString();
        animated = d.readBoolean();
    }
}

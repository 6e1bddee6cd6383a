/*
 * Holds one node's id, five strings and enabled flag, decoded from a ProtoBuffer in a fixed order:
 * a signed long, five strings, then a boolean.
 */
package app.view;

public final class NodeData {
    public long id;
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public String tooltip = "";
    public String path = "";
    public boolean enabled = false;

    public NodeData(ProtoBuffer protoBuffer) {
        this.id = protoBuffer.readSignedLong();
        this.title = protoBuffer.readString();
        this.subtitle = protoBuffer.readString();
        this.description = protoBuffer.readString();
        this.tooltip = protoBuffer.readString();
        this.path = protoBuffer.readString();
        this.enabled = protoBuffer.readBoolean();
    }
}

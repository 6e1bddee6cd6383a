/*
 * Holds one accessibility node's values in final fields that the constructor sets once and nothing
 * here changes afterwards.
 */
package app.view;

/** One node of a window's accessibility tree as the Go side lists it (event 61); size in dp. */
public final class NodeEntry {
    public final long id;
    public final long type;
    public final String label;
    public final String value;
    public final String tooltip;
    public final double left;
    public final double top;
    public final double width;
    public final double height;
    public final long actions;
    public final long flags;

    /**
     * The arguments follow the field order: id, type, the three strings, the rectangle, then
     * actions and flags. Callers pass them by position, so swapped longs or doubles would not fail
     * to compile.
     */
    public NodeEntry(long id, long type, String label, String value, String tooltip, double left, double top,
                     double width, double height, long actions, long flags) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.tooltip = tooltip;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.actions = actions;
        this.flags = flags;
    }
}

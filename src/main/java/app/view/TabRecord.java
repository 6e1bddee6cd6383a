package app.view;

/** A page's in-page history (Host op 24): count is its depth, and above 1 the page can go back. */
public final class TabRecord {
    public final int count;

    public TabRecord(int count) {
        this.count = count;
    }
}

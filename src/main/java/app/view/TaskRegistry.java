package app.view;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Task bookkeeping keyed by task id. runTask reads and updates these collections while
 * synchronized on this instance.
 */
public final class TaskRegistry {
    public final HashMap pending = new HashMap();
    public final HashSet cancelled = new HashSet();
    public final HashSet finished = new HashSet();
}

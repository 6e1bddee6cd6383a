/*
 * Stores the Job for each task id plus two sets of ids. NativeHandles.runTask reads and changes
 * all three only while holding the lock on this object.
 */
package app.view;

import kotlinx.coroutines.Job;

import java.util.HashMap;
import java.util.HashSet;

public final class TaskRegistry {
    public final HashMap<Long, Job> pending = new HashMap<>();
    public final HashSet<Long> cancelled = new HashSet<>();
    public final HashSet<Long> finished = new HashSet<>();
}

package app.view;

import java.util.Comparator;

public final class StateComparator implements Comparator {
    public final Profile states;

    public StateComparator(Profile profile) {
        this.states = profile;
    }

    /**
     * Ranks each value: defaultButton is 0, cancelButton is 2, anything else is 1, so
     * defaultButton sorts first and cancelButton last. If both fields are equal, defaultButton
     * wins.
     */
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        long j = 1;
        int intValue = ((Number) obj).intValue();
        Profile profile = this.states;
        long j2 = profile.cancelButton;
        long j3 = profile.defaultButton;
        Integer valueOf = Integer.valueOf(intValue == j3 ? 0 : intValue == j2 ? 2 : 1);
        int intValue2 = ((Number) obj2).intValue();
        if (intValue2 != j3) {
            if (intValue2 == j2) {
                j = 2;
            } else {
                j = 1;
            }
        } else {
            j = 0;
        }
        Integer valueOf2 = Integer.valueOf((int) j);
        if (valueOf == valueOf2) {
            return 0;
        }
        return valueOf.compareTo(valueOf2);
    }
}

package app.view;

import java.util.Comparator;

public final class StateComparator implements Comparator {
    public final Profile profile;

    public StateComparator(Profile profile) {
        this.profile = profile;
    }

    /**
     * Ranks each value: defaultButton is 0, cancelButton is 2, anything else is 1, so
     * defaultButton sorts first and cancelButton last. If both fields are equal, defaultButton
     * wins.
     */
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        long rank;
        int firstIndex = ((Number) first).intValue();
        Profile profile = this.profile;
        long cancelIndex = profile.cancelButton;
        long defaultIndex = profile.defaultButton;
        Integer firstRank = Integer.valueOf(firstIndex == defaultIndex ? 0 : firstIndex == cancelIndex ? 2 : 1);
        int secondIndex = ((Number) second).intValue();
        if (secondIndex != defaultIndex) {
            if (secondIndex == cancelIndex) {
                rank = 2;
            } else {
                rank = 1;
            }
        } else {
            rank = 0;
        }
        Integer secondRank = Integer.valueOf((int) rank);
        if (firstRank == secondRank) {
            return 0;
        }
        return firstRank.compareTo(secondRank);
    }
}

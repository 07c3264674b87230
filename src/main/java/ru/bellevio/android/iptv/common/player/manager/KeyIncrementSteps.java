package ru.bellevio.android.iptv.common.player.manager;

/**
 * The seek bar's key step, which grows as a key keeps seeking: pairs of (step, count) give a step
 * for the presses before the count; the last step stays. {10000, 20, 30000, 50, 60000} seeks
 * 10 s for 20 presses, then 30 s until the 50th, then 60 s.
 */
public class KeyIncrementSteps {

    /**
     * The array needs an odd length of at least 1: steps at even indexes, counts at odd ones, and
     * a step last.
     */
    private final int[] steps;
    private int presses;

    public KeyIncrementSteps(int[] steps) {
        this.steps = steps;
    }

    /**
     * Starts over; returns the first step.
     */
    public int reset() {
        presses = 0;
        return steps[0];
    }

    /**
     * The step for the next press, after one at the given position.
     */
    public int getIncrement(int position) {
        // With {10000, 20, 30000, 50, 60000}, presses 1 to 19 give 10000 (reset gave the first),
        // 20 to 49 give 30000, and 50 on give 60000.
        presses++;
        for (int i = 0; i + 1 < steps.length; i += 2) {
            if (presses < steps[i + 1])
                return steps[i];
        }
        // A one-entry array always gives that step.
        return steps[steps.length - 1];
    }
}

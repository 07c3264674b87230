package ru.bellevio.android.iptv.common.parent;

/**
 * An activity with the global parental-control switch; a PIN dialog restored after recreation
 * finds the switch through it.
 */
public interface ParentalControlOwner {

    /**
     * The manager of the global switch, found again after the activity is recreated.
     */
    ParentalControlGlobalToggleManager getParentalControlManager();
}

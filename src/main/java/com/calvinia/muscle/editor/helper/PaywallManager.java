/*
 * One shared instance keeps two values between calls from different screens: the int enter type,
 * which is -1 when no Pro screen is open, and the name of the last tapped item. Both live only in
 * memory, so they are lost when the process ends.
 */
package com.calvinia.muscle.editor.helper;

/**
 * What led to the Pro screen: the enter type the screen was opened with (set by BillingActivity,
 * cleared when it closes) and the name of the Pro item that was tapped, used in the unlock events.
 * It unlocks nothing; purchases are checked by BillingManager.
 */
public class PaywallManager {
    private static final PaywallManager instance = new PaywallManager();

    /**
     * -1 means no Pro screen is open, and reset puts it back to that.
     */
    private int enterType = -1;
    private String source;

    public static PaywallManager getInstance() {
        return instance;
    }

    public void setEnterType(int enterType) {
        this.enterType = enterType;
    }

    public int getEnterType() {
        return enterType;
    }

    /** Clears the enter type; the item name stays until the next Pro item is tapped. */
    public void reset() {
        enterType = -1;
    }

    /** Records the Pro item that opened the paywall. */
    public void openPaywall(String itemName) {
        source = itemName;
    }

    /**
     * Shows nothing by itself; it only records the item name through openPaywall.
     */
    public void showPaywall(String itemName) {
        openPaywall(itemName);
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the same field as getSource.
     */
    public String getPackName() {
        return source;
    }
}

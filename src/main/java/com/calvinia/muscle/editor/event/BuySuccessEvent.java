/*
 * Immutable purchase-result event. Its key is looked up once, at construction, as the billing
 * period name for the sku, and getKey turns a null name into an empty string.
 */
package com.calvinia.muscle.editor.event;

import com.calvinia.muscle.editor.config.BillingManager;

public class BuySuccessEvent {
    private final boolean success;
    private final String sku;
    private final String key;

    public BuySuccessEvent(boolean success, String sku) {
        this.success = success;
        this.sku = sku;
        this.key = BillingManager.getInstance().getPeriodName(sku);
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getSku() {
        return this.sku;
    }

    public boolean isSuccess() {
        return this.success;
    }
}

package com.calvinia.muscle.editor.event;

/**
 * Posted on the EventBus when the user's VIP state may have changed; subscribers re-read it
 * from BillingManager.
 */
public class VipChangeEvent {
}

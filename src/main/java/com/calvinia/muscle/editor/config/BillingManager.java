/*
 * Wraps the billing helper to run purchases and track one VIP flag. Purchase and subscribe calls
 * store the caller's listener in a single pending slot, and the billing callback reports the
 * result to that listener and clears it. Purchase results, a purchase query made on service
 * connection, and success callbacks all pass product ids to updateVipStatus, which resets the flag
 * and posts a VipChangeEvent. init must run before purchases so the callback is registered first.
 */
package com.calvinia.muscle.editor.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import sdk.common.billing.BillingHelper;
import sdk.common.billing.PurchaseRecord;

import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BillingManager {
    /**
     * Lazily created by getInstance with double-checked locking.
     */
    private static BillingManager instance;

    /**
     * Held softly, so a product listener that has been collected simply gets no result.
     */
    private SoftReference<SkuDetailsResponseListener> productsRef;
    /**
     * Only one purchase can be pending; a second call before the first finishes replaces the
     * listener, and the first one is never told.
     */
    private PurchaseListener pendingListener;
    /**
     * Kept in memory only; it is rebuilt from the purchase query each time the billing service
     * connects.
     */
    private boolean vip = false;

    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    public boolean isVip() {
        return vip;
    }

    public void init(Context context) {
        // The callback is set before init so events raised while connecting are not lost.
        BillingHelper.getInstance().setCallback(billingCallback);
        BillingHelper.getInstance().init(context, "YOUR_BASE64_LICENSE_KEY");
    }

    private final BillingHelper.BillingCallback billingCallback = new BillingHelper.BillingCallback() {
        @Override
        public void onPurchaseSuccess(PurchaseRecord purchases, String productPrice) {
            // The flag and the VipChangeEvent come first, so the pending listener and
            // BuySuccessEvent receivers see the updated status.
            if (purchases != null) {
                updateVipStatus(purchases.getProductId());
            }
            if (pendingListener != null) {
                pendingListener.onResult(true, "");
                pendingListener = null;
            }
            if (purchases != null) {
                EventBus.getDefault().post(new BuySuccessEvent(true, purchases.getProductId()));
            }
        }

        @Override
        public void onServiceConnected() {
            // Each connection re-queries owned purchases, which restores the VIP flag after a
            // restart.
            BillingHelper.getInstance().queryPurchases();
        }

        @Override
        public void onPurchaseResult(String productId, String error, boolean success) {
            // Without a pending listener the result is dropped and the VIP flag is left unchanged.
            if (pendingListener != null) {
                String errorMsg = "";
                if (success) {
                    updateVipStatus(productId);
                } else {
                    errorMsg = "Purchase Fail";
                }
                pendingListener.onResult(success, errorMsg);
                pendingListener = null;
            }
        }

        @Override
        public void onQueryPurchases(Map<String, PurchaseRecord> m) {
            if (m != null && !m.isEmpty()) {
                // Each record overwrites the flag, so the last record in the map's iteration order
                // decides it.
                for (PurchaseRecord p : m.values()) {
                    updateVipStatus(p.getProductId());
                }
            }
        }

        @Override
        public void onPurchaseCancelled() {
            if (pendingListener != null) {
                pendingListener.onCancelled();
                pendingListener = null;
            }
        }

        @Override
        public void onConnectionFailed() {
        }
    };

    public void subscribe(Activity activity, String productId, PurchaseListener listener) {
        // Failures are reported through the listener right away and no purchase is launched; the
        // pending slot is left untouched.
        if (!BillingHelper.getInstance().isServiceAvailable()) {
            if (listener != null) {
                listener.onResult(false, activity.getString(R.string.google_service_not_available));
            }
            return;
        }

        if (!BillingHelper.getInstance().isSubscriptionSupported()) {
            if (listener != null) {
                listener.onResult(false, "Subscription not supported, please update Google Play");
            }
            return;
        }

        pendingListener = listener;
        BillingHelper.getInstance().launchPurchase(activity, productId, "subs");
    }

    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        // Ids in the permanent list are bought as one-time items; every other id goes through the
        // subscription path.
        boolean isPermanent = getPermanentIds().contains(productId);
        if (isPermanent) {
            purchaseInApp(activity, productId, listener);
        } else {
            subscribe(activity, productId, listener);
        }
    }

    // note: 商品
    public void purchaseInApp(Activity activity, String productId, PurchaseListener listener) {
        if (!BillingHelper.getInstance().isServiceAvailable()) {
            if (listener != null) {
                listener.onResult(false, "Google service is not available");
            }
            return;
        }
        pendingListener = listener;
        BillingHelper.getInstance().launchPurchase(activity, productId, "inapp");
    }

    public void queryProducts(String skuType, List<String> list, SkuDetailsResponseListener listener) {
        productsRef = new SoftReference<>(listener);
        BillingHelper.getInstance().querySkuDetails(skuType, list, (result, list1) -> {
            if (productsRef != null && productsRef.get() != null) {
                productsRef.get().onSkuDetailsResponse(result, list1);
            }
        });
    }

    public interface PurchaseListener {
        void onResult(boolean success, String msg);
        void onCancelled();
    }

    // note: vip 订阅商品
    public List<String> getSubscriptionIds() {
        List<String> productIds = new ArrayList<>();
        productIds.add("com.calvinia.muscle.editor.monthly");
        productIds.add("com.calvinia.muscle.editor.yearly");
        return productIds;
    }

    public String getPeriodName(String productId) {
        if ("com.calvinia.muscle.editor.monthly".equals(productId)) {
            return "weekly";
        } else if ("com.calvinia.muscle.editor.monthly".equals(productId)) {
            return "monthly";
        } else if ("com.calvinia.muscle.editor.yearly".equals(productId)) {
            return "year";
        } else if ("com.calvinia.muscle.editor.permanent".equals(productId)) {
            return "permanent";
        } else {
            return "";
        }
    }

    public List<String> getPermanentIds() {
        List<String> productIds = new ArrayList<>();
        productIds.add("com.calvinia.muscle.editor.permanent");
        return productIds;
    }

    private void updateVipStatus(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        // The flag is overwritten, not OR-ed, so an id outside the three listed products turns VIP
        // off.
        vip = productId.equals("com.calvinia.muscle.editor.monthly")
                || productId.equals("com.calvinia.muscle.editor.yearly")
                || productId.equals("com.calvinia.muscle.editor.permanent");

        EventBus.getDefault().post(new VipChangeEvent());
    }
}

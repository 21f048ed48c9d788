// Stand-in for the billing SDK's helper around Google Play Billing. There is no store to pay
// here: it connects to an empty local purchase list, offers no products, and every purchase
// attempt ends unpaid (onPurchaseResult with success false). Answers arrive on the main thread.
package sdk.common.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    private static final BillingHelper instance = new BillingHelper();

    /** Purchases the store reports as owned; only a test's recordPurchaseForTest adds to it. */
    private static final Map<String, PurchaseRecord> owned = new LinkedHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BillingCallback callback;
    private boolean connected;

    public static BillingHelper getInstance() {
        return instance;
    }

    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    public void init(Context context, String licenseKey) {
        connected = true;
        main.post(() -> {
            if (callback != null) callback.onServiceConnected();
        });
    }

    public boolean isServiceAvailable() {
        return connected;
    }

    public boolean isSubscriptionSupported() {
        return connected;
    }

    public void queryPurchases() {
        Map<String, PurchaseRecord> copy;
        synchronized (owned) {
            copy = new LinkedHashMap<>(owned);
        }
        main.post(() -> {
            if (callback != null) callback.onQueryPurchases(copy);
        });
    }

    /** Nothing can be paid here, so the attempt is answered as failed and nothing is owned. */
    public void launchPurchase(Activity activity, String productId, String skuType) {
        main.post(() -> {
            if (callback != null) callback.onPurchaseResult(productId, "Billing is not available", false);
        });
    }

    /** The store offers no products: an OK answer with an empty list. */
    public void querySkuDetails(String skuType, List<String> skuIds, SkuDetailsResponseListener listener) {
        BillingResult result = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build();
        main.post(() -> listener.onSkuDetailsResponse(result, new ArrayList<>()));
    }

    /**
     * Test hook only, never called by the app: marks a product as owned, as if bought on the
     * account outside this app. Like the store's purchase-update callback, a connected helper
     * reports it at once as a purchase success; the next queryPurchases lists it as well.
     */
    public static void recordPurchaseForTest(String productId) {
        PurchaseRecord record = new PurchaseRecord(productId);
        synchronized (owned) {
            owned.put(productId, record);
        }
        instance.main.post(() -> {
            if (instance.connected && instance.callback != null) instance.callback.onPurchaseSuccess(record, "");
        });
    }

    public interface BillingCallback {
        void onPurchaseSuccess(PurchaseRecord purchases, String productPrice);

        void onServiceConnected();

        void onPurchaseResult(String productId, String error, boolean success);

        void onQueryPurchases(Map<String, PurchaseRecord> purchases);

        void onPurchaseCancelled();

        void onConnectionFailed();
    }
}

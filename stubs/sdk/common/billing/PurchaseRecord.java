// Stand-in for the billing SDK's record of one owned purchase.
package sdk.common.billing;

public class PurchaseRecord {
    private final String productId;
    private final long purchaseTime;

    public PurchaseRecord(String productId, long purchaseTime) {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}

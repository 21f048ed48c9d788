// Stand-in for the billing SDK's record of one owned purchase.
package sdk.common.billing;

public class PurchaseRecord {
    private final String productId;

    public PurchaseRecord(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}

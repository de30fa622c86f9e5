/*
 * Holds one purchase's details and the server's verification results. OrderVerifier fills and
 * changes the package-private fields and passes the object to its listener.
 */
package billing.verify;

import java.io.Serializable;

/**
 * verifyState starts at -1 and expandInfo at an empty string, and OrderVerifier relies on -1
 * meaning no result has been stored yet.
 */
public class PurchaseOrder implements Serializable {

    //订单号
    String orderId;
    //purchase的类型
    int purchaseType;
    //包名
    String packageName;
    //交易时间
    long purchaseTime;
    //交易凭证
    String purchaseToken;
    //商品id
    String productId;
    //商品类型
    String productType;
    //发起验证时传入的purchaseCode
    int billingResponse;
    //服务器返回的验证code
    int responseCode;
    //商品的消耗状态（消耗品）
    int consumptionState;
    //更新时间
    long updateTime;
    //本地时间
    String localTime;
    String price;
    long priceAmountMicros;
    String priceCurrencyCode;

    //验证状态
    int verifyState = -1;
    //扩展字段
    String expandInfo = "";
    //以下字段为订阅类型需要
    long startTimeMillis;
    /**
     * This field and the two after it are filled from replies only for orders that are not in-app.
     */
    long expiryTimeMillis2;
    long serverTimeMillis;
    boolean autoRenewing;

    public long getExpiryTimeMillis(){
        return expiryTimeMillis2;
    }

    public String getProductId() {
        return productId;
    }

    //判断是否过期
    public boolean isExpired()
    {
        return serverTimeMillis < expiryTimeMillis2;
    }
}

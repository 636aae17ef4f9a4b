/*
 * Holds one purchase: the constructor parses the purchase JSON once and copies its fields, and the
 * getters return those copies; the signature is stored as given and is not checked here.
 */
package com.prirara.whale.slot.util;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase, read from the purchase data JSON that Google Play answers.
public class Purchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // Only malformed JSON throws here. Absent keys do not throw: optString gives an empty
        // string and optLong and optInt give 0, so {"productId":"coins_100"} yields sku coins_100,
        // an empty token and purchase time 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getSignature() { return mSignature; }
}

/*
 * Integer codes placed in the type field of messages sent to Unity.
 */
package com.prirara.whale.slot;

//切记，每个回调都要带0 代表回调无效
class NativeCallType {
    public static final int somalogin = 1;
    public static final int PurchaseGoods = 2;
}

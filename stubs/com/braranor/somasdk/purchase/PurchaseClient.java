// Stand-in for the Soma SDK's purchase client: the order a purchase is asked for.
package com.braranor.somasdk.purchase;

public class PurchaseClient {

    public static class Request {
        final String app_order_id;
        final String product_id;
        final String product_name;
        final String description;
        final String unit_img;
        final String unit_price;
        final String quantity;
        final String money_amount;
        final String merchant_name;
        final String sign;

        public Request(String app_order_id, String product_id, String product_name, String description, String unit_img,
                       String unit_price, String quantity, String money_amount, String merchant_name, String sign) {
            this.app_order_id = app_order_id;
            this.product_id = product_id;
            this.product_name = product_name;
            this.description = description;
            this.unit_img = unit_img;
            this.unit_price = unit_price;
            this.quantity = quantity;
            this.money_amount = money_amount;
            this.merchant_name = merchant_name;
            this.sign = sign;
        }
    }
}

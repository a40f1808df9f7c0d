/*
 * Payment order handed to the channel: DrataLix.pay fills the order id, the amount in fen and the
 * item name. Being Serializable lets it travel as PayActivity's payment_info extra.
 */
package com.rallator.sdk.bean;

import java.io.Serializable;

/**
 * 支付信息：订单号，金额（分），物品名称
 */
public class PaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderId;
    private int amount;
    private String itemName;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        // Used in logs; shows all three fields, with null printed for any field never set.
        return "PaymentInfo{orderId=" + orderId + ", amount=" + amount + ", itemName=" + itemName + "}";
    }
}

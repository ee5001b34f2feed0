package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One row of the shop's order list; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    /**
     * A reply without "order_id" leaves 0.
     */
    @JsonProperty("order_id")
    private int orderId;

    /**
     * Null when the shop sends no name.
     */
    @JsonProperty("customer_name")
    private String customerName;

    /**
     * "yyyy-MM-dd HH:mm:ss", as the shop sends it.
     */
    @JsonProperty("date_created")
    private String dateCreated;

    /**
     * WooCommerce status: pending, processing, on-hold, completed, cancelled, refunded, failed or
     * draft.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Kept as text, exactly as the shop formats it. Nothing here computes with it.
     */
    @JsonProperty("total")
    private String total;

    public int getOrderId() {
        return orderId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getStatus() {
        return status;
    }

    public String getTotal() {
        return total;
    }
}

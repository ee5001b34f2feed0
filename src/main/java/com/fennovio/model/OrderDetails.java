/*
 * Holds one order as Jackson reads it from the "order" object of the shop's reply to
 * ApiClient.fetchOrderDetails. Only status, printed and sent have setters, so those three can be
 * changed on the held copy after it is read while the rest stays as the shop sent it.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One order with its products. printed and sent hold the time they were done, and are empty, "0"
 * or "0000-00-00 00:00:00" while not done.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDetails {

    /**
     * Stays 0 when the reply has no "order_id" key, as an int cannot be null.
     */
    @JsonProperty("order_id")
    private int orderId;

    @JsonProperty("customer_name")
    private String customerName;

    @JsonProperty("status")
    private String status;

    @JsonProperty("printed")
    private String printed;

    @JsonProperty("sent")
    private String sent;

    @JsonProperty("products")
    private List<DetailedProduct> products;

    public int getOrderId() {
        return orderId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Only changes this copy; nothing here sends the new status to the shop.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrinted() {
        return printed;
    }

    public void setPrinted(String printed) {
        this.printed = printed;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    /**
     * The held list itself, or null when the reply has no "products" key, which is why
     * OrderDetailPanel checks for null before listing them.
     */
    public List<DetailedProduct> getProducts() {
        return products;
    }
}

/*
 * Holds one detailed product entry read from JSON by Jackson, with each snake_case JSON name bound
 * to a field through @JsonProperty. Only total_price and meters_total are doubles, and the ids and
 * image count are ints. Meter price, subtotal, both discounts, roll width, margin and colour
 * profile are kept as text exactly as received. A nested list of ProjectImage objects carries the
 * images. The accessors only read and replace fields and do no checking or conversion.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Extra JSON properties are skipped instead of failing deserialization, so the payload may carry
 * more fields than are mapped here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailedProduct {

    @JsonProperty("item_id")
    private int itemId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("product_image")
    private String productImage;

    /**
     * A JSON property missing from the payload leaves primitive fields at their default, 0 or 0.0,
     * which cannot be told apart from a real zero.
     */
    @JsonProperty("total_price")
    private double totalPrice;

    /**
     * Stored as a String, unlike total_price, so any arithmetic on it needs parsing first.
     */
    @JsonProperty("meter_price")
    private String meterPrice;

    @JsonProperty("meters_total")
    private double metersTotal;

    @JsonProperty("subtotal")
    private String subtotal;

    @JsonProperty("base_discount")
    private String baseDiscount;

    @JsonProperty("customer_discount")
    private String customerDiscount;

    /**
     * Width is text here and is not parsed into a number.
     */
    @JsonProperty("roll_width")
    private String rollWidth;

    @JsonProperty("margin")
    private String margin;

    @JsonProperty("color_profile")
    private String colorProfile;

    /**
     * Same JSON name as Product's project_id, but typed int here and String there.
     */
    @JsonProperty("project_id")
    private int projectId;

    /**
     * Read independently of the images list; nothing here keeps it equal to images.size().
     */
    @JsonProperty("image_count")
    private int imageCount;

    /**
     * Remains null when the JSON has no "images" property.
     */
    @JsonProperty("images")
    private List<ProjectImage> images;

    /* Getters and setters */

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getMeterPrice() {
        return meterPrice;
    }

    public void setMeterPrice(String meterPrice) {
        this.meterPrice = meterPrice;
    }

    public double getMetersTotal() {
        return metersTotal;
    }

    public void setMetersTotal(double metersTotal) {
        this.metersTotal = metersTotal;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getBaseDiscount() {
        return baseDiscount;
    }

    public void setBaseDiscount(String baseDiscount) {
        this.baseDiscount = baseDiscount;
    }

    public String getCustomerDiscount() {
        return customerDiscount;
    }

    public void setCustomerDiscount(String customerDiscount) {
        this.customerDiscount = customerDiscount;
    }

    public String getRollWidth() {
        return rollWidth;
    }

    public void setRollWidth(String rollWidth) {
        this.rollWidth = rollWidth;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public String getColorProfile() {
        return colorProfile;
    }

    public void setColorProfile(String colorProfile) {
        this.colorProfile = colorProfile;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it affect this object.
     */
    public List<ProjectImage> getImages() {
        return images;
    }

    public void setImages(List<ProjectImage> images) {
        this.images = images;
    }
}

/*
 * Holds a summary product entry read from JSON by Jackson, with unknown properties ignored. Prices
 * and meters are doubles, while the width and project id are Strings. The same project_id JSON
 * name is an int in DetailedProduct.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
    @JsonProperty ("name")
    private String name;

    @JsonProperty ("total_price")
    private double totalPrice;

    /**
     * Per-meter price is numeric here, whereas DetailedProduct keeps its meter_price as text.
     */
    @JsonProperty ("price_per_meter")
    private double pricePerMeter;

    @JsonProperty ("total_meters")
    private double totalMeters;

    @JsonProperty ("width")
    private String width;

    /**
     * Kept as a String even when the JSON value is numeric.
     */
    @JsonProperty("project_id")
    private String projectID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getPricePerMeter() {
        return pricePerMeter;
    }

    public void setPricePerMeter(double pricePerMeter) {
        this.pricePerMeter = pricePerMeter;
    }

    public double getTotalMeters() {
        return totalMeters;
    }

    public void setTotalMeters(double totalMeters) {
        this.totalMeters = totalMeters;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }
}

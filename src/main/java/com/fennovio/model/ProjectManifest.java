/*
 * Jackson binding for a project's product.json: a top-level object with an "info" block and an
 * "images" array, read into the nested Info and ProjectImageInfo classes. Both nested classes also
 * ignore unknown keys, so extra fields at any level do not fail the read. Keys missing from the
 * file leave numbers at 0 and texts and lists at null; nothing here checks or fills them.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The product.json of a downloaded project: the order's print info and the images to place on
 * the roll. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectManifest {

    /**
     * Null when the file has no "info" key, so callers must check it before reading any print
     * info.
     */
    @JsonProperty("info")
    private Info info;

    /**
     * Null, not empty, when the file has no "images" key.
     */
    @JsonProperty("images")
    private List<ProjectImageInfo> images;

    public Info getInfo() {
        return info;
    }

    public List<ProjectImageInfo> getImages() {
        return images;
    }

    /**
     * Prices, discounts and meters are kept as the shop wrote them, number or text; the roll
     * width and margin are millimetres.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Info {

        @JsonProperty("customer_name")
        private String customerName;

        @JsonProperty("product_name")
        private String productName;

        /**
         * A double, unlike the prices, so a fractional width such as 609.6 is kept exactly as
         * written.
         */
        @JsonProperty("roll_width")
        private double rollWidth;

        @JsonProperty("total_price")
        private String totalPrice;

        @JsonProperty("discount")
        private String discount;

        @JsonProperty("user_based_discount")
        private String userBasedDiscount;

        @JsonProperty("subtotal")
        private String subtotal;

        /**
         * Read as a number like rollWidth; a missing key gives a margin of 0 mm.
         */
        @JsonProperty("margin")
        private double margin;

        /**
         * Text rather than a number, so any rounding the shop applied is kept and no arithmetic is
         * done on it here.
         */
        @JsonProperty("total_meters")
        private String totalMeters;

        @JsonProperty("meter_price")
        private String meterPrice;

        /**
         * Taken from the file as it stands; nothing here checks it against the images list or
         * their counts.
         */
        @JsonProperty("total_image_count")
        private int totalImageCount;

        public String getCustomerName() {
            return customerName;
        }

        public String getProductName() {
            return productName;
        }

        public double getRollWidth() {
            return rollWidth;
        }

        public String getTotalPrice() {
            return totalPrice;
        }

        public String getDiscount() {
            return discount;
        }

        public String getUserBasedDiscount() {
            return userBasedDiscount;
        }

        public String getSubtotal() {
            return subtotal;
        }

        public double getMargin() {
            return margin;
        }

        public String getTotalMeters() {
            return totalMeters;
        }

        public String getMeterPrice() {
            return meterPrice;
        }

        public int getTotalImageCount() {
            return totalImageCount;
        }
    }

    /**
     * One image file of the archive, printed count times at mm_width × mm_height.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProjectImageInfo {

        @JsonProperty("filename")
        private String filename;

        @JsonProperty("extension")
        private String extension;

        /**
         * Number of copies of this file to place on the roll; 0 when the key is missing.
         */
        @JsonProperty("count")
        private int count;

        /**
         * Stored with the millimetre size; no conversion between them is done in this class.
         */
        @JsonProperty("dpi")
        private int dpi;

        /**
         * Width and height are read separately, so a missing mm_height leaves 0 even when mm_width
         * is set.
         */
        @JsonProperty("mm_width")
        private double mmWidth;

        @JsonProperty("mm_height")
        private double mmHeight;

        public String getFilename() {
            return filename;
        }

        public String getExtension() {
            return extension;
        }

        public int getCount() {
            return count;
        }

        public int getDpi() {
            return dpi;
        }

        public double getMmWidth() {
            return mmWidth;
        }

        public double getMmHeight() {
            return mmHeight;
        }
    }
}

package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One image of a product's project: its name, the URL of its thumbnail and how many times it is
 * printed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectImage {

    @JsonProperty("name")
    private String name;

    @JsonProperty("thumbnail")
    private String thumbnail;

    /**
     * 0 when the key is missing. That is not a default of one.
     */
    @JsonProperty("repeat_count")
    private int repeatCount;

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getRepeatCount() {
        return repeatCount;
    }
}

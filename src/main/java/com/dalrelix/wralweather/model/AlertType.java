/*
 * Holds one configurable alert type, mapped field by field to JSON through Gson. The bridge module
 * builds these from JavaScript maps and stores each as a JSON string in a preference set. Set
 * entries are matched by that exact text.
 */
package com.dalrelix.wralweather.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is a boxed type, so a value that was never set stays null. Gson leaves null fields
 * out of its output by default, so a missing value and false or zero produce different JSON.
 */
public class AlertType {

    @SerializedName("caption")
    @Expose
    private String caption;
    /**
     * Left null when the JavaScript map has no lightningAlerts key; precipitationAlerts and minDbz
     * behave the same way.
     */
    @SerializedName("lightningAlerts")
    @Expose
    private Boolean lightningAlerts;
    /**
     * Always filled by the bridge module, which reads maxRange without checking for the key.
     */
    @SerializedName("maxRange")
    @Expose
    private Integer maxRange;
    @SerializedName("minDbz")
    @Expose
    private Integer minDbz;
    @SerializedName("enabledByDefault")
    @Expose
    private Boolean enabledByDefault;
    @SerializedName("precipitationAlerts")
    @Expose
    private Boolean precipitationAlerts;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Boolean getLightningAlerts() {
        return lightningAlerts;
    }

    public void setLightningAlerts(Boolean lightningAlerts) {
        this.lightningAlerts = lightningAlerts;
    }

    public Integer getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(Integer maxRange) {
        this.maxRange = maxRange;
    }

    public Boolean getEnabledByDefault() {
        return enabledByDefault;
    }

    public void setEnabledByDefault(Boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public Boolean getPrecipitationAlerts() {
        return precipitationAlerts;
    }

    public void setPrecipitationAlerts(Boolean precipitationAlerts) {
        this.precipitationAlerts = precipitationAlerts;
    }

    public Integer getMinDbz() {
        return minDbz;
    }

    public void setMinDbz(Integer minDbz) {
        this.minDbz = minDbz;
    }
}

/*
 * Carries one city between JSON and Java through Gson, with each field's SerializedName giving its
 * JSON key, so callers' JSON must use these snake_case keys exactly. Coordinates stay strings, so
 * any caller that does arithmetic with them must parse them first. The accessors are uneven:
 * id_state, state and similarity can be set but not read here, and favourite can be read but not
 * set.
 */
package com.dalrelix.wralweather.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one city, as JavaScript hands it in. Cities are stored as JSON strings, the
 * default city alone and the alert cities in a set.
 */
public class City {

    @SerializedName("id_city")
    @Expose
    private String id_city;
    @SerializedName("id_state")
    @Expose
    private String id_state;
    @SerializedName("state_abbr")
    @Expose
    private String state_abbr;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    /**
     * Boxed, like favourite, so a JSON object without this key leaves it null rather than zero.
     */
    @SerializedName("similarity")
    @Expose
    private Integer similarity;
    @SerializedName("favourite")
    @Expose
    private Boolean favourite;

    public String getId_city() {
        return id_city;
    }

    public void setId_city(String id_city) {
        this.id_city = id_city;
    }

    public void setId_state(String id_state) {
        this.id_state = id_state;
    }

    public String getState_abbr() {
        return state_abbr;
    }

    public void setState_abbr(String state_abbr) {
        this.state_abbr = state_abbr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSimilarity(Integer similarity) {
        this.similarity = similarity;
    }

    /**
     * Null when the JSON had no favourite key, and unboxing it straight to boolean would then
     * throw.
     */
    public Boolean getFavourite() {
        return favourite;
    }
}

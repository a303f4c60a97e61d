/*
 * Holds one geocoding result as separate address fields, together with the key tables used to fill
 * them. The key arrays tell which entries of a Nominatim answer's address name a street or a town,
 * or belong in a structured search, and checkIfTagExists tests a key against one of these arrays.
 * Every field is a plain string that stays null until set, and no check makes the fields agree
 * with each other.
 */
package com.obrolio.entities;

import java.util.Arrays;

/**
 * One place found by the Nominatim geocoding service, with the JSON keys of its answer. The
 * address parts and the structured search query built from them are kept as plain strings.
 */
public class EnNominatimEntity {
    /**
     * The answer's key for the place's id.
     */
    public static final String PLACE = "place_id";
    /**
     * The answer's key for the whole address as one readable line.
     */
    public static final String DISPLAY_ADDRESS = "display_name";
    /**
     * The answer's key for the object that holds the address parts by kind, such as road or city.
     */
    public static final String ADDRESS = "address";
    public static final String COUNTRY = "country";
    public static final String COUNTY = "county";
    public static final String POST_CODE = "postcode";
    public static final String HOUSE_NUMBER = "house_number";

    /**
     * Address keys that name the street, in the order they are looked up.
     */
    public static final String[] STREET_TYPES = {"road", "pedestrian", "footway", "path", "cycleway", "residential"};

    /**
     * Address keys that name the town, from the largest to the smallest kind of place.
     */
    public static final String[] PLACE_TYPES = {"city", "town", "village", "hamlet"};

    /**
     * Address keys that go into the structured search query: the street and place keys plus
     * county, state and country, which the search accepts under the same names.
     */
    public static final String[] ALL_TYPES = {"road", "pedestrian", "footway", "path", "cycleway", "residential",
            "city", "town", "village", "hamlet", "county", "state", "country"};

    /**
     * Kept as the answer gives it, apart from the separate parts below.
     */
    private String displayAddress;
    private String street;
    private String houseNumber;
    private String postCode;
    private String city;
    private String county;
    private String country;
    private String searchUrl;

    /**
     * Exact, case-sensitive match of tag against the given key list.
     */
    public boolean checkIfTagExists(String[] tags, String tag) {
        // Arrays.asList wraps the array without copying it, and contains compares with equals. So
        // "road" is found in STREET_TYPES and "Road" is not, a null tag matches nothing, and
        // "county" counts only for ALL_TYPES.
        return Arrays.asList(tags).contains(tag);
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }
}

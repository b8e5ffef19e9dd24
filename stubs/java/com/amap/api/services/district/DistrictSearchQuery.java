/*
 * Stand-in for the AMap search SDK's DistrictSearchQuery (com.amap.api.services.district), written for this
 * project from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.district;

/**
 * Fields are fixed at construction; the SDK's query also has setters such as setKeywords.
 */
public class DistrictSearchQuery {
    public static final String KEYWORDS_PROVINCE = "province";
    public static final String KEYWORDS_CITY = "city";
    public static final String KEYWORDS_DISTRICT = "district";

    private final String mKeywords;
    private final String mKeywordsLevel;

    /** pageNum is accepted; every match fits on the first page here. */
    public DistrictSearchQuery(String keywords, String keywordsLevel, int pageNum) {
        mKeywords = keywords;
        mKeywordsLevel = keywordsLevel;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public String getKeywordsLevel() {
        return mKeywordsLevel;
    }
}

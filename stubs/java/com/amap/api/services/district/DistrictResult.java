/*
 * Stand-in for the AMap search SDK's DistrictResult (com.amap.api.services.district), written for this project
 * from the app's calls; it is not the SDK's code.
 */
package com.amap.api.services.district;

import com.amap.api.services.core.AMapException;

import java.util.List;

/**
 * Lacks the SDK's getQuery() and getPageCount().
 */
public class DistrictResult {
    private final List<DistrictItem> mDistrict;
    private final AMapException mException;

    public DistrictResult(List<DistrictItem> district, AMapException exception) {
        mDistrict = district;
        mException = exception;
    }

    /** Code 1000 on success; another code (1901) when nothing matched. */
    public AMapException getAMapException() {
        return mException;
    }

    public List<DistrictItem> getDistrict() {
        return mDistrict;
    }
}

/*
 * Stand-in for the AMap search SDK's DistrictSearch (com.amap.api.services.district), written for this project
 * from the app's calls; it is not the SDK's code. Answered from the stand-in's data file (see
 * core.ServiceData): every area with the keyword's name at the query's level, one item each; none
 * gives code 1901 and an empty list. searchDistrictAnsy() searches for the query set before it and
 * posts the result to the listener on the main thread.
 */
package com.amap.api.services.district;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.ServiceData;

import java.util.ArrayList;
import java.util.List;

public class DistrictSearch {
    private static final int CODE_NO_MATCH = 1901;

    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }

    private volatile DistrictSearchQuery mQuery;
    private volatile OnDistrictSearchListener mListener;

    /**
     * The context is unused; the SDK's search needs it.
     */
    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        mQuery = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        mListener = listener;
    }

    public void searchDistrictAnsy() {
        final DistrictSearchQuery query = mQuery;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnDistrictSearchListener listener = mListener;
                if (listener != null) {
                    // Searches on the main thread, first data-file read included; the SDK searches
                    // off it.
                    listener.onDistrictSearched(search(query));
                }
            }
        });
    }

    private static DistrictResult search(DistrictSearchQuery query) {
        List<DistrictItem> items = new ArrayList<DistrictItem>();
        if (query != null) {
            for (ServiceData.Area area : ServiceData.get().find(query.getKeywords(), query.getKeywordsLevel())) {
                items.add(new DistrictItem(area.center));
            }
        }
        int code = items.isEmpty() ? CODE_NO_MATCH : AMapException.CODE_AMAP_SUCCESS;
        return new DistrictResult(items, new AMapException(code));
    }
}

/*
 * Map screen that marks the start and end points passed as LatLng extras, joins them with a
 * straight line and shows the straight-line distance. The camera centers on the start when there
 * is one, otherwise on the end. MapView depends on the activity's lifecycle, so onCreate,
 * onResume, onPause and onDestroy are all forwarded to it.
 */
package com.talnemex.uupark.user.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.talnemex.uupark.user.APP;
import com.talnemex.uupark.user.R;

/**
 * 路线：起点和终点的标记、连线和直线距离
 */
public class RouteActivity extends AppCompatActivity {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_layout);
        ImageView mBack = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.title);
        TextView mDistance = (TextView) findViewById(R.id.distance);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle.setText("路线");
        mMapView = (MapView) findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        AMap aMap = mMapView.getMap();

        // Either extra may be missing; each point is drawn only when it is present.
        LatLng start = getIntent().getParcelableExtra("start");
        LatLng end = getIntent().getParcelableExtra("end");
        if (start != null) {
            aMap.addMarker(new MarkerOptions().position(start).title("起点")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.local2)));
            // Zoom level 14 around the start point.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
        }
        if (end != null) {
            aMap.addMarker(new MarkerOptions().position(end).title("终点")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.red)));
            // Centers on the end only when there is no start to center on.
            if (start == null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(end, 14));
            }
        }
        if (start != null && end != null) {
            aMap.addPolyline(new PolylineOptions().add(start, end).color(Color.BLUE).width(8));
            float meters = AMapUtils.calculateLineDistance(start, end);
            // Under 1000 m this shows whole meters (850.7 shows 850m); from 1000 m up it shows
            // kilometers to two places (2500 shows 2.50km).
            mDistance.setText(meters < 1000 ? "距离" + (int) meters + "m" : String.format("距离%.2fkm", meters / 1000));
        }
        APP.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}

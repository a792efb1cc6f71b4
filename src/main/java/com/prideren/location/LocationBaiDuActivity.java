package com.prideren.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.prideren.hybridtemplate.R;

/**
 * The map screen. Pick mode (started for a result with CHANGE_LOCATION_EXTRA): it shows the
 * current place, the user moves the map under the pin and confirms, and it answers RESULT_OK with
 * the point under "LOCATION_RESULT"; back answers RESULT_CANCELED. Show mode (ORIGIN_LATITUDE,
 * ORIGIN_LONGITUDE, optional ORIGIN_ADDRESS): it shows that point.
 */
public class LocationBaiDuActivity extends AppCompatActivity {

    private MapView mapView;
    private TextView addressView;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_baidu);
        mapView = findViewById(R.id.map_view);
        addressView = findViewById(R.id.tv_address);
        View confirm = findViewById(R.id.btn_confirm);
        Intent intent = getIntent();
        if (!intent.hasExtra("CHANGE_LOCATION_EXTRA")) {
            confirm.setVisibility(View.GONE);
            mapView.setCenter(new LatLng(intent.getDoubleExtra("ORIGIN_LATITUDE", 0), intent.getDoubleExtra("ORIGIN_LONGITUDE", 0)));
            showAddress(intent.getStringExtra("ORIGIN_ADDRESS"));
            return;
        }
        if (intent.getIntExtra("CHANGE_LOCATION_EXTRA", 0) == 1) {
            View pin = findViewById(R.id.iv_pin);
            pin.post(() -> pin.setTranslationY(mapView.getHeight() / 4f));
        }
        mapView.setOnCenterChangedListener(center -> ContinuityMapBeanBaiDu.getInstance(getApplication())
                .getLocationAddress(center.latitude, center.longitude, result -> showAddress(result == null ? null : result.address)));
        MapBeanBaiDu.getInstance(getApplication()).locationOnce((longitude, latitude, address, province, city, county, street, number) -> {
            mapView.setCenter(new LatLng(latitude, longitude));
            showAddress(address);
        }, 1);
        confirm.setOnClickListener(v -> {
            LocationResult result = new LocationResult();
            result.latitude = mapView.getCenter().latitude;
            result.longitude = mapView.getCenter().longitude;
            result.address = address;
            setResult(RESULT_OK, new Intent().putExtra("LOCATION_RESULT", result));
            finish();
        });
    }

    private void showAddress(String address) {
        this.address = address;
        addressView.setText(TextUtils.isEmpty(address) ? "" : address);
    }
}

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
 * current place under the pin (at the centre, or a quarter of the map lower when it is 1), the
 * user moves the map under the pin and confirms, and it answers RESULT_OK with the point under
 * the pin under "LOCATION_RESULT"; back answers RESULT_CANCELED. Show mode (ORIGIN_LATITUDE,
 * ORIGIN_LONGITUDE, optional ORIGIN_ADDRESS): it shows that point.
 */
public class LocationBaiDuActivity extends AppCompatActivity {

    private MapView mapView;
    private View pin;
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
        pin = findViewById(R.id.iv_pin);
        if (intent.getIntExtra("CHANGE_LOCATION_EXTRA", 0) == 1) {
            pin.post(() -> pin.setTranslationY(mapView.getHeight() / 4f));
        }
        mapView.setOnCenterChangedListener(center -> {
            LatLng point = underPin();
            ContinuityMapBeanBaiDu.getInstance(getApplication())
                    .getLocationAddress(point.latitude, point.longitude, result -> showAddress(result == null ? null : result.address));
        });
        // shown after the layout, once the pin stands where it is shown (the pin's runs go in order)
        MapBeanBaiDu.getInstance(getApplication()).locationOnce((longitude, latitude, address, province, city, county, street, number) -> pin.post(() -> {
            // the centre keeps its distance from the point under the pin
            LatLng center = mapView.getCenter();
            LatLng under = underPin();
            mapView.setCenter(new LatLng(latitude + center.latitude - under.latitude, longitude + center.longitude - under.longitude));
            showAddress(address);
        }), 1);
        confirm.setOnClickListener(v -> {
            LatLng point = underPin();
            LocationResult result = new LocationResult();
            result.latitude = point.latitude;
            result.longitude = point.longitude;
            result.address = address;
            setResult(RESULT_OK, new Intent().putExtra("LOCATION_RESULT", result));
            finish();
        });
    }

    /**
     * The point of the map under the pin: the map's centre, or below it when the pin is moved down.
     */
    private LatLng underPin() {
        return mapView.fromScreenLocation(mapView.getWidth() / 2f, mapView.getHeight() / 2f + pin.getTranslationY());
    }

    private void showAddress(String address) {
        this.address = address;
        addressView.setText(TextUtils.isEmpty(address) ? "" : address);
    }
}

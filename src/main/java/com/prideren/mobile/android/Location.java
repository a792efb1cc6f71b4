/*
 * Bridges a web page to Baidu location features. Most @JavascriptInterface methods first require
 * GPS to be on and the three location permissions to be granted through XXPermissions, then work
 * and answer through their CompletionHandler. locationWithMap stores its handler in the shared
 * handler field and launches LocationBaiDuActivity; onActivityResult passes the returned data to
 * processLocationInfo, which answers that stored handler. The static mapType, set by
 * setLocationType, decides there whether the result goes through the bdConverter built in init, so
 * init must run first. monitorGps registers a settings observer that calls back into the page, and
 * clearDisposables removes it.
 */
package com.prideren.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;
import com.prideren.location.BDCoordinateConverter;
import com.prideren.location.ContinuityMapBeanBaiDu;
import com.prideren.location.LocationBaiDuActivity;
import com.prideren.location.LocationResult;
import com.prideren.location.MapBeanBaiDu;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Location extends JsApiInterface {

    /**
     * Static, so every instance shares it and each init call replaces it; processLocationInfo
     * reads it only when mapType is not TYPE_BAIDU.
     */
    private static BDCoordinateConverter bdConverter;

    //0百度地图 1高德地图
    public static int mapType = 0;
    /**
     * Compared only against mapType; any stored value other than TYPE_BAIDU, not just TYPE_GAODE,
     * takes the conversion path in processLocationInfo.
     */
    public static final int TYPE_BAIDU = 0;
    public static final int TYPE_GAODE = 1;

    //通讯常量
    public static final String CHANGE_LOCATION_EXTRA = "CHANGE_LOCATION_EXTRA";
    /**
     * Used both to register with the proxy before launching the map activity and to route the
     * result in onActivityResult, so the two uses must match.
     */
    public static final int REQUEST_CODE_GET_LOCATION = 10005;

    @Override
    public void init(Application application, String pluginId, String h5Version,
                     String appId, CommonJsListener commonJsListener, String packageName, //
                     int appLogoResId, ShowloadingLifecycleOwner showloadingLifecycleOwner,
                     String enterH5Identifier, ViewGroup nativeLayout, JsApiActivityResultProxy activityResultProxy) {
        // The parent is set up first, then the map SDK is initialised and told to use BD09LL
        // coordinates on every init call.
        super.init(application, pluginId, h5Version, appId, commonJsListener, packageName,
                appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        // 百度地图
        SDKInitializer.initialize(application);
        SDKInitializer.setCoordType(CoordType.BD09LL);
        // A fresh converter is created for each init and is later used by processLocationInfo for
        // non-Baidu map types.
        bdConverter = new BDCoordinateConverter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the map-picking request is handled; results for any other request code are ignored
        // here.
        switch (requestCode) {
            //百度地图获取当前位置信息
            case REQUEST_CODE_GET_LOCATION:
                processLocationInfo(resultCode, data);
                break;
        }
    }

    /**
     * 设置当前选用的地图
     *
     * @JS {Function} setLocationType(dataStr:String, {Function} callback)
     * @parmas dataStr {Int} type 地图类型 0百度地图 1高德地图
     * @callback 为空
     */
    @JavascriptInterface
    public void setLocationType(JSONObject dataJSON, CompletionHandler handler) {
        // optInt falls back to 0 (Baidu) when "type" is missing or not numeric; any other integer,
        // e.g. 5, is stored as-is and treated as non-Baidu. The value is static, so it applies to
        // all instances. Here handler is the parameter, not the field.
        mapType = dataJSON.optInt("type", 0);
        handler.success();
    }

    /**
     * 开启带地图定位功能
     *
     * @JS {Function} locationWithMap(dataJSON:String, {Function} callback)
     * @parmas dataJSON {Object}
     * {
     * "move": 0 //0定位点居中 1定位点居下
     * }
     * @callback addressBeanJSON {Object} 选择的位置信息
     * {
     * "address": "", //地址信息
     * "latitude": "",  //坐标信息
     * "longitude": ""  //坐标信息
     * }
     */
    @JavascriptInterface
    public void locationWithMap(final JSONObject param, final CompletionHandler completionHandler) {
        // The GPS check runs before permissions are requested and answers the call's own handler,
        // leaving the shared handler field untouched.
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }
        // Kept in the field because the answer arrives later in processLocationInfo; a subsequent
        // call that also assigns this field replaces it before the activity returns.
        this.handler = completionHandler;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    // The all flag is not checked, so this proceeds whenever the permission
                    // library calls hasPermission.
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // -1 marks "not parsed": a missing or non-integer "move" leaves -1, and
                        // only 0 or 1 pass the range check below.
                        int move = -1; //0定位点居中 1定位点居下
                        try {
                            move = param.getInt("move");
                        } catch (Throwable e) {
                        }
                        if (move < 0 || move > 1) {
                            completionHandler.failed("error param");
                            return;
                        }
                        //打开百度地图定位页面
                        activityResultProxy.setJsApiInterface(Location.this);
                        activityResultProxy.setJsRequestCode(REQUEST_CODE_GET_LOCATION);
                        Intent intent = new Intent(activityResultProxy.getActivity(), LocationBaiDuActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt(CHANGE_LOCATION_EXTRA, move);
                        intent.putExtras(bundle);
                        activityResultProxy.startActivityForResult(Location.this, intent, REQUEST_CODE_GET_LOCATION);
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 开始不带地图定位功能
     *
     * @JS {Function} locationWithoutMap(dataJSON:String, {Function} callback)
     * @parmas dataJSON {Object}
     * {
     * "locationTimes": 0 //定位次数
     * "needAddressInfo": 0//0不需要返回地址信息，1需要地址信息
     * }
     * @callback locationResultJSON {Object} 定位信息
     * {
     * "address": "", //地址信息
     * "latitude": "",  //坐标信息
     * "longitude": ""  //坐标信息
     * }
     */
    @JavascriptInterface
    public void locationWithoutMap(final JSONObject param, final CompletionHandler completionHandler) {
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }
        this.handler = completionHandler;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // Both start at -1; if reading locationTimes throws, needAddressInfo is
                        // never read and stays -1, so either failure ends in "error param".
                        int needAddressInfo = -1;
                        int times = -1;
                        try {
                            times = param.getInt("locationTimes");
                            needAddressInfo = param.getInt("needAddressInfo");
                        } catch (Throwable e) {
                        }
                        // times must be at least 0 and needAddressInfo 0 or 1; e.g.
                        // {"locationTimes":2} with no needAddressInfo fails because
                        // needAddressInfo remains -1.
                        if (times < 0 || needAddressInfo <= -1 || needAddressInfo > 1) {
                            completionHandler.failed("error param");
                            return;
                        }
                        // Copied into a final local so the anonymous callback can read it.
                        final int needAddressInfoFinal = needAddressInfo;
                        MapBeanBaiDu.getInstance(activityResultProxy.getActivity().getApplication()).locationOnce(
                                new MapBeanBaiDu.LocationOnceCallBack() {
                                    @Override
                                    public void onResult(double longitude, double latitude,
                                                         String address, String provincename, String city,
                                                         String county,
                                                         String street, String streetnumber) {
                                        LocationResult result = new LocationResult();
                                        // The address is filled in only when the page asked for it
                                        // with 1; otherwise it keeps the LocationResult default.
                                        if (needAddressInfoFinal == 1) {
                                            result.address = address;
                                        }
                                        result.latitude = latitude;
                                        result.longitude = longitude;
                                        completionHandler.success(result);
                                    }
                                }, times);
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 显示定位信息
     *
     * @JS {Function} showLocation(dataJSON:String, {Function} callback)
     * @parmas dataJSON {Object}
     * {
     * "lat": "", //纬度
     * "lng": "", //经度
     * "address": "" //地址
     * }
     * @callback
     */
    @JavascriptInterface
    public void showLocation(final JSONObject param, final CompletionHandler completionHandler) {
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }
        this.handler = completionHandler;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // 0 marks "not parsed" for both coordinates.
                        double lat = 0;
                        double lng = 0;
                        try {
                            lat = param.getDouble("lat");
                            lng = param.getDouble("lng");
                        } catch (Throwable e) {
                        }
                        // Fails with numeric code 1 when either coordinate is missing, unparseable
                        // or exactly 0.
                        if (lat == 0 || lng == 0) {
                            completionHandler.failed(1);
                            return;
                        }
                        // The page is answered before the map opens, and startActivity is used
                        // rather than startActivityForResult, so nothing from this screen returns
                        // through onActivityResult.
                        completionHandler.success();
                        // A missing "address" leaves the empty string, which the isEmpty check
                        // below keeps out of the bundle.
                        String address = "";
                        try {
                            address = param.getString("address");
                        } catch (Throwable e) {
                        }
                        Intent intent = new Intent(activityResultProxy.getActivity(), LocationBaiDuActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putDouble("ORIGIN_LATITUDE", lat);
                        bundle.putDouble("ORIGIN_LONGITUDE", lng);
                        if (!TextUtils.isEmpty(address)) {
                            bundle.putString("ORIGIN_ADDRESS", address);
                        }
                        intent.putExtras(bundle);
                        activityResultProxy.getActivity().startActivity(intent);
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 开始持续定位
     *
     * @JS {Function} startContinuityLocation(dataJSON:String, {Function} callback)
     * @parmas dataJSON {Object}
     * {}
     * @callback
     */
    @JavascriptInterface
    public void startContinuityLocation(JSONObject dataJSON, final CompletionHandler completionHandler) {
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // Continuous location runs on the application-wide instance from
                        // getInstance, and success is reported right after it is started.
                        ContinuityMapBeanBaiDu.getInstance(activityResultProxy.getActivity().getApplication())
                                .startContinuityLocation();
                        completionHandler.success();
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 停止持续定位
     *
     * @JS {Function} stopContinuityLocation(dataJSON:String, {Function} callback)
     * @callback
     */
    @JavascriptInterface
    public void stopContinuityLocation(JSONObject dataJSON, final CompletionHandler completionHandler) {
        // Stopping asks for no permissions and works with GPS off too.
        ContinuityMapBeanBaiDu.getInstance(activityResultProxy.getActivity().getApplication())
                .stopLocation(true);
        // No condition is checked, so the page always gets success.
        completionHandler.success();
    }

    /**
     * 获取定位信息
     *
     * @JS {Function} getContinuityLocationInfo(dataJSON:String, {Function} callback)
     * @callback locationResultJSON {Object} 定位信息
     * {
     * "address": "", //地址信息
     * "latitude": "",  //坐标信息
     * "longitude": ""  //坐标信息
     * }
     */
    @JavascriptInterface
    public void getContinuityLocationInfo(JSONObject dataJSON, final CompletionHandler completionHandler) {
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }

        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // A null result means no continuous data is available; the failure message
                        // asks the page to start continuous location first.
                        LocationResult locationResult = ContinuityMapBeanBaiDu
                                .getInstance(activityResultProxy.getActivity().getApplication()).getLocationInfo();
                        if (locationResult != null) {
                            completionHandler.success(locationResult);
                        } else {
                            completionHandler.failed("请先开启持续定位");
                        }
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 获取当前位置信息回调
     *
     * @param resultCode
     * @param data       返回的位置信息
     */
    private void processLocationInfo(int resultCode, Intent data) {
        // For RESULT_OK, a missing extras bundle or missing LOCATION_RESULT parcelable both fail
        // with an empty message.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                handler.failed("");
                return;
            }
            LocationResult resultBean = bundle.getParcelable("LOCATION_RESULT");
            if (resultBean != null) {
                // With mapType 0 the picked result is returned unchanged; with mapType 1 it is
                // passed through corvertToBaidu with the converter from init before answering.
                if (mapType == TYPE_BAIDU) {
                    handler.success(resultBean);
                } else {
                    LocationResult mapBean = resultBean.corvertToBaidu(bdConverter);
                    handler.success(mapBean);
                }
            } else {
                handler.failed("");
            }
        }
        // Only RESULT_OK and RESULT_CANCELED answer the stored handler.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.failed("获取经纬度被取消");
        }
    }

    /**
     * 经纬度转地址
     *
     * @JS {Function} getLocationAddress(@JSONObject dataJSON, @JSONObject callback)
     * @parmas dataJSON {Object}
     * {
     * "latitude": "", //坐标信息
     * "longitude": ""  //坐标信息
     * }
     * @callback locationResultJSON {Object} 定位信息
     */
    @JavascriptInterface
    public void getLocationAddress(final JSONObject param, final CompletionHandler completionHandler) {
        if(!isGpsOpened(activityResultProxy.getActivity())){
            completionHandler.failed("GPS not open");
            return;
        }

        this.handler = completionHandler;
        XXPermissions.with(activityResultProxy.getActivity())
                .permission(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    public void hasPermission(List<String> grantedList, boolean all) {
                        // Missing or unparseable coordinates are answered as an error.
                        double latitude = 0;
                        double longitude = 0;
                        // Unlike the other methods, a parse failure here answers immediately
                        // instead of falling back to a sentinel value.
                        try {
                            latitude = param.getDouble("latitude");
                            longitude = param.getDouble("longitude");
                        } catch (Exception e) {
                            completionHandler.failed("error param");
                            return;
                        }
                        // The lookup runs on the application-wide continuous-location instance.
                        ContinuityMapBeanBaiDu.getInstance(activityResultProxy.getActivity().getApplication())
                                .getLocationAddress(latitude, longitude, new ContinuityMapBeanBaiDu.LocationListener() {
                                    @Override
                                    public void onLocationResult(LocationResult result) {
                                        // A null result means the address lookup failed. The
                                        // callback answers this call's completionHandler.
                                        if (result == null) {
                                            completionHandler.failed("get address failed");
                                        } else {
                                            completionHandler.success(result);
                                        }
                                    }
                                });
                    }

                    public void noPermission(List<String> denied, boolean never) {
                        completionHandler.failed("no permission");
                    }
                });
    }

    /**
     * 监测GPS
     *
     * @JS {Function} monitorGps(@JSONObject dataJSON, @JSONObject callback)
     * @parmas gpsMonitorFunction {String} 为依赖模块提供的监测gps状态改变回调方法名，以1(打开gps)或0(关闭gps)调用
     * @callback 为空
     */
    @JavascriptInterface
    public void monitorGps(JSONObject dataJSON, CompletionHandler handler) {
        String gpsMonitorFunction;
        try {
            // gpsMonitorFunction is required; the try fails when the key is missing and the call
            // is answered with "error params".
            gpsMonitorFunction = dataJSON.getString("gpsMonitorFunction");
        } catch (Throwable e) {
            handler.failed("error params");
            return;
        }
        // Only the latest name is kept, so after repeated calls the observer notifies just the
        // most recently given function.
        this.monitorGpsFunction = gpsMonitorFunction;
        // Unregistering first means a repeated monitorGps call leaves one registration of
        // mGpsMonitor, not two.
        if (isMonitorGps) {
            activityResultProxy.getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
            isMonitorGps = false;
        }
        // Watches the LOCATION_PROVIDERS_ALLOWED secure setting; false means changes to descendant
        // URIs are not reported.
        activityResultProxy.getActivity().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
                mGpsMonitor);
        isMonitorGps = true;
        handler.success();
    }

    /**
     * Called when the page's screen is destroyed: the GPS observer goes with it.
     */
    @Override
    public void clearDisposables() {
        // The parent cleanup runs first, then the observer is unregistered only if monitorGps
        // registered it.
        super.clearDisposables();
        if (isMonitorGps) {
            activityResultProxy.getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
            isMonitorGps = false;
        }
    }

    /**
     * 是否已经打开GPS设备
     */
    public static final boolean isGpsOpened(Context context) {
        // Any Throwable, such as from a null context or a missing service, makes this return
        // false, so callers treat errors as GPS being off.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable e) {}
        return false;
    }

    /**
     * Turns a dotted name into bracketed window lookups, quoting each part as a JSON string. E.g.
     * "app.gps.onChange" gives window["app"]["gps"]["onChange"]; the -1 limit keeps empty parts,
     * so "a..b" gives window["a"][""]["b"].
     */
    private static String functionReference(String name) {
        StringBuilder reference = new StringBuilder("window");
        for (String part : name.split("\\.", -1)) {
            reference.append('[').append(JSONObject.quote(part)).append(']');
        }
        return reference.toString();
    }

    /**
     * True while mGpsMonitor is registered; monitorGps and clearDisposables check it so the
     * observer is only unregistered when registered.
     */
    private boolean isMonitorGps;
    /**
     * Time of the last change that was acted on, used to drop change bursts in onChange.
     */
    private long lastMonitorGpsTimestamp;
    private String monitorGpsFunction;

    /**
     * Created without a Handler, so onChange is not posted to any particular Looper; the work is
     * moved to the main thread below.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            long currentTime = System.currentTimeMillis();
            // Changes within 100 ms of the last accepted one are dropped without updating the
            // timestamp; e.g. accepted at 1000, then 1050 is dropped and 1150 is accepted.
            if((currentTime - lastMonitorGpsTimestamp) <= 100) {
                return;
            }
            lastMonitorGpsTimestamp = currentTime;
            // The one-second delay means the GPS state is read a second after the change;
            // observeOn brings the check and the JavaScript call onto the main thread.
            Observable
                    .just(1)
                    .delay(1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> {
                        boolean isOpen = isGpsOpened(activityResultProxy.getActivity());
                        // The page function receives 1 when GPS is on and 0 when off; errors in
                        // this step are swallowed by the empty error consumer.
                        commonJsListener.executeJavascript(functionReference(monitorGpsFunction) + "(" + (isOpen?1:0) + ");");
                    }, error -> {});

        }
    };
}

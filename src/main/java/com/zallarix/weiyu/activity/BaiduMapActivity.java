/*
 * Shows a map page in one of two modes chosen by the TYPE extra: picking the user's own location
 * to send back, or viewing a location passed in. onCreate reads the mode in setViews before the
 * header, map controller and touch handlers use it, so that order must hold. In pick mode a
 * location fix or a tap sets point, and moveToPoint redraws the marker and starts a reverse
 * geocode. MySearchListener then stores the address, shows the popup and re-enables the done
 * button, which returns the coordinates and address as the result. In view mode the extras fill
 * point and address and the popup is shown at once.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;

/**
 * @description 百度地图显示页面
 */
public class BaiduMapActivity extends BaseActivity {

    private static final String LOG_TAG = BaiduMapActivity.class.getSimpleName();
    /**
     * Extra read in setViews; its value is not stored.
     */
    public static final String SEND_TO_USER = "SEND_TO_USER";
    public static final String TYPE = "TYPE";
    /**
     * Holds latitude in decimal degrees, while EXTRA_POINT_Y holds longitude, both in the result
     * intent and in the view-mode input.
     */
    public static final String EXTRA_POINT_X = "EXTRA_POINT_X";
    public static final String EXTRA_POINT_Y = "EXTRA_POINT_Y";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    public static final int TYPE_SELECT_LOCATION = 0;
    public static final int TYPE_CHECK_LOCATION = 1;

    /**
     * Static, so one manager is shared by every instance in the process and is created and
     * initialised only once, by initMapManager.
     */
    private static BMapManager mapMan = null;
    private MapController mapController;
    private MKMapViewListener mMapListener;
    private MKSearch mMKSearch;
    private MapView mapView;
    private PopupOverlay pop;
    private MyLocationOverlay myLocationOverlay;
    private TextView popupText;
    private BDLocationListener locListener;

    // 定位相关
    private LocationClient mLocationClient = null;
    // 坐标
    private GeoPoint point;
    /**
     * Set from the TYPE extra in setViews and read by almost every later setup step; a missing
     * extra gives 0, which is pick mode.
     */
    private int type = 0;
    private String address;

    /**
     * Shared by both header buttons; the right button is only visible and wired up in pick mode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_head_left:
                    finish();
                    break;
                case R.id.image_view_head_right:
                    // 截图结果在onGetCurrentMap中保存
                    mapView.getCurrentMap();
                    Intent intent = new Intent();
                    // GeoPoint stores microdegrees, so dividing by 1e6 gives degrees, e.g.
                    // 39915000 becomes 39.915. point is set here because the done button stays
                    // unclickable until an address has arrived for it.
                    intent.putExtra(EXTRA_POINT_X, point.getLatitudeE6() / 1e6);
                    intent.putExtra(EXTRA_POINT_Y, point.getLongitudeE6() / 1e6);
                    intent.putExtra(EXTRA_ADDRESS, address);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Runs before the layout is inflated and before MKSearch.init and regMapViewListener,
        // which both take the shared manager.
        initMapManager();
        setContentView(R.layout.activity_map);
        setIsShowLv(false);
        setViews();
        setHead();
        initMapView();
        initMapController();
        // One marker overlay and one popup are reused for every move rather than being recreated.
        myLocationOverlay = new MyLocationOverlay(mapView);
        pop = new PopupOverlay(mapView, null);
        View popV = LayoutInflater.from(this).inflate(R.layout.pop_location, null);
        // The inflated popup view has no parent; getBitmapFromView measures and renders it by
        // hand.
        popupText = (TextView) popV.findViewById(R.id.tv_addr);
        // 初始化搜索模块，注册事件监听
        mMKSearch = new MKSearch();
        mMKSearch.init(mapMan, new MySearchListener());
        if (type == TYPE_SELECT_LOCATION) {
            DialogUtil.showT(R.string.location_ing);
            initLocation();
            // Disabled until MySearchListener receives an address for the first fix.
            findViewById(R.id.image_view_head_right).setClickable(false);
            mLocationClient.requestLocation();
        } else {
            double x = getIntent().getDoubleExtra(EXTRA_POINT_X, 0);
            double y = getIntent().getDoubleExtra(EXTRA_POINT_Y, 0);
            // Degrees are turned back into microdegrees, truncating toward zero; missing extras
            // give the point (0, 0).
            point = new GeoPoint((int) (x * 1e6), (int) (y * 1e6));
            address = getIntent().getStringExtra(EXTRA_ADDRESS);
            if (address == null) {
                address = "未知位置";
            }
            moveToPoint();
        }
    }

    @Override
    protected void setViews() {
        getIntent().getStringExtra(SEND_TO_USER);
        type = getIntent().getIntExtra(TYPE, 0);
        findViewById(R.id.rel_head).setBackgroundColor(getResources().getColor(R.color.head_bg));
    }

    @Override
    protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
            TextView textViewCenter, TextView textViewRight) {
        imageViewLeft.setBackgroundResource(R.drawable.top_back);
        imageViewLeft.setVisibility(View.VISIBLE);
        imageViewLeft.setOnClickListener(clickListener);
        textViewRight.setVisibility(View.GONE);
        // Pick mode gets a visible done button; view mode hides it, so only the back button can
        // close the page.
        if (type == TYPE_SELECT_LOCATION) {
            imageViewRight.setBackgroundResource(R.drawable.top_done);
            imageViewRight.setVisibility(View.VISIBLE);
            imageViewRight.setOnClickListener(clickListener);
            textViewCenter.setText("我的位置");
        } else {
            imageViewRight.setVisibility(View.GONE);
            textViewCenter.setText("位置");
        }
        textViewCenter.setVisibility(View.VISIBLE);
    }

    private void initMapManager() {
        if (mapMan == null) {
            mapMan = new BMapManager(this.getApplication());
            mapMan.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());
        }
    }

    private void initMapView() {
        mapView = (MapView) findViewById(R.id.map_view);
        // Street map rather than satellite imagery, with the SDK's own zoom buttons.
        mapView.setSatellite(false);
        mapView.setBuiltInZoomControls(true);
        mMapListener = new MKMapViewListener() {
            public void onMapMoveFinish() {
            }

            // Taps on a map POI or on plain map both move the marker, but only outside view mode.
            public void onClickMapPoi(MapPoi mapPoiInfo) {
                if (type != TYPE_CHECK_LOCATION) {
                    point = mapPoiInfo.geoPt;
                    moveToPoint();
                }
            }

            public void onGetCurrentMap(Bitmap b) {
                // 截取当前地图图像
                ImageCacheApi.saveBitmapToFile(FileManager.getTmpImageName(), b);
            }

            public void onMapAnimationFinish() {
            }

            public void onMapLoadFinish() {
            }
        };
        mapView.regMapViewListener(mapMan, mMapListener);
        MKMapTouchListener mapTouchListener = new MKMapTouchListener() {
            public void onMapClick(GeoPoint p) {
                if (type != TYPE_CHECK_LOCATION) {
                    point = p;
                    moveToPoint();
                }
            }

            public void onMapDoubleClick(GeoPoint point) {
            }

            public void onMapLongClick(GeoPoint point) {
            }
        };
        mapView.regMapTouchListner(mapTouchListener);
    }

    private void initMapController() {
        mapController = mapView.getController();// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
        if (type == TYPE_SELECT_LOCATION) {
            // Map clicks are only enabled in pick mode, matching the touch listener checks above.
            mapController.enableClick(true);
        } else {
            mapController.enableClick(false);
        }
        mapController.setZoom(15);// 设置地图zoom级别
    }

    private void initLocation() {
        // Both callbacks turn degrees into microdegrees and recentre, so every fix replaces point
        // and starts a new reverse geocode.
        locListener = new BDLocationListener() {
            public void onReceivePoi(BDLocation poiLocation) {
                point = new GeoPoint((int) (poiLocation.getLatitude() * 1e6), (int) (poiLocation
                        .getLongitude() * 1e6));
                moveToPoint();
            }

            public void onReceiveLocation(BDLocation location) {
                point = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location
                        .getLongitude() * 1e6));
                moveToPoint();
            }
        };
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(locListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        // The SDK is asked for coordinates of type bd09ll, so point and the returned extras use
        // that system.
        option.setCoorType("bd09ll");// 设置坐标类型
        option.disableCache(false);// 允许缓存定位
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * 移动到point
     */
    private void moveToPoint() {
        // Skipped if the controller is not set up yet; both places that call this from onCreate
        // run after initMapController.
        if (mapController != null) {
            mapController.setCenter(point);// 设置地图中心点
            mapController.animateTo(point);
            // Clearing first keeps the overlay list to the single reused marker instead of adding
            // it again on each move.
            clearOverlay();
            addOverlay(point);
            if (type == TYPE_SELECT_LOCATION) {
                // The popup is not shown here in pick mode; it waits for the address in
                // onGetAddrResult, and the done button stays off until then.
                findViewById(R.id.image_view_head_right).setClickable(false);
                mMKSearch.reverseGeocode(point);
            } else {
                showPop();
            }
            // 刷新地图
            mapView.refresh();
        }
    }

    /**
     * 清除地图上的覆盖物
     */
    private void clearOverlay() {
        mapView.getOverlays().clear();
        if (pop != null) {
            pop.hidePop();
        }
        mapView.refresh();
    }

    /**
     * 地图上添加覆盖物
     * 
     * @param point
     */
    private void addOverlay(GeoPoint point) {
        // 准备要添加的覆盖物
        LocationData locData = new LocationData();
        // Converts the microdegree point back to degrees for LocationData.
        locData.latitude = (double) (point.getLatitudeE6() / 1e6);
        locData.longitude = (double) (point.getLongitudeE6() / 1e6);
        locData.direction = 2.0f;
        myLocationOverlay.setData(locData);
        myLocationOverlay.setMarker(getResources().getDrawable(R.drawable.location_point));
        // 添加覆盖物
        mapView.getOverlays().add(myLocationOverlay);
    }

    /**
     * 显示泡泡图标
     */
    public void showPop() {
        // 生成弹出的图片或画
        popupText.setText(address);
        // Renders the current address text to a bitmap and anchors it at point.
        pop.showPopup(getBitmapFromView(popupText), point, 8);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mapView.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            // Null check allows for onResume running when the map view was never found.
            mapView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Only pick mode creates the location client, so view mode has nothing to stop.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        mapView.destroy();
        super.onDestroy();
    }

    /** 常用事件监听，用来处理通常的网络错误，授权验证错误等 */
    class MyGeneralListener implements MKGeneralListener {
        @Override
        public void onGetNetworkState(int iError) {
            // Codes 2 and 3 both show the network error message; other codes are ignored.
            if (iError == 2) {
                DialogUtil.showNetErr();
            } else if (iError == 3) {
                DialogUtil.showNetErr();
            }
        }

        @Override
        public void onGetPermissionState(int iError) {
            if (iError == 300) {
                DialogUtil.showT(R.string.key_err);
            }
        }

    }

    class MySearchListener implements MKSearchListener {
        public void onGetAddrResult(MKAddrInfo result, int iError) {
            // 1为反地理编码结果
            if (result.type == 1) {
                // Address of the latest reverse geocode; an earlier request that finishes late can
                // still overwrite it.
                address = result.strAddr;
                // Clears the lock set by moveToPoint, so the user can only confirm a point once
                // its address has arrived.
                findViewById(R.id.image_view_head_right).setClickable(true);
                showPop();
            }
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

        }

        @Override
        public void onGetPoiResult(MKPoiResult result, int type, int iError) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {

        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {

        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int iError) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult result, int iError) {

        }
    }

    /**
     * @function 把view绘制成图片
     * @param view
     * @return
     */
    private Bitmap getBitmapFromView(View view) {
        // Dropping the old cache makes the next getDrawingCache render the new text instead of
        // returning the previous bitmap.
        view.destroyDrawingCache();
        // UNSPECIFIED lets the detached view take its natural size, which layout then applies so
        // the drawing cache is that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache(true);
    }

}

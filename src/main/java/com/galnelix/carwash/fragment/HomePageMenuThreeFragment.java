/*
 * Shows a grid of menu entries taken from the "apps" JSON array of the data object held in
 * HomePageNewMainFragment, and sends each tapped entry to a web page or an in-app screen chosen by
 * its type and appid. Location comes from MyLocationManager's current fix or from a
 * "HOMEPAGE_LIMIT_ACTION" broadcast that fills city, cityCode, lat and lng; both paths
 * reverse-geocode into address, which startIntent passes on as the district extra. Check-in status
 * and the check-in itself are NetDataDecode posts whose replies arrive in onConectOver, which
 * renames the check-in entry in the shared array and refreshes the adapter. initView must run
 * first, since it sets array and adapter.
 */
package com.galnelix.carwash.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AmbitusListActivity;
import com.galnelix.carwash.activity.AutoInsuranceCalculatorActivity;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MyBespeakCarActivity;
import com.galnelix.carwash.activity.SearchTodayPreferentialActivity;
import com.galnelix.carwash.newFrame.HomePageNewMainFragment;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid taps arrive through onItemClick; location fixes arrive through onLocationChanged once
 * onResume has registered this fragment with MyLocationManager.
 */
public class HomePageMenuThreeFragment extends SuperFragment implements AdapterView.OnItemClickListener, MyLocationManager.OnLocationSucessListener {
    View view;

    GridView gv_homepager;
    PictureAdapter adapter;

    private CommonDataInfo dataInfoMenuOne;
    private JSONArray array;
    public String city = null;
    /**
     * Static, so the value is shared by every instance of this class and outlives a recreated
     * fragment; only the broadcast receiver sets it, and appid 2 in jumpTo waits for it.
     */
    public static String cityCode = null;
    private Toast toast;
    private double lat;
    private double lng;
    /**
     * Set from the status reply; jumpTo reads "1" as already checked in today, and treats null (no
     * reply yet) as not checked in.
     */
    private String isSign;
    /**
     * Stays empty until a reverse geocode succeeds, so startIntent can pass an empty district.
     */
    String address = "";// 到转坐标地址
    private AMapLocation location;
    private String newAddress;
    boolean sign_flag = false; // 签到状态只查询一次

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because initView looks up the grid through it.
        view = inflater.inflate(R.layout.homepage_menu_fragment_one, container, false);
        initView();
        ZwyContextKeeper.addFragment(this);
        return view;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Posts the check-in status query with no parameters; the reply is handled in the
     * TODAY_SIANINS branch of onConectOver.
     */
    public void singIns() {
        int type = ZwyDefine.TODAY_SIANINS;
        String url = ZwyDefine.getUrl(type);
        NetDataDecode.loadDataPost(url, null, type, this);
    }

    /**
     * When logged out this only opens the login screen; otherwise the waiting dialog shown here is
     * closed by the TODAY_SIANIN branch of onConectOver.
     */
    private void signIn() {
        if (!UserDataManager.getInstance().isLogin()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
        } else {
            ProgressDialogManager.showWaiteDialog(getActivity(), "正在签到");
            int type = ZwyDefine.TODAY_SIANIN;
            NetDataDecode.loadDataPost(ZwyDefine.getUrl(type), null, type, this);
        }
    }

    /**
     * Dispatches on the request type; the TODAY_SIANIN check stands alone, while the GET_CXY
     * branch hangs off the TODAY_SIANINS check and is reached only when the type is not
     * TODAY_SIANINS.
     */
    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        if (type == ZwyDefine.TODAY_SIANIN) {
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();
                String score = dataInfo.getString("score");
                String days = dataInfo.getString("days");// 打卡几天
                // The toast shows the raw score string from the reply.
                myToast(score);
                try {
                    // Uses contains, so an entry already carrying a count is matched too: with
                    // days "4", a label of check-in plus 3 days becomes check-in plus 4 days.
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).getString("name").contains("签到")) {
                            array.getJSONObject(i).put("name", "签到" + days + "天");
                            // The adapter holds the same array object, so the in-place rename
                            // shows once the list is refreshed.
                            adapter.updateList(array, getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonDataInfo dataInfo = decode.getDataInfo();
                // A reply with no data object is treated as a network failure; otherwise the
                // server's own message is shown.
                if (dataInfo == null) {
                    myToast("请检查网络!");
                } else {
                    myToast(decode.getMessage());
                }
            }
        }

        if (type == ZwyDefine.TODAY_SIANINS) {
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();
                String days = dataInfo.getString("days");// 打卡几天
                isSign = dataInfo.getString("isSign");
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tempjson = array.getJSONObject(i);
                        // Uses equals on the bare label, so the status reply renames only an entry
                        // that does not yet carry a day count.
                        if (tempjson.getString("name").equals("签到")) {
                            tempjson.putOpt("name", "签到" + days + "天");
                            array.getJSONObject(i).put("name", "签到" + days + "天");
                            adapter.updateList(array, getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On a failed status reply the matching entry keeps or gets the bare label with no
                // count.
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tempjson = array.getJSONObject(i);
                        if (tempjson.getString("name").equals("签到")) {
                            tempjson.putOpt("name", "签到");
                            array.getJSONObject(i).put("name", "签到");
                            adapter.updateList(array, getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ZwyDefine.GET_CXY) {
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();
                String url = dataInfo.getString("url");

                Intent intent = new Intent(getActivity(), AutoInsuranceCalculatorActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "车行易");

                ZwyLog.i("NetDataInfo", "url=" + url);
                startActivity(intent);
            }
        }
    }

    /**
     * Requires HomePageNewMainFragment.dataInfoMenuOne to already hold the menu data; array here
     * and inside the adapter are the same JSONArray, which onConectOver edits in place.
     */
    private void initView() {

        dataInfoMenuOne = HomePageNewMainFragment.dataInfoMenuOne;
        array = dataInfoMenuOne.getJSONArray("apps");
        gv_homepager = (GridView) view.findViewById(R.id.gv_homepager);
        gv_homepager.setOnItemClickListener(this);
        adapter = new PictureAdapter(array, getActivity());
        gv_homepager.setAdapter(adapter);
        // Registered on the host activity here and unregistered in onDestroy.
        registerMessageReceiver();

    }

    /**
     * Prefers the live fix; falls back to broadcast values only when city is non-empty, otherwise
     * shows a locating toast and the intent is not started. A null intent does nothing.
     */
    public void startIntent(Intent intent) {
        if (intent != null) {
            location = MyLocationManager.getInstance().getAMapLocation();
            if (location != null) {
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lng", location.getLongitude());
                String district = address;
                intent.putExtra("district", district);
                intent.putExtra("city", location.getCity());
                intent.putExtra("cityCode", location.getCityCode());
                startActivity(intent);
            } else {// 没有定位结果时使用广播传来的位置
                if (!TextUtils.isEmpty(city)) {
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    String district = address;
                    intent.putExtra("district", district);
                    intent.putExtra("city", city);
                    intent.putExtra("cityCode", cityCode);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.jumpTo(position);
    }

    /**
     * Each getString throws if its key is missing, even keys the chosen branch does not use, and a
     * non-numeric appid makes parseInt throw; the catch below swallows both, so such an entry does
     * nothing on tap. Types other than "wap" and "app" are ignored.
     */
    private void jumpTo(int position) {
        try {
            JSONObject obj = array.getJSONObject(position);
            String name = obj.getString("name");
            String image = obj.getString("img");
            String url = obj.getString("url");
            String appid = obj.getString("appid");
            String type = obj.getString("type");
            if (!TextUtils.isEmpty(type) && type.equals("wap")) {
                Intent intent = new Intent(getActivity(), AutoInsuranceCalculatorActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", name);
                getActivity().startActivity(intent);
            } else if (!TextUtils.isEmpty(type) && type.equals("app")) {
                // Case 1 goes through startIntent for location extras; appids without a case do
                // nothing.
                switch (Integer.parseInt(appid)) {
                    case 1:
                        Intent intent = new Intent(getActivity(), AmbitusListActivity.class);

                        startIntent(intent);
                        break;
                    case 2:
                        // Reads only the broadcast cityCode; the live location fix is not
                        // consulted.
                        if (cityCode != null) {
                            Intent intent1 = new Intent(getActivity(), CarBoutiqueListActivity.class);
                            intent1.putExtra("cityCode", cityCode);
                            startActivity(intent1);
                        } else {
                            Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        // Returns right after opening login, so check-in is not attempted on the
                        // same tap.
                        if (!UserDataManager.getInstance().isLogin()) {
                            Intent intents = new Intent();
                            intents.setClass(getActivity(), LoginActivity.class);
                            getActivity().startActivity(intents);
                            return;
                        }
                        // The already-checked-in message depends on a status reply having arrived;
                        // before that, every tap posts a check-in.
                        if (isSign != null) {
                            if (isSign.equals("1")) {
                                myToast("您今天已经签到过!");
                            } else {
                                UpdateState.total_point = true;
                                signIn();
                            }
                        } else {
                            UpdateState.total_point = true;
                            signIn();
                        }
                        break;
                    case 4:
                        Intent intent2 ;
                        // Logged-out users get the login screen in place of the booking screen.
                        if (UserDataManager.getInstance().isLogin()) {
                            intent2 = new Intent(getActivity(), MyBespeakCarActivity.class);
                        } else {
                            intent2 = new Intent(getActivity(), LoginActivity.class);
                        }
                        startActivity(intent2);
                        break;
                    case 5:
                        // The web address for this entry is fetched from the server by getCXY
                        // before anything opens.
                        if (!UserDataManager.getInstance().isLogin()) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        } else {
                            getCXY();
                        }

                        break;
                    // Appids 49 through 72 all open the same search screen, passing the entry's
                    // name as the category.
                    case 49:
                        jumpToSearch(name);
                        break;
                    case 50:
                        jumpToSearch(name);
                        break;
                    case 51:
                        jumpToSearch(name);
                        break;
                    case 52:
                        jumpToSearch(name);
                        break;
                    case 53:
                        jumpToSearch(name);
                        break;
                    case 54:
                        jumpToSearch(name);
                        break;
                    case 55:
                        jumpToSearch(name);
                        break;
                    case 56:
                        jumpToSearch(name);
                        break;
                    case 57:
                        jumpToSearch(name);
                        break;
                    case 58:
                        jumpToSearch(name);
                        break;
                    case 59:
                        jumpToSearch(name);
                        break;
                    case 60:
                        jumpToSearch(name);
                        break;
                    case 61:
                        jumpToSearch(name);
                        break;
                    case 62:
                        jumpToSearch(name);
                        break;
                    case 63:
                        jumpToSearch(name);
                        break;
                    case 64:
                        jumpToSearch(name);
                        break;
                    case 65:
                        jumpToSearch(name);
                        break;
                    case 66:
                        jumpToSearch(name);
                        break;
                    case 67:
                        jumpToSearch(name);
                        break;
                    case 68:
                        jumpToSearch(name);
                        break;
                    case 69:
                        jumpToSearch(name);
                        break;
                    case 70:
                        jumpToSearch(name);
                        break;
                    case 71:
                        jumpToSearch(name);
                        break;
                    case 72:
                        jumpToSearch(name);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The search screen receives only the category name, with no location extras.
     */
    private void jumpToSearch(String cate_name) {
        Intent intent = new Intent(getActivity(), SearchTodayPreferentialActivity.class);
        intent.putExtra("cate_name", cate_name);
        startActivity(intent);
    }

    /**
     * The waiting dialog is closed in the GET_CXY branch of onConectOver; the request goes out
     * with null parameters.
     */
    private void getCXY() {
        ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");
        int type = ZwyDefine.GET_CXY;
        String url = ZwyDefine.getUrl(type);

        HashMap<String, Object> paramLink = new HashMap<String, Object>();
        NetDataDecode.loadDataPost(url, null, type, this);
    }

    /**
     * Shows the raw grid position as a short toast.
     */
    private void mToast(int position) {
        Toast.makeText(getActivity(), "position=" + position, Toast.LENGTH_SHORT).show();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority 1000 only affects the delivery order of ordered broadcasts.
        filter.setPriority(1000);
        filter.addAction("HOMEPAGE_LIMIT_ACTION");
        getActivity().registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("HOMEPAGE_LIMIT_ACTION".equals(intent.getAction())) {
                city = intent.getStringExtra("city");

                if (!TextUtils.isEmpty(intent.getStringExtra("citycode"))) {
                    cityCode = intent.getStringExtra("citycode");
                }
                // A malformed number returns early with no geocode; if lat parses but lng fails,
                // the new lat is already stored.
                try {
                    if (!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
                        lat = Double.parseDouble(intent.getStringExtra("lat"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
                        lng = Double.parseDouble(intent.getStringExtra("lng"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                // Reverse-geocodes only when both coordinates came in this broadcast.
                if (!TextUtils.isEmpty(intent.getStringExtra("lat")) && !TextUtils.isEmpty(intent.getStringExtra("lng"))) {
                    sreachPoint(lat, lng);
                }
            }
        }
    }

    /**
     * Shares the fragment's JSONArray; each cell shows the entry's name and image.
     */
    class PictureAdapter extends BaseAdapter {

        private JSONArray array;
        private LayoutInflater inflater;

        public PictureAdapter(JSONArray array, Context context) {
            this.array = array;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the list and inflater and notifies the fragment's adapter; onConectOver passes
         * the same array it edited.
         */
        public void updateList(JSONArray array, Context context) {
            inflater = LayoutInflater.from(context);
            this.array = array;
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return array.length();
        }

        /**
         * JSONArray.get throws for an out-of-range index, in which case the Integer 0 is returned.
         */
        @Override
        public Object getItem(int position) {
            Object object = null;
            try {
                object = array.get(position);
            } catch (JSONException e) {
                object = 0;
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.homepage_menu_fragment_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject obj = array.getJSONObject(position);
                String name = obj.getString("name");
                String image = obj.getString("img");
                viewHolder.title.setText(name);
                // The default menu icon shows until the remote image loads or if it fails.
                ImageLoaderManager.getInstance().displayImage(image, viewHolder.image, R.drawable.icon_homepage_menu_1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Holds one cell's views so a reused cell skips the lookups.
     */
    class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    private MessageReceiver mMessageReceiver;

    /**
     * Returns when the fragment is detached, since network replies can arrive after that;
     * otherwise shows a centered toast with a custom layout.
     */
    public void myToast(String str) {
        if (getActivity() == null) {
            return;
        }
        View toastLayout = LayoutInflater.from(getActivity()).inflate(R.layout.my_toast, null);
        TextView textView = (TextView) toastLayout.findViewById(R.id.context);
        textView.setText(str);
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

    // 逆地理编码：坐标转地址
    private void sreachPoint(double latitude, double longitude) {

        GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);

        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, "autonavi");
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // Only rCode 0 with a non-empty formatted address updates address; any other
                // result leaves the previous value.
                if (rCode == 0) {
                    if (!TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
                        address = result.getRegeocodeAddress().getFormatAddress();
                        ZwyLog.i("test", "address=" + address);
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });

        // Runs asynchronously, so address may still be empty when the next item is tapped.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        MyLocationManager.getInstance().deactivate();
        newAddress = new StringBuilder().append(amapLocation.getCity()).append(amapLocation.getDistrict()).append(amapLocation.getFloor()).toString();
        UserDataManager.getInstance().setAddress(newAddress);
        sreachPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLocationManager.getInstance().addOnLocationSucessListener(this);
        MyLocationManager.getInstance().activate();
        if (UserDataManager.getInstance().isLogin() && !sign_flag) {
            sign_flag = true;
            singIns();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLocationManager.getInstance().removeOnLocationSucessListener(this);
        getActivity().unregisterReceiver(mMessageReceiver);

    }
}

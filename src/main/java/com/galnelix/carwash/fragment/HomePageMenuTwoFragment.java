/*
 * Shows a grid of home-page menu entries read from the "apps" array of the data object that
 * HomePageNewMainFragment holds in its static dataInfoMenuTwo field, and turns each tap into a web
 * page, a native screen, a daily sign-in request or a category search. Requests go through
 * NetDataDecode, and every reply comes back to onConectOver keyed by its request type. The
 * fragment and its adapter share one JSONArray, so relabelling an entry in place and calling
 * updateList redraws the grid. Location reaches the fragment two ways: a broadcast receiver
 * registered in initView, and a MyLocationManager listener added in onResume. Both feed reverse
 * geocoding, which fills the address later passed as the "district" extra, and onDestroy removes
 * both.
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
import com.galnelix.carwash.newFrame.MainActivityNew;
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

public class HomePageMenuTwoFragment extends SuperFragment implements MyLocationManager.OnLocationSucessListener {

    /**
     * Latitude and longitude taken from the location broadcast; they stay 0.0 until a broadcast
     * carries non-empty values.
     */
    private double lat;
    private double lng;
    /**
     * City, district and floor joined into one string on each location fix and stored in
     * UserDataManager.
     */
    private String newAddress;

    /**
     * City from the last location broadcast, overwritten on every broadcast even when the extra is
     * null; startIntent uses it to decide whether the broadcast values can stand in for a missing
     * location fix.
     */
    public String city = null;
    /**
     * Static, so its value is shared by every instance and outlives the fragment; the broadcast
     * only overwrites it with non-empty values.
     */
    public static String cityCode  = null;


    /**
     * Last location read from MyLocationManager in startIntent; it is null when no fix has been
     * cached yet.
     */
    private AMapLocation location;
    private Toast toast;

    private CommonDataInfo dataInfoMenuOne;
    /**
     * The same array object is handed to the adapter, so in-place edits to entry names show up
     * after updateList.
     */
    private JSONArray array;
    /**
     * Formatted address from the latest reverse-geocode reply; it stays "" until the first reply
     * arrives.
     */
    String address = "";

    GridView gv_homepager;
    PictureAdapter adapter;
    View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must be inflated and assigned to view before initView runs, because initView
        // looks up the grid through this field.
        view = inflater.inflate(R.layout.homepage_menu_fragment_two,
                container,false);

        initView();
        ZwyContextKeeper.addFragment(this);
        return view;
    }

    @Override
    public void onClick(View v) {


    }


    /**
     * Asks the server for today's sign-in status; the reply sets isSign and puts the day count
     * into the sign-in entry's label. onResume sends it at most once per fragment instance.
     */
    public void singIns() {
        int type = ZwyDefine.TODAY_SIANINS;
        String url = ZwyDefine.getUrl(type);
        NetDataDecode.loadDataPost(url, null, type, this);
    }


    /**
     * Sends users who are not logged in to the login screen; otherwise it shows a waiting dialog
     * and posts the sign-in request, and the TODAY_SIANIN branch of onConectOver closes that
     * dialog.
     */
    private void signIn() {
        if (!UserDataManager.getInstance().isLogin()){
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
        } else {
            ProgressDialogManager.showWaiteDialog(getActivity(), "正在签到");
            int type = ZwyDefine.TODAY_SIANIN;
            String url = ZwyDefine.getUrl(type);
            NetDataDecode.loadDataPost(url, null, type, this);
        }
    }


    /**
     * Fetches the page address for the menu entry with appid 5; the GET_CXY reply opens it in the
     * web screen.
     */
    private void getCXY() {
        ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");
        String url = ZwyDefine.getUrl(ZwyDefine.GET_CXY);
        HashMap<String, String> parmas = new HashMap<String, String>();
        NetDataDecode.loadDataPost(url, null, ZwyDefine.GET_CXY, this);

    }

    /**
     * Sign-in status from the status reply; jumpTo treats "1" as already signed today, and while
     * it is still null a tap tries to sign in.
     */
    private String isSign;

    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        // Replies can arrive after the fragment has left its activity, and every branch below
        // needs the activity for dialogs, toasts or intents.
        if (getActivity() == null) {
            return;
        }

        if (type == ZwyDefine.TODAY_SIANIN) {
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();
                // Only the score is shown; days is used to relabel the grid entry.
                String score = dataInfo.getString("score");
                String days = dataInfo.getString("days");
                myToast(score);
                try {
                    // Matching with contains still finds the entry after an earlier status reply
                    // has relabelled it to something like "签到3天", which equals would miss.
                    for (int i = 0;i < array.length();i ++){
                        if (array.getJSONObject(i).getString("name").contains("签到")){
                            array.getJSONObject(i).put("name", "签到" + days + "天");
                            adapter.updateList(array,getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                CommonDataInfo dataInfo = decode.getDataInfo();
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
                // A reply with days "3" turns the entry whose name is exactly "签到" into "签到3天".
                String days = dataInfo.getString("days");
                isSign = dataInfo.getString("isSign");
                try {
                    for (int i = 0;i < array.length();i ++){
                        JSONObject object = array.getJSONObject(i);
                        if (object.getString("name").equals("签到")){
                            // Both statements write to the same JSONObject, since getJSONObject
                            // returns the element held in the array.
                            object.putOpt("name", "签到"+days+"天");
                            array.getJSONObject(i).put("name", "签到"+days+"天");
                            adapter.updateList(array,getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // When the status request fails, the bare label is written back so the entry shows
                // no day count.
                try {
                    for (int i = 0;i < array.length();i ++){
                        JSONObject object = array.getJSONObject(i);
                        if (object.getString("name").equals("签到")){
                            object.putOpt("name", "签到");
                            array.getJSONObject(i).put("name", "签到");
                            adapter.updateList(array,getActivity());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ZwyDefine.GET_CXY) {
            // This reply runs only after getCXY, so the dialog shown there is closed here; on
            // failure nothing else happens.
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();
                String url  = dataInfo.getString("url");
                Intent intent = new Intent(getActivity(), AutoInsuranceCalculatorActivity.class);
                intent.putExtra("url",url);
                intent.putExtra("title","车行易");
                ZwyLog.i("NetDataInfo", "url=" + url);
                startActivity(intent);
            }
        }
    }


    /* *初始化控件 **/
    private void initView() {

        // Depends on HomePageNewMainFragment having filled dataInfoMenuTwo before this fragment
        // builds its view; the menu content comes from that shared object.
        dataInfoMenuOne = HomePageNewMainFragment.dataInfoMenuTwo;
        array = dataInfoMenuOne.getJSONArray("apps");
        gv_homepager = (GridView) view.findViewById(R.id.gv_next);
        adapter = new PictureAdapter(array,getActivity());

        // Registered here and unregistered in onDestroy, so location broadcasts reach the fragment
        // for as long as it exists.
        registerMessageReceiver();
        gv_homepager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                jumpTo(position);
            }
        });
        gv_homepager.setAdapter(adapter);
    }


    /**
     * Adds location extras and starts the screen. The manager's cached fix comes first; without
     * one, the broadcast values are used if a city has arrived; otherwise a "locating" toast is
     * shown and nothing starts. For example, with no fix but city set by a broadcast, the intent
     * carries lat and lng from the broadcast and the cached address.
     */
    public void startIntent(Intent intent){
        if (intent != null) {
            location = MyLocationManager.getInstance().getAMapLocation();
            if (location != null) {
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lng", location.getLongitude());
                // The address comes from asynchronous reverse geocoding, so a tap soon after a new
                // fix can still send the previous address or "".
                intent.putExtra("district",address);
                intent.putExtra("city", location.getCity());
                intent.putExtra("cityCode", location.getCityCode());

                startActivity(intent);
            } else if (!TextUtils.isEmpty(city)) {
                intent.putExtra("lat",lat);
                intent.putExtra("lng",lng);
                intent.putExtra("district",address);
                intent.putExtra("city", city);
                intent.putExtra("cityCode", cityCode);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Each entry needs name, img, url, appid and type; getString throws when a key is missing, and
     * the catch below then drops the tap. An empty type also does nothing.
     */
    private void jumpTo(int position) {
        try {
            JSONObject object = array.getJSONObject(position);
            String name = object.getString("name");
            String img = object.getString("img");
            String url = object.getString("url");
            String appid = object.getString("appid");
            String type = object.getString("type");

            if (TextUtils.isEmpty(type)){

            } else if (type.equals("wap")){
                Intent intent = new Intent(getActivity(), AutoInsuranceCalculatorActivity.class);
                intent.putExtra("url",url);
                intent.putExtra("title",name);
                getActivity().startActivity(intent);
            } else if (type.equals("app")){
                // A non-numeric appid throws NumberFormatException, which the outer catch also
                // swallows.
                switch (Integer.parseInt(appid)) {
                    case 1:
                        Intent intent = new Intent(getActivity(), AmbitusListActivity.class);
                        startIntent(intent);
                        break;
                    case 3:
                        if (!UserDataManager.getInstance().isLogin()) {
                            Intent intents = new Intent();
                            intents.setClass(getActivity(), LoginActivity.class);
                            getActivity().startActivity(intents);
                        } else {
                            // The server is asked again only when the status reply has not said
                            // the user already signed in today.
                            if (isSign != null){
                                if (isSign.equals("1")){
                                    myToast("您今天已经签到过!");
                                } else{
                                    // The flag is set before the request so other screens can see
                                    // that the point total may change.
                                    UpdateState.total_point = true;
                                    signIn();
                                }
                            } else {
                                UpdateState.total_point = true;
                                signIn();
                            }
                        }
                        break;
                    case 2:
                        // Uses the static cityCode, which only the location broadcast sets, so
                        // this entry waits for a broadcast even when MyLocationManager already has
                        // a fix.
                        if (cityCode != null){
                            Intent intent1 = new Intent(getActivity(), CarBoutiqueListActivity.class);
                            intent1.putExtra("cityCode", cityCode);
                            startActivity(intent1);
                        }
                        else {
                            Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        Intent intent2;
                        if (UserDataManager.getInstance().isLogin()) {
                            intent2 = new Intent(getActivity(), MyBespeakCarActivity.class);
                        } else {
                            intent2 = new Intent(getActivity(), LoginActivity.class);
                        }
                        startActivity(intent2);
                        break;
                    case 5:
                        if (!UserDataManager.getInstance().isLogin()) {
                            startActivity(new Intent(getActivity(),LoginActivity.class));
                        } else {
                            getCXY();
                        }
                        break;
                    // This block of app ids opens the search screen, with the entry's own name as
                    // the category.
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                        jumpToSearch(name);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void jumpToSearch(String title) {

        Intent intent = new Intent(getActivity(), SearchTodayPreferentialActivity.class);
        intent.putExtra("cate_name", title);
        startActivity(intent);
    }



    private void mToast(int position) {
        Toast.makeText(getActivity(),
                "position=" + position, Toast.LENGTH_SHORT).show();
    }


    /**
     * 定位广播
     */
    private MessageReceiver mMessageReceiver;

    /**
     * Binds each JSON entry to a title and an icon; it reads through its own array reference,
     * which is the fragment's array unless updateList swaps it.
     */
    class PictureAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private JSONArray array;

        public PictureAdapter(JSONArray array, Context context) {
            this.array = array;
            inflater = LayoutInflater.from(context);

        }

        /**
         * Refreshes through the fragment's adapter field, which is this same instance because the
         * fragment creates only one adapter.
         */
        public void updateList(JSONArray array,Context context){
            inflater = LayoutInflater.from(context);
            this.array = array;
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public Object getItem(int position) {
            // An index that the array cannot return yields 0 instead of throwing.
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
                // Rows are inflated only when there is no recycled view; recycled rows reuse the
                // ViewHolder stored in their tag.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.homepage_menu_fragment_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject object = array.getJSONObject(position);
                String name = object.getString("name");
                String img = object.getString("img");
                viewHolder.title.setText(name);
                // The default menu drawable stands in until the image loads or when it fails.
                ImageLoaderManager.getInstance().displayImage(img,viewHolder.image, R.drawable.icon_homepage_menu_1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }
    class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "HOMEPAGE_LOCATION_ACTICON" action is handled. lat and lng arrive as
            // strings and are parsed to doubles, and geocoding runs only when both are present.
            if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction()) ) {
                city = intent.getStringExtra("city");

                if (!TextUtils.isEmpty(intent.getStringExtra("citycode"))) {
                    cityCode = intent.getStringExtra("citycode");
                }
                if (!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
                    lat = Double.parseDouble(intent.getStringExtra("lat"));
                }
                if (!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
                    lng = Double.parseDouble(intent.getStringExtra("lng"));
                }
                if (!TextUtils.isEmpty(intent.getStringExtra("lat")) && !TextUtils.isEmpty(intent.getStringExtra("lng"))) {
                    sreachPoint(lat, lng);
                }
            }
        }
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // A high priority makes this receiver run early when the broadcast is sent in order.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("HOMEPAGE_LOCATION_ACTICON");
        // Broadcasts are accepted only from senders holding MainActivityNew.LOCATION_PERMISSION.
        getActivity().registerReceiver(mMessageReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
    }

    /**
     * Shows the text in the custom my_toast layout, centred on screen, instead of the default
     * toast style.
     */
    public void myToast(String str) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promView = inflater.inflate(R.layout.my_toast, null);
        TextView context = (TextView) promView.findViewById(R.id.context);
        context.setText(str);
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(promView);
        toast.show();
    }
    /**
     * Starts an asynchronous AMap reverse geocode with a radius of 10. The listener copies the
     * formatted address into address only when rCode is 0 and the address is not empty, so a
     * failed lookup keeps the previous value.
     */
    private void sreachPoint(double lat, double lng) {

        GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
        LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, GeocodeSearch.AMAP);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (rCode == 0) {
                    if (!TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
                        address = result.getRegeocodeAddress().getFormatAddress();
                        ZwyLog.i("test", "address="+address);
                    }
                }
            }
            @Override
            public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
            }
        });
        geocoderSearch.getFromLocationAsyn(query);
    }


    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Stopping updates after the first fix makes each activation give one fix; onResume
        // activates again.
        MyLocationManager.getInstance().deactivate();
        newAddress = new StringBuilder().append(aLocation.getCity()).append(aLocation.getDistrict()).append(aLocation.getFloor()).toString();
        UserDataManager.getInstance().setAddress(newAddress);
        // Geocodes the new fix so the district extra follows the latest position.
        sreachPoint(aLocation.getLatitude(), aLocation.getLongitude());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers the listener and starts location updates, and onLocationChanged
        // stops them again after one fix.
        MyLocationManager.getInstance().addOnLocationSucessListener(this);
        MyLocationManager.getInstance().activate();
        if (UserDataManager.getInstance().isLogin()) {
            // sign_flag limits the status request to the first resume while logged in; a login
            // that happens later triggers it on the next resume.
            if (!sign_flag) {
                sign_flag = true;
                singIns();
            }
        }

    }

    /**
     * Set once the status request has been sent; it is never reset, so the request is not repeated
     * for this instance.
     */
    boolean sign_flag = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both removals undo the registrations from onResume and initView. Without them the
        // location manager and the activity would keep calling back into a destroyed fragment.
        MyLocationManager.getInstance().removeOnLocationSucessListener(this);
        getActivity().unregisterReceiver(mMessageReceiver);
    }
}

/*
 * Shows a list of cities grouped by first letter and returns the chosen city's name and code to
 * the screen that opened it. Cities come from the local "city" table when it holds rows; those
 * rows are read on a background thread and handed to the main thread through handler with message
 * 200. Otherwise the cities are fetched from the server, and onConectOver both shows them and
 * writes them to the table on another thread. updateAdapter fills dataList, the letter-to-position
 * keyMap used by the side bar and the name-to-code lookup used by the search box, and a pick from
 * a row or the search box sets result 100 or 200 according to the identify extra before finishing.
 */
package com.galnelix.carwash.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitSearchCityActivity extends SuperActivity {
    private SideBar sideBar;
    private TextView dialog;
    ListView list;
    Adapter adapter;
    /**
     * Rows currently shown. The adapter keeps its own copy, refreshed through updateListView after
     * each load.
     */
    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    /**
     * Maps a first letter to the list position of the first row carrying it; sreachCar reads it to
     * scroll to that letter's group.
     */
    HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
    EmptyInfoManager infoManager;
    public static final String SELECT_CAR_MODEL_ACTION = "select_car_model_action";
    /**
     * Value of the "identify" extra. "200" selects the traffic title and result code 200, and
     * "100" selects result code 100; any other value shows the restriction title, and picks then
     * set no result.
     */
    String identify;
    DBManager dbm;
    SQLiteDatabase write;
    SQLiteDatabase read;
    private ImageView search;
    private EditText edit_city;
    /**
     * Written by the database thread in getDataFromBasic and read by handler only after that
     * thread posts message 200, so the handler sees the finished object.
     */
    JSONObject jsonR;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database handles are taken before initData, because initData and the threads it
        // starts use dbm, read and write.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_city_model_view);
        dbm = DBManager.getInstance();
        write = dbm.getWrite();
        read = dbm.getRead();
        // initData calls infoManager.start(), and infoManager is assigned only in initView, so
        // initView must already have run at this point.
        initData();
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v) {
        ZwyCommon.hideInputMethod(this);
        int id = v.getId();
        switch (id) {
            case R.id.title_left_text:
                finish();
                break;
            // Reruns the whole local-or-network decision in initData, not just a network fetch.
            case R.id.refresh_image:
                initData();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void initTitle() {
        // The caller must supply this extra, because it is compared with equals right away and
        // again on every pick.
        identify = getIntent().getStringExtra("identify");
        if(identify.equals("200")){
            new TitleManager(this, "路况信息",this).HideImageView(1);
        }else{
            new TitleManager(this, "限行查询",this).HideImageView(1);
        }
    }

    private void initData() {
        // Local rows are used only when table "city" exists and exitsNull("city") is false. A
        // missing table, an exitsNull result of true or any exception thrown by these checks falls
        // back to the server request, whose reply arrives in onConectOver.
        infoManager.start();
        String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER_getCitys);
        try {
            if (dbm.tableExits("city") == false) {
                NetDataDecode.loadDataPost(url, null, ZwyDefine.CAR_LIST, this);
            } else {
                if (dbm.exitsNull("city") == false) {
                    getDataFromBasic();//if already have data in database
                } else {
                    NetDataDecode.loadDataPost(url, null, ZwyDefine.CAR_LIST, this);//connect to internet
                }
            }
        } catch (Exception e) {
            NetDataDecode.loadDataPost(url, null, ZwyDefine.CAR_LIST, this);//connect to internet
        }
    }

    @Override
    public void initView() {
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The side bar's "All" entry becomes an empty string, which sreachCar treats as a
                // jump to the top.
                if("All".equals(s)){
                    s = "";
                }
                sreachCar(s);
            }
        });
        list = (ListView) findViewById(R.id.list);
        list.setDivider(null);
        adapter = new Adapter();
        list.setAdapter(adapter);
        infoManager = new EmptyInfoManager(this, this);
        search = (ImageView) findViewById(R.id.search);
        edit_city = (EditText) findViewById(R.id.edit_city);
    }

    /**
     * Scrolls to a letter's first row. For example, with keyMap {"A"=0, "B"=2}, the letter "B"
     * selects position 2; a letter absent from keyMap leaves the list where it is.
     */
    private void sreachCar(String str) {
        if (TextUtils.isEmpty(str)) {
            list.setSelection(0);
        } else if (keyMap.containsKey(str)) {
            int i = keyMap.get(str);
            list.setSelection(i);
        }
    }

    /**
     * Chooses one of three states: no rows after a good load shows a no-data message without
     * retry, no rows after a failed load shows a connection-failure message with retry, and any
     * rows hide the empty view.
     */
    private void refreshEmptyView(NetDataDecode decode) {
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {
                infoManager.showView(true, "暂时没有数据", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }

    /**
     * Runs the table query off the main thread. Message 200 is sent whatever the checks inside
     * find, so the handler runs even when the table was missing or empty at this point.
     */
    public void getDataFromBasic() {
        new Thread() {
            @Override
            public void run() {
                if (dbm.tableExits("city") == true) {
                    if (dbm.exitsNull("city") == false) {
                        jsonR = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        try {
                            // result_code and info mirror the shape handler expects, so local rows
                            // pass through the same CommonDataInfo parsing as other JSON.
                            jsonR.put("result_code", 200);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Cursor c = null;
                        try {
                            // A query with all-null arguments returns every column of every row,
                            // in the table's own order.
                            c = read.query("city", null, null, null, null, null, null);
                            while (c.moveToNext()) {
                                String id = c.getString(c.getColumnIndex("id"));
                                String code = c.getString(c.getColumnIndex("code"));
                                String name = c.getString(c.getColumnIndex("name"));
                                String firstCharter = c.getString(c.getColumnIndex("firstCharter"));
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("id",id);
                                    json.put("code",code);
                                    json.put("name",name);
                                    json.put("firstCharter",firstCharter);
                                    jsonArray.put(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            // The cursor is closed in finally, so an exception while reading rows
                            // still releases it.
                            if (c != null) {
                                c.close();
                            }
                        }
                        try {
                            jsonR.put("info",jsonArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                msg.what = 200;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it handles messages
     * on the looper of the thread that built the activity, where touching views is allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                infoManager.end();
                // jsonR is turned back into a string and parsed again, so the rows go through the
                // same doHttpStaff conversion into CommonDataInfo items.
                CommonDataInfo dataInfo = new CommonDataInfo(jsonR.toString());
                JSONArray jsonA = dataInfo.getJSONArray("info");
                List<CommonDataInfo> list = CommonDataInfo.doHttpStaff(jsonA);
                // A null result from doHttpStaff leaves the list and the empty view as they were.
                if (list != null) {
                    updateAdapter(list);
                    adapter.updateListView(dataList);
                    infoManager.showView(false, null, false);
                }
            }
        }
    };

    /**
     * Copies a successful server reply into table "city" on a background thread. Nothing is
     * written when the load failed or the table does not exist. When exitsNull is true every row
     * is inserted; otherwise each row updates the record with the same id, and failures in that
     * branch are ignored.
     */
    public void insertIntoBasic(final NetDataDecode decode) {
        new Thread() {
            @Override
            public void run() {
                if (decode.isLoadOk() == true) {
                    if (dbm.tableExits("city") == true) {
                        if (dbm.exitsNull("city") == true) {
                            // One ContentValues is reused for every row. comomData overwrites all
                            // four keys each time, so no value carries over from the row before.
                            ContentValues values = new ContentValues();
                            List<CommonDataInfo> carsList = decode.getList();
                            for (int i = 0; i < carsList.size(); i++) {
                                CommonDataInfo info = carsList.get(i);
                                write.insert("city",null,comomData(info,values));
                            }
                        } else {
                            try {
                                List<CommonDataInfo> data = decode.getList();
                                if (data != null) {
                                    ContentValues values = new ContentValues();
                                    for (int i = 0; i < data.size(); i++) {
                                        CommonDataInfo infor = data.get(i);
                                        // Rows whose id is not already in the table change nothing
                                        // here, because update only touches matching records.
                                        write.update("city",comomData(infor,values),"id=?",new String[]{infor.getString("id")});
                                    }
                                }
                            } catch (Exception es) {
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Copies id, code, name and firstCharter from info into values and returns that same object,
     * so callers can pass it straight to insert or update.
     */
    public ContentValues comomData(CommonDataInfo info,ContentValues values){
        String first_letter = info.getString("firstCharter");
        String id = info.getString("id");
        String code = info.getString("code");
        String name = info.getString("name");
        values.put("id", id);
        values.put("code", code);
        values.put("name", name);
        values.put("firstCharter", first_letter);
        return values;
    }

    public void updateAdapter(List<CommonDataInfo> list) {
        // Only dataList is cleared. keyMap keeps entries from earlier calls, and a letter already
        // present keeps its old position.
        dataList.clear();
        List<CommonDataInfo> carsList;
        carsList = list;
        for (int i = 0; i < carsList.size(); i++) {
            CommonDataInfo info = carsList.get(i);
            String first_letter = info.getString("firstCharter");
            // Only the first index seen for a letter is stored. For letters A, A, B the map
            // becomes A=0 and B=2, the starts of the groups that getView draws headers for.
            if (keyMap.containsKey(first_letter) == false) {
                keyMap.put(first_letter, i);
            }
            dataList.add(info);
        }

        if (carsList != null) {
            // Lookup from city name to code used by the search box. If two rows share a name, the
            // later row's code wins.
            final Map<String, String> mapCity = new HashMap<String, String>();
            for (int i = 0; i < carsList.size(); i++) {
                mapCity.put(carsList.get(i).getString("name"), carsList.get(i).getString("code"));
            }
            // The listener is rebuilt on each load so that it closes over the mapCity of the
            // latest data.
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String city = edit_city.getText().toString().trim();
                    // After trim, both tests hold only for empty text, so only an empty or
                    // whitespace-only entry shows the prompt.
                    if (TextUtils.isEmpty(city) && city.equals("")) {
                        ZwyCommon.showToast("请输入城市名称");
                    } else {
                        if(city.contains("市")){
                            // Keeps the text before the first "市" so a typed name can match a bare
                            // name stored in mapCity. For example, "X市" becomes "X".
                            String[] split = city.split("市", -1);
                            city = split[0];
                        }
                        // codes is null when the typed name matches no city, and that null is
                        // still returned to the caller.
                        String codes = mapCity.get(city);
                        if(identify.equals("100")){
                            // The intent only carries the extras back through setResult; the class
                            // named in it is not started from here.
                            Intent intent = new Intent(LimitSearchCityActivity.this,LimitLinesActivity.class);
                            intent.putExtra("codes",codes);
                            intent.putExtra("city",city);
                            setResult(100,intent);
                            finish();
                        }else if(identify.equals("200")){
                            Intent intent = new Intent(LimitSearchCityActivity.this,TrafficInfoActivity.class);
                            intent.putExtra("codes",codes);
                            intent.putExtra("city",city);
                            setResult(200,intent);
                            finish();
                        }
                        ZwyCommon.hideInputMethod(LimitSearchCityActivity.this);
                    }
                }

            });
            // Called on every key event, key down and key up alike. Only Enter key down, with
            // non-empty text, submits the search. It returns false so the EditText still handles
            // the key itself.
            edit_city.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    // The keyboard is hidden on Enter even when the text is empty.
                    ZwyCommon.hideInputMethod(LimitSearchCityActivity.this);
                    String city = edit_city.getText().toString().trim();
                    // Unlike the search button, empty text here shows no prompt and simply
                    // returns.
                    if (TextUtils.isEmpty(city) && city.equals("")) {
                    } else {
                        String[] split;
                        if (city.contains("市")) {
                            split = city.split("市", -1);
                            city = split[0];
                        }
                        String codes = mapCity.get(city);
                        if(identify.equals("100")){
                            Intent intent = new Intent(LimitSearchCityActivity.this,LimitLinesActivity.class);
                            intent.putExtra("codes",codes);
                            intent.putExtra("city",city);
                            setResult(100,intent);
                            finish();
                        }else if(identify.equals("200")){
                            Intent intent = new Intent(LimitSearchCityActivity.this,TrafficInfoActivity.class);
                            intent.putExtra("codes",codes);
                            intent.putExtra("city",city);
                            setResult(200,intent);
                            finish();
                        }
                        ZwyCommon.hideInputMethod(LimitSearchCityActivity.this);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        try {
            insertIntoBasic(decode);
        } catch (Exception e) {
        }
        infoManager.end();
        if (decode.isLoadOk()) {
            List<CommonDataInfo> dataList2 = decode.getList();
            if (dataList2 != null) {
                updateAdapter(decode.getList());
            }
        } else {
            // On failure the server's message is shown and dataList keeps its previous contents,
            // which are pushed to the adapter again below.
            ZwyCommon.showToast(decode.getMessage());
        }
        adapter.updateListView(dataList);
        // Runs after the adapter update so that the empty-view decision sees the final size of
        // dataList.
        refreshEmptyView(decode);
    }

    /**
     * Announces the chosen id and name through a broadcast with SELECT_CAR_MODEL_ACTION and then
     * closes the screen, instead of using setResult.
     */
    public void selectCarModel(String brand_id, String brand) {
        Intent intent = new Intent(SELECT_CAR_MODEL_ACTION);
        intent.putExtra("brand_id", brand_id);
        intent.putExtra("brand", brand);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Holds its own copy of the rows, so clearing dataList in updateAdapter does not affect what
     * is drawn until updateListView is called again.
     */
    class Adapter extends BaseAdapter {
        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        /**
         * A null list empties the adapter. notifyDataSetChanged makes the ListView ask getCount
         * and getView again.
         */
        public void updateListView(List<CommonDataInfo> list) {
            this.list.clear();
            if (list != null) {
                this.list.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int postion, View view, ViewGroup parent) {
            Holder holder;
            // A recycled row reuses the Holder stored in its tag, which avoids repeating the
            // findViewById lookups for each bind.
            if (view == null) {
                holder = new Holder();
                view = View.inflate(LimitSearchCityActivity.this, R.layout.select_car_model_item_view, null);
                holder.frist_text = (TextView) view.findViewById(R.id.frist_text);
                holder.first_layout = view.findViewById(R.id.first_layout);
                holder.model_icon = (ImageView) view.findViewById(R.id.model_icon);
                holder.model_name = (TextView) view.findViewById(R.id.model_name);
                holder.bottom_line_0 = view.findViewById(R.id.bottom_line_0);
                holder.bottom_line_1 = view.findViewById(R.id.bottom_line_1);
                holder.bottom_line_2 = view.findViewById(R.id.bottom_line_2);
                holder.click_view = view.findViewById(R.id.click_view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.model_icon.setVisibility(View.GONE);
            CommonDataInfo info = list.get(postion);
            info.getString("id");
            String brand = info.getString("name");
            info.getString("code");
            String first_letter = info.getString("firstCharter");
            holder.frist_text.setText(first_letter);
            // The first row always shows its letter header and the in-group line. The other rows
            // decide both from their neighbours below.
            if (postion == 0) {
                holder.bottom_line_0.setVisibility(View.VISIBLE);
                holder.bottom_line_1.setVisibility(View.VISIBLE);
                holder.bottom_line_2.setVisibility(View.GONE);
                holder.frist_text.setVisibility(View.VISIBLE);
                holder.first_layout.setVisibility(View.VISIBLE);
            } else {
                String last_first_letter = list.get(postion - 1).getString("firstCharter");
                // The last row has no next row, so next_first_letter stays empty and the row ends
                // its group with bottom_line_2 unless its own letter is also empty.
                String next_first_letter = "";
                if (postion < list.size() - 1) {
                    next_first_letter = list.get(postion + 1).getString("firstCharter");
                }
                // A header appears only where the letter changes from a non-empty previous letter.
                // For letters A, A, B, row 1 hides its header and row 2 shows one; after a row
                // with an empty letter, no header is shown.
                if (TextUtils.isEmpty(last_first_letter) == false && last_first_letter.equals(first_letter) == false) {
                    holder.bottom_line_0.setVisibility(View.VISIBLE);
                    holder.frist_text.setVisibility(View.VISIBLE);
                    holder.first_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.frist_text.setVisibility(View.GONE);
                    holder.first_layout.setVisibility(View.GONE);
                    holder.bottom_line_0.setVisibility(View.GONE);
                }
                try {
                    // bottom_line_1 marks a row followed by the same letter, and bottom_line_2
                    // marks the last row of a group. For letters A, A, B, row 1 gets bottom_line_2
                    // because B follows.
                    if (next_first_letter.equals(first_letter)) {
                        holder.bottom_line_1.setVisibility(View.VISIBLE);
                        holder.bottom_line_2.setVisibility(View.GONE);
                    } else {
                        holder.bottom_line_1.setVisibility(View.GONE);
                        holder.bottom_line_2.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            holder.model_name.setText(brand);
            // The position is stored in the tag because the view is recycled. The click handler
            // reads the tag back instead of capturing a position that may be out of date.
            holder.click_view.setTag(postion);
            holder.click_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = Integer.parseInt(v.getTag().toString());
                    CommonDataInfo infos = list.get(p);
                    String codes = infos.getString("code");
                    String brands = infos.getString("name");
                    // Same result codes and extras as the search box, but the name comes straight
                    // from the row, so codes always matches a listed city.
                    if(identify.equals("100")){
                        Intent intent = new Intent(LimitSearchCityActivity.this,LimitLinesActivity.class);
                        intent.putExtra("codes",codes);
                        intent.putExtra("city",brands);
                        setResult(100, intent);
                        finish();
                    }else if(identify.equals("200")){
                        Intent intent = new Intent(LimitSearchCityActivity.this,TrafficInfoActivity.class);
                        intent.putExtra("codes",codes);
                        intent.putExtra("city",brands);
                        setResult(200, intent);
                        finish();
                    }
                }
            });
            return view;
        }

        /**
         * Caches the child views of one row so that getView can rebind them without searching the
         * layout again.
         */
        class Holder {
            public TextView frist_text;
            public View first_layout;
            public ImageView model_icon;
            public TextView model_name;
            public View bottom_line_0;
            public View bottom_line_1;
            public View bottom_line_2;
            public View click_view;
        }
    }
}

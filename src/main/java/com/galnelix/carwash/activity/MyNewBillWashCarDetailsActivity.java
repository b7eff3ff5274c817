/*
 * Shows a finished wash bill built entirely from intent extras, with no network request. initView
 * reads the extras and looks up the views, and initData writes them to the screen, so initData
 * depends on initView having run first. Two buttons lead on: one reopens the store page to wash
 * again and the other opens the rating screen, and each also closes this screen. The rating button
 * is hidden once a comment exists.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;

//订单详情
public class MyNewBillWashCarDetailsActivity extends SuperActivity {

	private TextView date_evaluate,wahshcar_name,plate_number,washcar_price,evaluation;
	private ImageView imageview_bill_washcar;
	private Button again_button,evaluation_washcar_button;
	View buttons_layout,comment_layout_washcar;
	EmptyInfoManager infoManager;
	/**
	 * Values copied from the launching intent; comment, common_name and point are used with
	 * isEmpty(), so the caller has to supply them.
	 */
	String common_id,img,comment,comment_time,comment_id,store_name,common_name,point,source_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynew_bill_washcar_details);
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			initData();
			break;
		//再次洗车
		case R.id.again_button:
			intent  = new Intent(this,CarWashDetailNewActivity.class);
			// common_id is passed on as the store id to both screens.
			intent.putExtra("store_id", common_id);
			intent.putExtra("store_name", store_name);
			ZwyLog.i("test", "store_nameb="+store_name);
			startActivity(intent);
			// Finishing here means Back returns past the bill rather than to it.
			finish();
			break;
		//评价
		case R.id.evaluation_washcar_button:
			Intent intents = new Intent(this,EvaluationActivity.class);
			intents.putExtra("store_id", common_id);
			intents.putExtra("source_type", source_type);
			startActivity(intents);
			finish();
			break;

		default:
			break;
		}
	}
	
	private void initData(){
		// Loads img into the bill icon, passing item_icon as the drawable resource.
		ImageLoaderManager.getInstance().displayImage(img,imageview_bill_washcar,R.drawable.item_icon,15); 
		wahshcar_name.setText(store_name);
		if(!common_name.isEmpty())
		{
			plate_number.setText(common_name);
		}
		else
		{
			plate_number.setText(common_name);
		}
		if(!point.isEmpty())
		{
			// Drops the first character of point before adding the ￥ sign, e.g. point "x25" shows
			// ￥25; an empty point shows only ￥.
			String points=point.substring(1);
			washcar_price.setText("￥"+points);
		}
		else
		{
			washcar_price.setText("￥"+point);
		}
		evaluation.setText(comment);
		date_evaluate.setText(comment_time);
	}
	
	/**
	 * Empty because this screen sends no request; infoManager is created but never started here.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {

	}

	@Override
	public void initTitle() {
		new TitleManager(this, "账单详情", this);
	}

	@Override
	public void initView() {
		// Extras are read here, before initData fills the views from them.
		common_id=getIntent().getStringExtra("common_id");
		img=getIntent().getStringExtra("img");
		comment=getIntent().getStringExtra("comment");
		comment_time=getIntent().getStringExtra("comment_time");
		comment_id=getIntent().getStringExtra("comment_id");
		store_name=getIntent().getStringExtra("store_name");
		common_name=getIntent().getStringExtra("common_name");
		point=getIntent().getStringExtra("point");
		source_type=getIntent().getStringExtra("source_type");
		infoManager = new EmptyInfoManager(this, this);
		imageview_bill_washcar=(ImageView) findViewById(R.id.imageview_bill_washcar);
		wahshcar_name=(TextView) findViewById(R.id.wahshcar_name);
		plate_number=(TextView) findViewById(R.id.plate_number);
		washcar_price=(TextView) findViewById(R.id.washcar_price);
		evaluation=(TextView) findViewById(R.id.evaluation);
		date_evaluate=(TextView) findViewById(R.id.date_evaluate);
		again_button=(Button) findViewById(R.id.again_button);
		evaluation_washcar_button=(Button) findViewById(R.id.evaluation_washcar_button);
		again_button.setOnClickListener(this);
		evaluation_washcar_button.setOnClickListener(this);
		
		comment_layout_washcar=findViewById(R.id.comment_layout_washcar);
		buttons_layout=findViewById(R.id.buttons_layout);
		// A non-empty comment shows the comment block and hides the rating button; otherwise the
		// comment block is hidden and the button keeps its layout visibility.
		if(!comment.isEmpty())
		{
			comment_layout_washcar.setVisibility(View.VISIBLE);
			evaluation_washcar_button.setVisibility(View.GONE);
		}
		else
		{
			comment_layout_washcar.setVisibility(View.GONE);
		}
	}

}

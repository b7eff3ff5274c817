/*
 * Shows the order menu page, with five entries: wash orders, service orders, boutique orders,
 * receive addresses and evaluations. Each entry opens its own screen when the user is logged in
 * and the login screen otherwise. onCreateView inflates the layout, initView wires every entry to
 * onClick, and the fragment then registers itself with ZwyContextKeeper. This page makes no
 * network request, so the connection callback stays empty.
 */
package com.galnelix.carwash.newFrame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.CarBoutiqueOrderListActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.ManageReceiveAddressActivity;
import com.galnelix.carwash.activity.MyOderEvaluateListActivity;
import com.galnelix.carwash.activity.ServiceOderActivity;
import com.galnelix.carwash.activity.WashCarOderActivity;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;

public class MineOderFragment extends SuperFragment {
	View view;
	/**
	 * Together with the four fields below, these hold the clickable rows found in my_oder_view;
	 * initView assigns them and points each listener at this fragment.
	 */
	private View manage_receive_address_view;
	private View  wash_car_oder,service_oder,carboutique_manage,my_evaluate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view must exist before initView runs, because every lookup there goes through it.
		view = inflater.inflate(R.layout.my_oder_view, container, false); // 加载布局
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Stays null when the user is not logged in, so only the login screen opens and the null
		// check at the end starts nothing more.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.wash_car_oder:
			// The same login check repeats in every case, so no order screen can open for a
			// logged-out user.
			if (!UserDataManager.getInstance().isLogin())
				jumpToLogin();
			else
				intent = new Intent(getActivity(),WashCarOderActivity.class);
			break;
		case R.id.service_oder:
			if (!UserDataManager.getInstance().isLogin())
				jumpToLogin();
			else
				intent = new Intent(getActivity(),ServiceOderActivity.class);
			break;
		case R.id.carboutique_manage:
			if (!UserDataManager.getInstance().isLogin())
				jumpToLogin();
			else
				intent = new Intent(getActivity(),CarBoutiqueOrderListActivity.class);
			break;
		case R.id.manage_receive_address_view:
			if (!UserDataManager.getInstance().isLogin())
				jumpToLogin();
			else
				intent = new Intent(getActivity(),
						ManageReceiveAddressActivity.class);
			break;
		case R.id.my_evaluate:
			if (!UserDataManager.getInstance().isLogin())
				jumpToLogin();
			else
				intent = new Intent(getActivity(),
						MyOderEvaluateListActivity.class);
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	private void jumpToLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int maxTransId) {

	}

	/**
	 * Called only from onCreateView after inflation; an entry added to the layout needs a lookup
	 * here and a matching case in onClick.
	 */
	private void initView() {
		wash_car_oder = view.findViewById(R.id.wash_car_oder);
		service_oder = view.findViewById(R.id.service_oder);
		carboutique_manage = view.findViewById(R.id.carboutique_manage);
		manage_receive_address_view = view.findViewById(R.id.manage_receive_address_view);
		my_evaluate = view.findViewById(R.id.my_evaluate);
		wash_car_oder.setOnClickListener(this);
		service_oder.setOnClickListener(this);
		carboutique_manage.setOnClickListener(this);
		my_evaluate.setOnClickListener(this);
		manage_receive_address_view.setOnClickListener(this);
		initData();
	}

	private void initData() {
	}


}

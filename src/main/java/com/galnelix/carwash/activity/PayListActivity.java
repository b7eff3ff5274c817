/*
 * An activity whose click, title, view and network callbacks are all empty, so it shows nothing
 * and handles no input.
 */
package com.galnelix.carwash.activity;

import android.view.View;

import com.galnelix.data.NetDataDecode;

public class PayListActivity extends SuperActivity {

    @Override
    public void onClick(View arg0) {

    }

    @Override
    public void initTitle() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void onConectOver(NetDataDecode netData, int interfaceCode) {

    }
    
    
    
}

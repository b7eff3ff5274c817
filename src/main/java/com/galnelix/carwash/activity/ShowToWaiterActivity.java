/*
 * Shows the show_waiter_view layout and registers the activity with ZwyContextKeeper; it has no
 * title, click handling, view setup or network work, so every callback is left empty.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;

public class ShowToWaiterActivity extends SuperActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_waiter_view);
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void initTitle()
    {

    }

    @Override
    public void initView()
    {

    }

    @Override
    public void onConectOver(NetDataDecode decode, int what)
    {

    }

}

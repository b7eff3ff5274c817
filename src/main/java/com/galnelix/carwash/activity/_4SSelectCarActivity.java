/*
 * Sends the chosen car brand on to _4SShopsActivity, forwarding this screen's Intent extras as
 * well, such as a store list filter.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;

public class _4SSelectCarActivity extends SelectCarModelActivity {
	
	@Override
	public void selectCarModel(String brandId, String brandName) {
		// createIntent comes from SelectCarModelActivity and is not shown here.
		Intent intent = createIntent(_4SShopsActivity.class);
		intent.putExtra("brand_id", brandId);
		intent.putExtra("brand", brandName);
		// Copies every extra from this screen's own Intent onto the outgoing one.
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
	}
	
}

/*
 * Reuses AdvertisementActivity unchanged except for the title shown when no "title" extra is
 * passed.
 */
package com.galnelix.carwash.activity;

/**
 * Car-insurance quote and partner pages: the "url" extra in a WebView, titled by the "title"
 * extra if one is given.
 */
public class AutoInsuranceCalculatorActivity extends AdvertisementActivity {

	@Override
	String defaultTitle() {
		return "车险计算";
	}
}

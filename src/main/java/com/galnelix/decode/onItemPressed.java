/*
 * Callback passing a pressed item's resource id.
 */
package com.galnelix.decode;

public interface onItemPressed {
	public void onItemPressed(int resourceId);
}

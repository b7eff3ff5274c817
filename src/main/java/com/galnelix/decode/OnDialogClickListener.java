/*
 * Receives "cancel" or "ok" from DialogManager2 after its dialog has been dismissed.
 */
package com.galnelix.decode;

public interface OnDialogClickListener {

	public void onClickListener(String status);
	
}

/*
 * Builds and shows a share dialog from the share_dialog_view layout. The dialog is tied to a
 * SinaShareActivity, which is also the context for the WeChat share helper. Each of the four
 * buttons dismisses the dialog first, then shares, except cancel, which only dismisses.
 */
package com.galnelix.decode;

import android.app.Dialog;
import android.view.View;

import com.galnelix.carwash.R;
import com.galnelix.carwash.wxapi.WeichatShareManager;
import com.galnelix.sina.SinaShareActivity;

public class ShareManager {
		SinaShareActivity activity;
		WeichatShareManager weichatShareManager;
		public ShareManager(SinaShareActivity activity) {
			this.activity = activity;
			weichatShareManager = new WeichatShareManager(activity);
		}
		
		
		public void showSelectDialog(final String information_title,final String des){
			// A new dialog is built on every call.
			final Dialog dialog = new Dialog(activity, R.style.selectorDialog);    //创建Dialog并设置样式主题 
	    	dialog.setContentView(R.layout.share_dialog_view);
	    	
	    	View weichat_monment = dialog.findViewById(R.id.weichat_monment);
	    	weichat_monment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The moments option passes des as both title and description, with true as
					// the last flag. The friend option below uses information_title and false.
					weichatShareManager.shareWebPage("http://www.share.example/share/", des, des, true);
				}
			});
	    	
	    	View weichat_frient = dialog.findViewById(R.id.weichat_frient);
	    	weichat_frient.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					weichatShareManager.shareWebPage("http://www.share.example/share/", information_title, des, false);
				}
			});
	    	
            View sina = dialog.findViewById(R.id.sina);
            sina.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The Sina path appends the fixed share link directly to des with no separator
					// and attaches the share_logo_icon drawable.
					activity.shareTextAndImage(des+"http://www.share.example/share/",R.drawable.share_logo_icon);
				}
			});
            
            View cancle = dialog.findViewById(R.id.cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
				}
			});
	    	dialog.show();
		}
}

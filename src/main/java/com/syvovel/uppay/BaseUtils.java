/*
 * Runs a UnionPay payment from an Android screen. It shows a loading dialog, then uses the
 * returned transaction number to either start the payment control or show an error alert, and
 * finally turns the payment result intent into a notice dialog. progress() must run before
 * handleMessage, because handleMessage reads the dialog that progress() stores. The constructor's
 * builder is used only for the error alert, and onActivityResult takes its own builder.
 */
package com.syvovel.uppay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

public class BaseUtils {

    private Context mContext = null;//上下文环境
    private Activity activity = null;
    private ProgressDialog mLoadingDialog = null;//进度条等待
    private AlertDialog.Builder builder = null;

    /**
     * Passed unchanged as the mode argument of every payment launch.
     */
    private final String mMode = "00";//控制走哪个环境

    /**
     * The context is later cast to Activity when the payment starts, so it must be an Activity.
     */
    public BaseUtils(Context activity, AlertDialog.Builder builder){
        this.mContext = activity;
        this.builder = builder;
    }

    // 进度条等待
    public ProgressDialog progress() {
        mLoadingDialog = ProgressDialog.show(mContext, // context
                "", // title
                "正在努力加载中,请稍候...", // message
                true); // 进度是否是不确定的，这只和创建进度条有关
        return mLoadingDialog;
    }
    /**
     * 处理接收到的服务器请求 tn号，tn 不为 null 时调起银联支付控件
     * @return 始终返回 false
     */
    public boolean handleMessage(String tn){
        String tnStr = "";
        //如果进度条正在显示就关闭
        if ( mLoadingDialog.isShowing() ){
            mLoadingDialog.dismiss();
        }
        // tn 为 null 时提示启动失败
        if( tn == null ){
            builder.setTitle( "错误提示" );
            builder.setMessage( "启动银联控件失败,请重试!" );
            builder.setNegativeButton( "确定",
                    new DialogInterface.OnClickListener() {

                        public void onClick( DialogInterface dialog, int which ) {
                            dialog.dismiss();// 关闭alert对话框架
                        }
                    } );
            AlertDialog dialogAlert = builder.create();// 通过builder实例创建alert对话框实例
            dialogAlert.show();// 显示alert对话框
        }else{
            tnStr = tn;
            // The two null arguments are passed straight through to the library.
            UPPayAssistEx.startPayByJAR( (Activity)mContext, PayActivity.class, null, null, tnStr, mMode);
        }
        // Returns false whether the payment started or the error alert was shown.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, AlertDialog.Builder builder){
        // 支付控件返回字符串:success、fail、cancel
        // 分别代表支付成功，支付失败，支付取消
		if( data == null ){
			return;
		}
        // If pay_result is none of the three known values, msg stays empty and the dialog still
        // shows with no message.
        String msg = "";
        String str1 = data.getExtras().getString("pay_result");
		if( str1.equalsIgnoreCase("success") ){
            msg = "支付成功！";
		}else if( str1.equalsIgnoreCase("fail") ){
            msg = "支付失败！";
		}else if( str1.equalsIgnoreCase("cancel") ){
            msg = "用户取消了支付";
		}
        builder.setTitle( "支付结果通知" );
        builder.setMessage( msg );
        builder.setInverseBackgroundForced( true );
        builder.setNegativeButton( "确定",
                new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                    }
                } );
        builder.create().show();

    }
}

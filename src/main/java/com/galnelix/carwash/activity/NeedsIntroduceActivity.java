/*
 * Shows a fixed help screen of four question-and-answer pairs in one TextView. The text is built
 * as HTML and rendered with Html.fromHtml, and colorFormat greys each answer.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.decode.TitleManager;

public class NeedsIntroduceActivity extends TitleActivity {
	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("业务介绍");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needs_intordoce);
		TextView tv=(TextView) findViewById(R.id.txt_tips);
		// Questions keep the default text color and only the answers are wrapped by colorFormat.
		// The three <br> after each answer leave blank lines between pairs.
		String html="1、我发布的需求没有通过审核怎么办？<br>"
				+colorFormat("答：您可以在详情里面修改需求并且重新发布，我们会再次审核。<br><br><br>")
				+"2、发布的需求失效了怎么办？<br>"
				+colorFormat("答：未得到应答需求将在24小时后自动失效，您可以在列表页面重新发布该需求。<br><br><br>")
				+"3、4S店维修时间的标准是什么？<br>"
				+colorFormat("答：车到店时开始计算，遇到非工作时间顺延。<br><br><br>")
				+"4、怎样才能获得4S店返的美车币？<br>"
				+colorFormat("答：评价以后才可以得到4S店竞标时提供美车币；如果商家没有美车币提供，评价以后是不能得到美车币的。");
		
		tv.setText(Html.fromHtml(html));
		ZwyContextKeeper.addActivity(this);
	}
	
	/**
	 * Wraps info in a font tag with a fixed grey so Html.fromHtml renders it in that color. info
	 * is inserted as is, so markup inside it, such as <br>, still takes effect.
	 */
	private  String colorFormat(String info){
		return  "<font color=\"#a0a1a6\">"+info+"</font>";
	}
}

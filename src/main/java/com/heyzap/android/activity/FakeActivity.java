/*
 * Builds a preview screen in code: a scroll view holding a vertical list with a label, one sample
 * header row and an empty GroupedStreamView. It turns off the notification button and the clearing
 * of the right header section on resume.
 */
package com.heyzap.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.heyzap.android.feedlette.groupedstream.HeaderRow;
import com.heyzap.android.view.GroupedStreamView;

public class FakeActivity extends HeyzapActivity {
	@Override
	public boolean showNotificationButton() {return false;}
	
	@Override
	public boolean clearSectionRightOnResume(){return false;}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		ScrollView scrollView = new ScrollView(this);
	    scrollView.setBackgroundColor(Color.rgb(225, 227, 229));
		setContentView(scrollView);
		
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(list);
		
		TextView text = new TextView(this);
		text.setText("FakeTab");
		text.setPadding(16, 16, 16, 16);
		// setBackgroundColor takes an ARGB int, so the low 0x22 alpha makes this a faint
		// translucent tint.
		text.setBackgroundColor(0x22cc2244);
		list.addView(text);

		HeaderRow headerRow = new HeaderRow(this);
		headerRow.setTitle(Html.fromHtml("Alex did some cool stuff"));
		headerRow.setMetadata("3m \u2022 San Francisco");
		list.addView(headerRow);

		GroupedStreamView df = new GroupedStreamView(this);
		list.addView(df);
	}
}

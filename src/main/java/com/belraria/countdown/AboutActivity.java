/*
 * Shows the about screen and connects its two buttons to AppConnect. One button calls showMore and
 * the other calls checkUpdate, and each passes this activity to both getInstance and the call.
 */
package com.belraria.countdown;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.waps.AppConnect;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// The ids selfapp and checkup must exist in activity_about. If findViewById returns null,
		// the setOnClickListener call that follows throws.
		Button moreAppsButton = findViewById(R.id.selfapp);
		moreAppsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				AppConnect.getInstance(AboutActivity.this).showMore(AboutActivity.this);
				
			}
			
		});
		
		Button checkUpdateButton = findViewById(R.id.checkup);
		checkUpdateButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				AppConnect.getInstance(AboutActivity.this).checkUpdate(AboutActivity.this);
			}
			
		});
		
	}

}

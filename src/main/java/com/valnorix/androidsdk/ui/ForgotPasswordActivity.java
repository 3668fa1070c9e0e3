/*
 * Shows a full-screen, title-less forgot-password screen whose layout is looked up by resource
 * name, and closes itself when the return arrow is tapped. It keeps no state and sends nothing.
 */
package com.valnorix.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valnorix.androidsdk.util.ResourceUtil;

@SuppressLint("NewApi")
public class ForgotPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView, or Android throws, so
		// the window setup comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(ResourceUtil.getResourcesIdByName(ForgotPasswordActivity.this,
				"layout","forgot_password"));
		
		findViewById(ResourceUtil.getResourcesIdByName(ForgotPasswordActivity.this,
				"id", "forgot_password_return_arrow")).
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// LoginActivity opens this screen without finishing itself, so finishing here goes
				// back to the login screen.
				finish();
			}
		});
		
	}
}

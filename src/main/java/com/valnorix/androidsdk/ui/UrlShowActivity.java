/*
 * Shows the page named by the "url" intent extra in a full-screen WebView with JavaScript enabled,
 * and keeps link navigation inside that view. The close icon finishes the activity. The back key
 * steps back through the page history before it leaves the screen.
 */
package com.valnorix.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.valnorix.androidsdk.util.ResourceUtil;

public class UrlShowActivity extends Activity {
	
	private WebView url_webview;
	
	private ImageView url_close_imagevew;
	
	private Handler mHandler = new Handler();
	
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置窗口的风格为无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置窗口的风格为全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "url_show"));
		
		String url = getIntent().getStringExtra("url");
		Log.i("info", "UrlShowActivity  url:  "+url);
		
		url_webview = findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"url_webview"));
		url_close_imagevew = findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"url_close_imagevew"));
		
		WebSettings webSettings = url_webview.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	url_webview.loadUrl(url);
    	// Loading the link here and returning true keeps navigation in this WebView instead of
    	// handing it to another app.
    	url_webview.setWebViewClient(new WebViewClient() {
    		public boolean shouldOverrideUrlLoading(WebView view, String url){
    			view.loadUrl(url);
    			return true;
    		}
    	});
    	
    	url_close_imagevew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UrlShowActivity.this.finish();
			}
		});
	}
	
	// 监听手机上的返回键,设定webview的行为(不让webview直接退出)
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back pages through the WebView history first. With no history left it falls through to
		// the default handling, which finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && url_webview.canGoBack()) {
			url_webview.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}

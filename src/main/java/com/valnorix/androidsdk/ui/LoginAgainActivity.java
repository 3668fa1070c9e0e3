/*
 * Shows a re-login screen that lists saved accounts as "username:cookie" strings and logs in again
 * with the cookie of the chosen one. onCreate only sets the layout. The first window focus runs
 * initWidget, which finds the views, measures the account row, loads the accounts and builds the
 * drop-down popup, then attaches the click listeners. Account selection and deletion come back
 * from OptionsAdapter as Handler messages 1 and 2. The login request runs on a worker thread and
 * reports back as message 3 or 4, so every state change happens in handleMessage on the main
 * thread. The datas list, the cookie field and the stored "currentuser" key tie these steps
 * together.
 */
package com.valnorix.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valnorix.androidsdk.adapter.OptionsAdapter;
import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.util.ConstantUtil;
import com.valnorix.androidsdk.util.HttpTool;
import com.valnorix.androidsdk.util.NetTool;
import com.valnorix.androidsdk.util.ResourceUtil;
import com.valnorix.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.message.BasicNameValuePair;

/**游戏重新登录界面
 */
@SuppressLint("NewApi")
public class LoginAgainActivity extends Activity implements Handler.Callback {

	/**
	 * Holds account_listview; built in initPopupWindow and shown directly under
	 * account_again_layout.
	 */
	private PopupWindow selectPopupWindow = null;
	/**
	 * Receives both handler and the datas list itself, so removals made in handleMessage appear
	 * once notifyDataSetChanged is called.
	 */
	private OptionsAdapter optionsAdapter = null;
	// 下拉绑定的数据源
	private ArrayList<String> datas = new ArrayList<String>();
	/**
	 * Width of account_again_layout, read after layout; the popup takes it so the drop-down is as
	 * wide as the account row.
	 */
	private int pwidth;
	/**
	 * Created in initWidget, which runs from onWindowFocusChanged on the main thread, so messages
	 * from the worker thread and the adapter are handled there.
	 */
	private Handler handler;

	private LinearLayout account_again_layout;
	private TextView account_again_textview;
	private TextView change_account;
	private TextView login_again_forgot_password;

	private ImageView account_drop_imageview;
	private Button login_again_button;
	/** 下拉默认框ListView */
	private ListView account_listview = null;

	private boolean initialized = false;
	/**
	 * Cookie half of the selected "username:cookie" entry; it is sent as the username parameter
	 * and is the first input to the signature.
	 */
	private String cookie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉状态栏   
        // Views are only looked up later, in initWidget, once the window has focus and the layout
        // has real sizes.
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "login_again"));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs initWidget once, on the first focus gain. Before layout, getWidth() returns 0 and
		// the popup would have no width. initialized also keeps the drop-down arrow inert until then.
		if(!initialized){
			initWidget();
			initialized = true;
		}
	}

	private void initWidget() {
		handler = new Handler(this);
		account_again_layout = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_again_layout"));
		account_again_textview = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_again_textview"));
		change_account = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "change_account"));
		login_again_forgot_password = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "login_again_forgot_password"));

		account_drop_imageview = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_drop_imageview"));
		login_again_button = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "login_again_button"));

		// Must run after layout; this is why the whole setup waits for onWindowFocusChanged.
		pwidth = account_again_layout.getWidth();
		// Fills datas and cookie before any listener can fire a login.
		initPopupWindow();
		initListener();
	}

	/**
	 * Picks the shown account: the stored "currentuser" if datas still holds it, otherwise the
	 * last entry in datas. For example, with "alice:abc" stored and present, the row shows "alice"
	 * and cookie becomes "abc". handleMessage calls this again only while datas is non-empty,
	 * since the fallback reads index size()-1.
	 */
	private void initData() {
		String currentuser = ViewUtil.sp.getString("currentuser", "");
		Log.i("info", "currentuser:   " + currentuser.split(":")[0]);
		if(datas.contains(currentuser)){
			account_again_textview.setText(currentuser.split(":")[0]);
			cookie = currentuser.split(":")[1];
		}else{
			// The order of datas follows HashMap iteration in initDatas, so "last" is not tied to
			// when an account was saved.
			account_again_textview.setText(datas.get(datas.size()-1).split(":")[0]);
			cookie = datas.get(datas.size()-1).split(":")[1];
		}
	}

	private void initListener() {
		login_again_forgot_password.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginAgainActivity.this, ForgotPasswordActivity.class));
			}
		});
		// Finishing here means Back from LoginActivity does not return to this screen.
		change_account.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(LoginAgainActivity.this, LoginActivity.class));
				finish();
			}
		});
		account_drop_imageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!initialized) {
					return;
				}
				popupWindowShowing();
			}
		});
		login_again_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!NetTool.isNetworkAvailable(LoginAgainActivity.this)){
					Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "network_unavailable"), Toast.LENGTH_LONG).show();
					return;
				}
				// Built on the main thread and captured as final by the worker thread below.
				final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
				params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
				params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
				// The "2" here matches the last argument passed to getSign further down.
				params.add(new BasicNameValuePair("logintype", "2"));
				params.add(new BasicNameValuePair("device", "android"));
				params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
				params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
				params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(LoginAgainActivity.this)));
				params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(LoginAgainActivity.this)));
				params.add(new BasicNameValuePair("deviceidfa", "-1"));
				params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
				params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(LoginAgainActivity.this)));
				params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(LoginAgainActivity.this)));
				params.add(new BasicNameValuePair("username", cookie));
				params.add(new BasicNameValuePair("sign", ConstantUtil.getSign(cookie, ViewUtil.mGameid, "", "2")));
				Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "loging"), Toast.LENGTH_SHORT).show();
				// The request runs off the main thread; its result goes back through handler so
				// views are only touched on the main thread.
				new Thread() {
					public void run() {
						Message message = handler.obtainMessage();
						try {
							String loginResult = HttpTool.getRequestInfo("https://api.gamesdk.example/sdk.login.php", params, 2);
							Log.i("info", "loginResult received");
							message.obj = loginResult;
							// Code 3 carries the raw response string in obj; code 4 below signals
							// an IOException and has no payload.
							message.what = 3;
							handler.sendMessage(message);
						} catch (IOException e) {
							message.what = 4;
							handler.sendMessage(message);
						}
					}
				}.start();
				
			}
		});
	}

	/**
	 * Rebuilds datas from the saved username-to-cookie map as "key:value" strings; clearing first
	 * keeps repeated calls from adding duplicates.
	 */
	private void initDatas(){
		datas.clear();
		HashMap<String, String> map = ViewUtil.queryUsernameAndCookie();
		Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> next = iterator.next();
			datas.add(next.getKey() + ":" + next.getValue());
		}
	}
	

	private void initPopupWindow() {
		initDatas();
		initData();
		View loginwindow = getLayoutInflater().inflate(ResourceUtil.getResourcesIdByName(this, "layout", "options"), null);
		account_listview = loginwindow.findViewById(ResourceUtil.getResourcesIdByName(this, "id", "account_listview"));

		optionsAdapter = new OptionsAdapter(this, handler, datas);
		account_listview.setAdapter(optionsAdapter);

		// Focusable, so the popup takes touches while open; with outside touches enabled and a
		// non-null background, a tap outside dismisses it.
		selectPopupWindow = new PopupWindow(loginwindow, pwidth, LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void popupWindowShowing() {
		// The -3 vertical offset lifts the popup slightly so it overlaps the bottom edge of the
		// row.
		selectPopupWindow.showAsDropDown(account_again_layout, 0, -3);
	}

	public void dismiss() {
		selectPopupWindow.dismiss();
	}
	
	/**
	 * Dispatches on what: 1 is a selection and 2 a deletion from the adapter (indexes in the
	 * Bundle), 3 is a login response and 4 a network failure. Returning false lets Handler's own
	 * handleMessage run afterwards.
	 */
	@Override
	public boolean handleMessage(Message message) {
	Bundle data = message.getData();
		switch (message.what) {
			case 1:
				int selIndex = data.getInt("selIndex");
				// For example, with selIndex 1 and datas ["alice:abc", "bob:def"], the row shows
				// "bob" and cookie becomes "def".
				account_again_textview.setText(datas.get(selIndex).split(":")[0]);
	    		cookie = datas.get(selIndex).split(":")[1];
				dismiss();
				break;
			case 2:
				int delIndex = data.getInt("delIndex");
				
				// Read before removal so its cookie and username are still available for the
				// checks below.
				String deletedEntry = datas.get(delIndex);
				datas.remove(delIndex);
				// Only deleting the account currently shown changes the selection: if others
				// remain, initData chooses again, otherwise the user is sent to LoginActivity.
				if(deletedEntry.split(":")[1].equals(cookie)){
					if(datas.size()>0){
						//更新account_again_textview
						initData();
					}else{
						//隐藏当前Activity
						startActivity(new Intent(this, LoginActivity.class));
						finish();
					}
				}
				
				if(datas.size()==0){
					dismiss();
				}
				
				// The stored map is kept apart from datas, so it is reloaded, the deleted username
				// is removed, and the map is written back.
				HashMap<String, String> map = ViewUtil.queryUsernameAndCookie();
				if(map.containsKey(deletedEntry.split(":")[0])){
					map.remove(deletedEntry.split(":")[0]);
					// "currentuser" is cleared only when the deleted account is the active one.
					if (deletedEntry.equals(ViewUtil.sp.getString("currentuser", ""))) {
						ViewUtil.sp.edit().putString("currentuser", "").commit();
					}
				}
				ViewUtil.putUsernameAndCookie2sp(map);
				// The adapter holds the same datas list, so this refreshes the popup rows after
				// the removal.
				optionsAdapter.notifyDataSetChanged();
				break;
			case 3:
				//自动登录
				String loginResult = (String) message.obj;
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				if("ok".equals(loginResultBean.getLoginresult())){
					ViewUtil.notifyLoginResult(loginResult.split(":")[3] + ":" + ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					// Making the new account "currentuser" means initData shows it first the next
					// time this screen opens.
					ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername() + ":" + loginResultBean.getCookie()).commit();
					finish();
				}else{
					showLoginError(loginResultBean.getErrorinfo());
				}
				break;
			case 4:
				Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "network_not_good"), Toast.LENGTH_LONG).show();
				break;
		}
		return false;
	}

	/**
	 * 解析登录请求响应码
	 */
	private LoginResultBean parseLoginResult(String loginResult_str) {
		// A null or empty response leaves every field null, so the caller's "ok" check fails and
		// showLoginError gets null.
		LoginResultBean loginResultBean = new LoginResultBean();
		if(!"".equals(loginResult_str)&&loginResult_str!=null){
			String[] split = loginResult_str.split(":");
			loginResultBean.setLoginresult(split[0]);
			if("ok".equals(split[0])){
				loginResultBean.setUserid(split[1]);
				loginResultBean.setUsername(split[2]);
				loginResultBean.setCookie(split[3]);
			}else{
				loginResultBean.setErrorinfo(split[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * 登录错误码处理
	 */
	private void showLoginError(String loginResult_error) {
		// Maps server error codes to string resources; codes not listed here (for example "10")
		// and null show no toast.
		if("1".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "signature_failed"), Toast.LENGTH_LONG).show();
		}else if("2".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "timestamp_expires"), Toast.LENGTH_LONG).show();
		}else if("3".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "parameter_not_formatted"), Toast.LENGTH_LONG).show();
		}else if("4".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "user_locked"), Toast.LENGTH_LONG).show();
		}else if("5".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "illegal_user"), Toast.LENGTH_LONG).show();
		}else if("6".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "u_p_not_pass"), Toast.LENGTH_LONG).show();
		}else if("7".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "cookie_fail"), Toast.LENGTH_LONG).show();
		}else if("8".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "password_error_five"), Toast.LENGTH_LONG).show();
		}else if("9".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "phone_not_land"), Toast.LENGTH_LONG).show();
		}else if("11".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "account_not_activated"), Toast.LENGTH_LONG).show();
		}else if("998".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "sdk_disabled"), Toast.LENGTH_LONG).show();
		}else if("999".equals(loginResult_error)){
			Toast.makeText(LoginAgainActivity.this, ResourceUtil.getResourcesIdByName(LoginAgainActivity.this, "string", "system_abnormality"), Toast.LENGTH_LONG).show();
		}
	}

}

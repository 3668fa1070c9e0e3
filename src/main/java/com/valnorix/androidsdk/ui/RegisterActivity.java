/*
 * Runs the account registration screen. The username is checked locally by two regular
 * expressions, and the server is asked whether it is free when the account field loses focus. A
 * tap on register posts the registration and, on success, logs in at once with the same
 * credentials. Network calls run on plain worker threads that post to handler with codes 1
 * (network error), 2 (availability reply), 3 (registration failure) and 4 (login reply). The
 * handler updates views, shows toasts or finishes. Server replies are colon-separated strings
 * whose first field is the status. The listeners and the handler share username, password and
 * usernameFlag.
 */
package com.valnorix.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.util.ConstantUtil;
import com.valnorix.androidsdk.util.HttpTool;
import com.valnorix.androidsdk.util.ResourceUtil;
import com.valnorix.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity {
	
	// 账户编辑框
	private EditText register_account_edittext;
	// 密码编辑框
	private EditText register_password_edittext;
	// 立即注册按钮
	private Button register_now_button;
	// 账户编辑框右侧的错误图标
	private ImageView register_account_imageview;
	// 返回登录界面的返回图标
	private ImageView return_arrow;
	// 服务条款复选框
	private CheckBox terms_of_service;
	// 服务条款链接文本框
	private TextView service_link;
	
	/**
	 * Last trimmed account and password text, written by the focus listener and the register
	 * click. The worker threads read these fields when they build their login parameters, not when
	 * the thread starts.
	 */
	String username;
	String password;
	
	/**
	 * 1 after a username failed the local format check, 0 after the register click passed it.
	 * showErrorResultInfo reads it to choose the message for registration error code 4.
	 */
	private int usernameFlag = 0;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置窗口的风格为无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置窗口的风格为全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must run before content is set, so this call comes after the window
		// setup. The layout id is looked up by name at runtime rather than through a generated R
		// constant.
		setContentView(ResourceUtil.getResourcesIdByName(this, "layout", 
				"register"));
		
		// initView must run first, because the listeners are attached to the view fields it fills,
		// and those are null until then.
		initView();
		
		initListener();
	}
	
	// 获取控件及控件对象
	private void initView() {
		register_account_edittext = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"register_account_edittext"));
		register_password_edittext = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"register_password_edittext"));
		register_now_button = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"register_now_button"));
		register_account_imageview = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"register_account_imageview"));
		return_arrow = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
						"return_arrow"));
		terms_of_service = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"terms_of_service"));
		service_link = 
				findViewById(ResourceUtil.getResourcesIdByName(this, "id", 
				"service_link"));
	}
	
	// 为各个对象设置监听
	private void initListener() {
		// 服务条款的点击事件
		service_link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the terms page in whichever app handles ACTION_VIEW for the link. If no
				// app can handle it, startActivity throws ActivityNotFoundException.
				Intent intent = new Intent();        
		        intent.setAction("android.intent.action.VIEW");    
		        //指定要跳转的网址
		        Uri content_url = Uri.parse("http://www.gamesdk.example/notice.html");   
		        intent.setData(content_url);  
		        startActivity(intent);
			}
		});
		
		// 返回图标的点击事件,点击后返回到登录界面
		return_arrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Starts the login screen explicitly and finishes this one, so the registration
				// screen is not left on the back stack.
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				finish();
			}
		});
		
		// 账户编辑框的焦点监听
		register_account_edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both focus gain and focus loss and always re-reads the text. Both
				// branches below act only once the field no longer has focus.
				username = register_account_edittext.getText().toString().trim();
				
				// 判定当账户编辑框没有焦点时用户名是否符合标准
				if (!register_account_edittext.hasFocus() && 
						(!checkUsername(username) && !checkUsernameIsEmail(username))) {
					usernameFlag = 1;
					
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"account_regular"), 
							Toast.LENGTH_LONG).show();
					register_account_imageview.setVisibility(View.VISIBLE);
					// The button stays unclickable until handleUserverifyResult receives an "ok"
					// reply.
					register_now_button.setClickable(false);
					
					return;
				}
				
				// 判定用户名是否可用的情况
				if (!register_account_edittext.hasFocus() && 
						!"".equals(username) && username != null) {
					// Parameters for the availability check; the sign value is built from the
					// username and the game id.
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
					params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(RegisterActivity.this)));
					params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(RegisterActivity.this)));
					params.add(new BasicNameValuePair(
							"sign", ConstantUtil.getSign(username,ViewUtil.mGameid)));
					
					// Network I/O has to stay off the main thread, which throws
					// NetworkOnMainThreadException for it. The reply goes back through handler as
					// what 2, and an IOException sends what 1.
					Thread thread = new Thread() {
						public void run() {
							try {
								String userverifyResult = HttpTool.getRequestInfo(
										"https://api.gamesdk.example/sdk.userverify.php", params, 2);
								
								Message message = handler.obtainMessage();
								message.what = 2;
								message.obj = userverifyResult;
								handler.sendMessage(message);
							} catch (IOException e) {
								// 以下为网络异常的处理
								handler.sendEmptyMessage(1);
							}
						}
					};
					thread.start();
				}
			}
		});
		
		// 立即注册按钮的点击监听
		register_now_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both fields are re-read on click instead of trusting the values captured by the
				// focus listener.
				password = register_password_edittext.getText().toString().trim();
				username = register_account_edittext.getText().toString().trim();
				
				Log.i("info", "username:   " + username);
				
				// 判定用户名是否符合标准
				if ((!checkUsername(username) && !checkUsernameIsEmail(username)) 
						|| "".equals(username) || username == null) {
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"account_regular"), 
							Toast.LENGTH_LONG).show();
					usernameFlag = 1;
					return;
				}
				usernameFlag = 0;
				
				// 密码是否合法,密码长度在6-20位之间
				if(password.length() < 6 || password.length() > 20) {
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"password_regular"), 
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// 判断服务条款选择框的情况
				if(!terms_of_service.isChecked()) {
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"note_of_service"), 
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// Registration parameters. deviceidfa is always "-1", and the sign covers the
				// username, password and game id.
				final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("f", ViewUtil.mF));
				params.add(new BasicNameValuePair("device","android"));
				params.add(new BasicNameValuePair("devicetype", ConstantUtil.getDevicetype()));
				params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
				params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(RegisterActivity.this)));
				params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(RegisterActivity.this)));
				params.add(new BasicNameValuePair("deviceidfa", "-1"));
				params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
				params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
				params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(RegisterActivity.this)));
				params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(RegisterActivity.this)));
				params.add(new BasicNameValuePair("sign", 
						ConstantUtil.getSign(username, password, ViewUtil.mGameid)));
				
				Thread thread = new Thread() {
					public void run() {
						try {
							String regResult = 
									HttpTool.getRequestInfo(
											"https://api.gamesdk.example/sdk.reg.php", params, 2);
							
							// 这里对注册结果进行处理
							String regStatus = regResult.split(":")[0];
							if(regStatus.equals("fail")) {
								Message message = handler.obtainMessage();
								
								// 注册失败的标记
								message.what = 3;
								
								message.obj = regResult;
								
								handler.sendMessage(message);
							} else {
								// 注册成功后调用登陆接口
								final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("timestamp", ConstantUtil.getTimestamp()));
								params.add(new BasicNameValuePair("serverid", ViewUtil.mServerid));
								params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
								params.add(new BasicNameValuePair("logintype", "1"));
								params.add(new BasicNameValuePair("device","android"));
								params.add(new BasicNameValuePair("devicetype",ConstantUtil.getDevicetype()));
								params.add(new BasicNameValuePair("deviceversion", ConstantUtil.getDeviceversion()));
								params.add(new BasicNameValuePair("deviceudid", ConstantUtil.getDeviceudid(RegisterActivity.this)));
								params.add(new BasicNameValuePair("devicemac", ConstantUtil.getDevicemac(RegisterActivity.this)));
								params.add(new BasicNameValuePair("deviceidfa","-1"));
								params.add(new BasicNameValuePair("appversion", ViewUtil.mAppversion));
								params.add(new BasicNameValuePair("sdktitle",ConstantUtil.getSdktitle(RegisterActivity.this)));
								params.add(new BasicNameValuePair("sdkversion",ConstantUtil.getSdkversion(RegisterActivity.this)));
								// 这里的username和password是当前编辑对象的值
								params.add(new BasicNameValuePair("username",username));
								params.add(new BasicNameValuePair("password",password));
								params.add(new BasicNameValuePair("sign", 
										ConstantUtil.getSign(username, ViewUtil.mGameid, password, "1")));
								
								String loginResult = HttpTool.getRequestInfo(
										"https://api.gamesdk.example/sdk.login.php", params, 2);
								
								// The raw login reply is passed unparsed; case 4 of the handler
								// parses it.
								Message message = handler.obtainMessage();
								message.obj = loginResult;
								message.what = 4;
								handler.sendMessage(message);
							}
						} catch (IOException e) {
							// 以下为网络异常的处理
							handler.sendEmptyMessage(1);
						}
					}
				};
				thread.start();
				
			}
		});
	}
	
	// 验证字符串是否为email
	private boolean checkUsernameIsEmail(String string) {
		boolean flag = false;
		
		try {
			String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(string);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		
		Log.i("info", "checkUsernameIsEmail flag:   " + flag);
		
		return flag;
	}

	// 验证用户名是否为5-18位的小写字母、数字或_@.-
	private boolean checkUsername(String string) {
		boolean flag = false;
		
		try {
			String check = "^[a-z\\d\\_\\@\\.\\-]{5,18}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(string);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		
		Log.i("info", "checkUsername flag:   " + flag);
		
		return flag;
	}
	
	/**
	 * The handler is created during activity construction on the main thread. The no-argument
	 * Handler binds to that thread's Looper, so handleMessage runs where views and toasts may be
	 * touched.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 网络异常的处理
			case 1:
				Toast.makeText(RegisterActivity.this, 
						ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
								"network_not_good"), 
						Toast.LENGTH_LONG).show();
				break;
			
			// userverify响应结果的处理
			case 2:
				String userverifyResult = (String) msg.obj;
				handleUserverifyResult(userverifyResult);
				break;
				
			// reg响应结果的处理
			case 3:
				String regResult = (String) msg.obj;
				handleRegResult(regResult);
				break;
			
			// 登陆请求的响应结果的处理
			case 4:
				String loginResult = (String) msg.obj;
								
				// An empty reply yields a bean with no status. That takes the else branch with a
				// null error code, which matches nothing in showLoginError, so no message appears.
				LoginResultBean loginResultBean = parseLoginResult(loginResult);
				
				// 判断用户名和密码通行性,进行验证
				if ("ok".equals(loginResultBean.getLoginresult())) {
					// Field 3 of an "ok" reply is the cookie. For "ok:12:alice:abc" this notifies
					// "abc:" followed by ViewUtil.login_extradata.
					ViewUtil.notifyLoginResult(loginResult.split(":")[3] +":"+ViewUtil.login_extradata);
					ViewUtil.saveUsernameAndCookie(loginResultBean);
					
					// 保存登陆成功的用户名和cookie到sp中
					ViewUtil.sp.edit().putString("currentuser", loginResultBean.getUsername() +
							":"+loginResultBean.getCookie()).commit();
					
					// After a successful login the screen closes instead of returning to the login
					// screen.
					RegisterActivity.this.finish();
				} else {
					showLoginError(loginResultBean.getErrorinfo());
				}
				break;

			default:
				break;
			}
		}
	};
	
	// 解析登录结果
	private LoginResultBean parseLoginResult(String loginResult) {
		// For an "ok" status the reply must carry userid, username and cookie in fields 1 to 3.
		// Otherwise field 1 is taken as the error code, so "fail:6" sets errorinfo to "6".
		LoginResultBean loginResultBean = new LoginResultBean();
		if ("".equals(loginResult) || loginResult == null) {
			return loginResultBean;
		}
		
		String[] split_loginResult = loginResult.split(":");
		
		loginResultBean.setLoginresult(split_loginResult[0]);
		
		if ("ok".equals(split_loginResult[0])) {
			loginResultBean.setUserid(split_loginResult[1]);
			loginResultBean.setUsername(split_loginResult[2]);
			loginResultBean.setCookie(split_loginResult[3]);
		} else {
			loginResultBean.setErrorinfo(split_loginResult[1]);
		}
		
		return loginResultBean;
	}
	
	// 根据errorcode,显示对应的错误信息
	private void showLoginError(String errorCode) {
		// Maps login error codes to string resources. Any code not listed here, such as "10",
		// shows no message.
		if ("1".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"signature_failed"), 
					Toast.LENGTH_LONG).show();
		} else if ("2".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"timestamp_expires"), 
					Toast.LENGTH_LONG).show();
		} else if ("3".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"parameter_not_formatted"), 
					Toast.LENGTH_LONG).show();
		} else if ("4".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"user_locked"), 
					Toast.LENGTH_LONG).show();
		} else if ("5".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"illegal_user"), 
					Toast.LENGTH_LONG).show();
		} else if ("6".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"u_p_not_pass"), 
					Toast.LENGTH_LONG).show();
		} else if ("7".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"cookie_fail"), 
					Toast.LENGTH_LONG).show();
		} else if ("8".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"password_error_five"), 
					Toast.LENGTH_LONG).show();
		} else if ("9".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"phone_not_land"), 
					Toast.LENGTH_LONG).show();
		}else if ("11".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"account_not_activated"), 
					Toast.LENGTH_LONG).show();
		} else if ("998".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"sdk_disabled"), 
					Toast.LENGTH_LONG).show();
		} else if ("999".equals(errorCode)) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"system_abnormality"), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	// 处理注册请求返回的结果
	private void handleRegResult(String regResult) {
		// Flag 1 marks the registration context for showErrorResultInfo.
		String[] split = regResult.split(":");
		
		showErrorResultInfo(split, 1);
	}
	
	// 处理userverify回调结果
	private void handleUserverifyResult(String userverifyResult) {
		String[] split = userverifyResult.split(":");
		
		// Only "ok" hides the error icon and makes the register button clickable again. Any other
		// status disables it and shows the error with flag 0, the availability context.
		if("ok".equals(split[0])) {
			register_account_imageview.setVisibility(View.GONE);
			register_now_button.setClickable(true);
		} else {
			register_now_button.setClickable(false);
			register_account_imageview.setVisibility(View.VISIBLE);
			
			showErrorResultInfo(split, 0);
		}
		
	}

	// 根据用户名验证和注册的结果的errorcode,显示对应的错误信息
	private void showErrorResultInfo(String[] split, int flag) {
		// split[1] holds the error code. Codes 1, 2, 3, 998 and 999 give the same message in both
		// contexts, and unlisted codes show nothing.
		if("1".equals(split[1])) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"signature_failed"), 
					Toast.LENGTH_LONG).show();
		} else if("2".equals(split[1])) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"timestamp_expires"), 
					Toast.LENGTH_LONG).show();
		} else if("3".equals(split[1])) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"parameter_not_formatted"), 
					Toast.LENGTH_LONG).show();
		} else if("4".equals(split[1])) {
			// Code 4 depends on the caller. From the availability check (flag 0) it means the name
			// is taken. From registration (flag 1) it shows the format message if usernameFlag is
			// 1, and otherwise a generic failure.
			if (flag == 0) {
				Toast.makeText(RegisterActivity.this, 
						ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
								"username_is_used"), 
						Toast.LENGTH_LONG).show();
			} else if (flag == 1) {
				if (usernameFlag == 1) {
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"account_regular"), 
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(RegisterActivity.this, 
							ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
									"register_fail"), 
							Toast.LENGTH_LONG).show();
				}
				
			}
		} else if ("998".equals(split[1])) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"sdk_disabled"), 
					Toast.LENGTH_LONG).show();
		} else if ("999".equals(split[1])) {
			Toast.makeText(RegisterActivity.this, 
					ResourceUtil.getResourcesIdByName(RegisterActivity.this, "string", 
							"system_abnormality"), 
					Toast.LENGTH_LONG).show();
		}
	}
}

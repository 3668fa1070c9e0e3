/*
 * Collects a username and password, sends them with device and game details to the login endpoint
 * on a worker thread, and handles the reply on the main thread through a Handler. The worker posts
 * what=1 with the raw reply string, or what=2 on IOException. handleMessage splits the
 * colon-separated reply with parseLoginResult, then either reports success through ViewUtil and
 * finishes, or turns the error code into a toast in showLoginError. initView must run before
 * initListener, because the listeners attach to the views it finds. The forgot-password link opens
 * a screen on top of this one, while register replaces this activity with RegisterActivity.
 */
package com.valnorix.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.util.ConstantUtil;
import com.valnorix.androidsdk.util.HttpTool;
import com.valnorix.androidsdk.util.NetTool;
import com.valnorix.androidsdk.util.ResourceUtil;
import com.valnorix.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class LoginActivity extends Activity {

	/**
	 * View fields stay null until initView fills them; the click listeners and handleMessage read
	 * them afterwards.
	 */
	private EditText account_edittext;
	private EditText password_edittext;
	private CheckBox remember_password;
	private TextView login_forgot_password;
	private Button login_button;
	private Button register_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResourceUtil.getResourcesIdByName(LoginActivity.this,
				"layout", "login"));

		initView();

		initListener();
	}

	/**
	 * Each view id is resolved at runtime from its resource name through ResourceUtil rather than
	 * from generated R constants.
	 */
	private void initView() {
		account_edittext = findViewById(ResourceUtil
				.getResourcesIdByName(LoginActivity.this,
						"id", "account_edittext"));

		password_edittext = findViewById(ResourceUtil
				.getResourcesIdByName(LoginActivity.this,
						"id", "password_edittext"));

		remember_password = findViewById(ResourceUtil
				.getResourcesIdByName(LoginActivity.this,
						"id", "remember_password"));

		login_button = findViewById(ResourceUtil.getResourcesIdByName(
				LoginActivity.this, "id", "login_button"));

		register_button = findViewById(ResourceUtil
				.getResourcesIdByName(LoginActivity.this,
						"id", "register_button"));

		login_forgot_password = findViewById(ResourceUtil
				.getResourcesIdByName(LoginActivity.this,
						"id", "login_forgot_password"));

	}

	private void initListener() {
		login_forgot_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this,
						ForgotPasswordActivity.class));
			}
		});

		register_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);

				LoginActivity.this.finish();

			}
		});

		login_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declared final so the anonymous worker thread below can read it; the full
				// request is built before any input is checked.
				final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

				params.add(new BasicNameValuePair("timestamp",
						ConstantUtil.getTimestamp()));

				params.add(new BasicNameValuePair("gameid",
						ViewUtil.mGameid));

				params.add(new BasicNameValuePair("serverid",
						ViewUtil.mServerid));

				// The same literal "1" is also the last argument to getSign below, together with
				// the username, game id and password.
				params.add(new BasicNameValuePair("logintype", "1"));

				params.add(new BasicNameValuePair("device", "android"));

				params.add(new BasicNameValuePair("devicetype",
						ConstantUtil.getDevicetype()));

				params.add(new BasicNameValuePair("deviceversion",
						ConstantUtil.getDeviceversion()));

				params.add(new BasicNameValuePair("deviceudid",
						ConstantUtil.getDeviceudid(LoginActivity.this)));

				params.add(new BasicNameValuePair("devicemac",
						ConstantUtil.getDevicemac(LoginActivity.this)));

				params.add(new BasicNameValuePair("deviceidfa", "-1"));

				params.add(new BasicNameValuePair("appversion",
						ViewUtil.mAppversion));

				params.add(new BasicNameValuePair("sdktitle",
						ConstantUtil.getSdktitle(LoginActivity.this)));

				params.add(new BasicNameValuePair("sdkversion",
						ConstantUtil.getSdkversion(LoginActivity.this)));

				// Trimming turns input of only spaces into "", so it fails the empty checks below.
				String username = account_edittext.getText().toString().trim();

				String password = password_edittext.getText().toString().trim();

				params.add(new BasicNameValuePair("username",
						username));

				params.add(new BasicNameValuePair("password",
						password));

				params.add(new BasicNameValuePair("sign", ConstantUtil
						.getSign(username, ViewUtil.mGameid, password, "1")));

				// Each check shows its own toast and returns, so an empty field or no network
				// means no thread is started and no request is sent.
				if ("".equals(username) || username == null) {
					Toast.makeText(
							LoginActivity.this,
							ResourceUtil.getResourcesIdByName(
									LoginActivity.this, "string",
									"username_not_empty"), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if ("".equals(password) || password == null) {
					Toast.makeText(
							LoginActivity.this,
							ResourceUtil.getResourcesIdByName(
									LoginActivity.this, "string",
									"password_not_empty"), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!NetTool.isNetworkAvailable(LoginActivity.this)) {
					Toast.makeText(
							LoginActivity.this,
							ResourceUtil.getResourcesIdByName(
									LoginActivity.this, "string",
									"network_unavailable"), Toast.LENGTH_LONG)
							.show();
					return;
				}

				Toast.makeText(
						LoginActivity.this,
						ResourceUtil.getResourcesIdByName(LoginActivity.this,
								"string", "loging"),
						Toast.LENGTH_SHORT).show();

				// The request runs off the main thread because Android forbids network I/O there;
				// the result goes back through handler because views may only be touched on the
				// main thread.
				new Thread() {

					@Override
					public void run() {

						// The message is taken from handler, so sendMessage delivers it to
						// handleMessage whichever branch sets what.
						Message message = handler.obtainMessage();

						try {

							String loginResult = HttpTool.getRequestInfo(
									"https://api.gamesdk.example/sdk.login.php", params, 2);

							// only the status part is logged, the rest carries the session cookie
							Log.i("info", "loginResult:    "
									+ (loginResult == null ? null : loginResult.split(":")[0]));
							// obj may be null here; handleMessage then gets an empty bean from
							// parseLoginResult.
							message.obj = loginResult;
							message.what = 1;
							handler.sendMessage(message);
						} catch (IOException e) {
							// obj stays unset on IOException, so case 2 only shows the
							// network_not_good toast.
							message.what = 2;
							handler.sendMessage(message);
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Built as a field with the no-argument constructor, so it binds to the looper of the thread
	 * creating the activity, which is the main thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			String loginInfo;

			switch (msg.what) {

			case 1:

				loginInfo = (String) msg.obj;

				// For a null or empty reply the bean's loginresult stays null, so control reaches
				// the else branch and showLoginError gets null, which matches no code and shows
				// nothing.
				LoginResultBean loginResultBean = parseLoginResult(loginInfo);

				if ("ok".equals(loginResultBean.getLoginresult())) {

					// For a reply "ok:42:alice:abc", index 3 is the cookie, so observers receive
					// "abc:" followed by ViewUtil.login_extradata.
					ViewUtil.notifyLoginResult(loginInfo.split(":")[3] + ":"
							+ ViewUtil.login_extradata);

					// Only with the checkbox ticked is the account stored, and "currentuser" is
					// written as "username:cookie", e.g. "alice:abc"; commit writes synchronously
					// on the main thread.
					if (remember_password.isChecked()) {
						ViewUtil.saveUsernameAndCookie(loginResultBean);

						ViewUtil.sp.edit()
								.putString(
										"currentuser",
										loginResultBean.getUsername() + ":"
												+ loginResultBean.getCookie())
								.commit();
					}

					// The activity closes only on success; on an error it stays open so the user
					// can try again.
					LoginActivity.this.finish();
				} else {
					showLoginError(loginResultBean.getErrorinfo());
				}
				break;

			case 2:
				Toast.makeText(LoginActivity.this, ResourceUtil
						.getResourcesIdByName(LoginActivity.this,
								"string", "network_not_good"),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Splits on ':' and stores the first part as the result; "ok" needs at least four parts
	 * (userid, username, cookie), and any other status takes part two as the error code, e.g.
	 * "fail:6" gives errorinfo "6". A reply with too few parts throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	private LoginResultBean parseLoginResult(String loginInfo) {
		LoginResultBean loginResultBean = new LoginResultBean();

		if (!"".equals(loginInfo) && loginInfo != null) {
			String[] loginResults = loginInfo.split(":");

			loginResultBean.setLoginresult(loginResults[0]);

			if ("ok".equals(loginResults[0])) {
				loginResultBean.setUserid(loginResults[1]);
				loginResultBean.setUsername(loginResults[2]);
				loginResultBean.setCookie(loginResults[3]);
			} else {
				loginResultBean.setErrorinfo(loginResults[1]);
			}
		}
		return loginResultBean;
	}

	/**
	 * Maps the codes 1 to 9, 11, 998 and 999 to string resources shown as long toasts, e.g. "8"
	 * shows password_error_five; any other code, and null, shows nothing.
	 */
	private void showLoginError(String error) {
		if ("1".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "signature_failed"),
					Toast.LENGTH_LONG).show();
		} else if ("2".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "timestamp_expires"),
					Toast.LENGTH_LONG).show();
		} else if ("3".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "parameter_not_formatted"),
					Toast.LENGTH_LONG).show();
		} else if ("4".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "user_locked"),
					Toast.LENGTH_LONG).show();
		} else if ("5".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "illegal_user"),
					Toast.LENGTH_LONG).show();
		} else if ("6".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "u_p_not_pass"),
					Toast.LENGTH_LONG).show();
		} else if ("7".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "cookie_fail"),
					Toast.LENGTH_LONG).show();
		} else if ("8".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "password_error_five"),
					Toast.LENGTH_LONG).show();
		} else if ("9".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "phone_not_land"),
					Toast.LENGTH_LONG).show();
		} else if ("11".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "account_not_activated"),
					Toast.LENGTH_LONG).show();
		} else if ("998".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "sdk_disabled"),
					Toast.LENGTH_LONG).show();
		} else if ("999".equals(error)) {
			Toast.makeText(
					LoginActivity.this,
					ResourceUtil.getResourcesIdByName(LoginActivity.this,
							"string", "system_abnormality"),
					Toast.LENGTH_LONG).show();
		}
	}
}

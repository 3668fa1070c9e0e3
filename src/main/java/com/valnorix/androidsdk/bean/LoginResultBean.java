/*
 * Holds the fields of one login reply as plain getters and setters, with no parsing of its own;
 * ViewUtil.saveUsernameAndCookie reads only the username and the cookie.
 */
package com.valnorix.androidsdk.bean;

/**
 * One login reply, "ok:userid:username:cookie" or "<result>:<errorinfo>", split into its parts.
 */
public class LoginResultBean {

	private String loginresult;
	private String userid;
	private String username;
	/**
	 * Stored against the username; LoginTest expects the game's login result to be this cookie,
	 * then ':', then the extradata.
	 */
	private String cookie;
	private String errorinfo;

	public String getLoginresult() {
		return loginresult;
	}

	public void setLoginresult(String loginresult) {
		this.loginresult = loginresult;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getErrorinfo() {
		return errorinfo;
	}

	public void setErrorinfo(String errorinfo) {
		this.errorinfo = errorinfo;
	}
}

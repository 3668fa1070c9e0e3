/*
 * Callback contract of five methods, each receiving the outcome of a different operation as a
 * single String.
 */
package com.valnorix.androidsdk.interf;

public interface IKXResultObserver 
{
	void loginResult(String loginResult);
	
	void logoutResult(String logoutResult);
	
	void startsResult(String startsResult);
	
	void addroleResult(String addroleResult);
	
	void iospayResult(String iospayResult);
}

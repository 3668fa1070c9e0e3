package com.valnorix.androidsdk.interf;

/**
 * Callbacks that receive each SDK operation's outcome as a single result string.
 */
public abstract interface IKXResultObserver 
{
	public abstract void loginResult(String loginResult);
	
	public abstract void logoutResult(String logoutResult);
	
	public abstract void startsResult(String startsResult);
	
	public abstract void addroleResult(String addroleResult);
	
	public abstract void iospayResult(String iospayResult);
}

/*
 * Script loading contract: offline check, loading an app by name, and an expiry flag.
 */
package com.lanlerex.core.service;

public interface IScriptLoader {
	boolean isOffline();
	String loadApp(String name);
	void setExpired(boolean expired);
}

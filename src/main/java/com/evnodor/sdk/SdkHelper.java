/*
 * Holds the platform layer that SdkActivity forwards to, plus a callback through which results can
 * reach the game engine. Every operation here has an empty body, and the two boolean queries,
 * isWXAppInstalled and advReady, return false.
 */
package com.evnodor.sdk;

import android.app.Activity;
import android.content.Context;

public class SdkHelper {
	/**
	 * Holds the callback last passed to setSdkCallback; it stays null until that is called.
	 */
	public static sdkCallback _sdkCb;

	public interface sdkCallback {
		void evalUnity(String tag, String method, String data);
		void evalJS(String jsScript);
	}

	public static void setSdkCallback(sdkCallback sdkcb) {
		_sdkCb = sdkcb;
	}

	static public void init(Activity gameactivity, Context gamecontext, Context ctx) {}
	static public boolean isWXAppInstalled() {return false;}
	static public void login(String ps) {}
	static public void logout(String ps) {}
	static public void pay(String ps) {}
	static public void wxAuth(String state) {}
	static public void advInit(String ps) {}
	static public boolean advReady(String adType, String adPlace) {return false;}
	static public void advShow(String adType, String adPlace) {}
	static public void sdkPay(String ps) {}
	static public void iapQuery(String ps) {}
	static public void iapConsume(String ps) {}
	static public void sendWXText(String text, int gameScene) {}
	static public void sendWXLink(String title, String desc, String url, String imageUrl, String thumbPath, int gameScene) {}
}

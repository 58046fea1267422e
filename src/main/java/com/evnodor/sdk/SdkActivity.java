/*
 * Gives a game a static bridge into the platform SDK. init stores the game's activity and
 * contexts, picks a log tag from the game type and reads channel, source and bundle ids from the
 * app's manifest meta-data, then passes the same objects to SdkHelper. Login, payment, ad, in-app
 * purchase and WeChat calls go to SdkHelper unchanged, while device and build queries are answered
 * here. init must run before getDeviceID, getCoreVersion or the id getters, since they read the
 * static fields it fills.
 */
package com.evnodor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class SdkActivity extends Activity {
	private static Activity mactivity;
	private static Context mcontext;
	private static Context appContext;
	private static String gameType = "creator"; 
	/**
	 * Mutable tag used by Log. init replaces it for the "creator" and "unity" types, so a
	 * setLogTag call made before init is lost for those types.
	 */
	private static String TAG = "[POLARIS]";  
	public static String channelid;
	public static String sourceid;
	public static String bundleid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private static void logger(String info) {
		Log(info);
	}

	private static boolean isWXAppInstalled() {
		return SdkHelper.isWXAppInstalled();
	}

	// utils
	public static void Log(String msg) {
		Log.i(TAG, msg);
	}

	public static void setLogTag(String tag) {
		TAG = tag;
	}

	/**
	 * gametype must be non-null because equals is called on it. Any other value keeps the current
	 * TAG.
	 */
	public static void init(String gametype, Activity gameactivity, Context gamecontext, Context ctx) {
		gameType = gametype;
		mactivity = gameactivity;
		mcontext = gamecontext;
		appContext = ctx;

		if (gameType.equals("creator"))
			TAG = "[POLARIS_cocos_JS]"; 
		if (gameType.equals("unity"))
			TAG = "[POLARIS_Unity]";
		//渠道ID等信息
		try {
			// Reads this package's own manifest meta-data; an app that declares none gets a null
			// bundle here.
			Bundle bundle = mactivity.getPackageManager().getApplicationInfo(mactivity.getPackageName(),PackageManager.GET_META_DATA).metaData;
			if (bundle == null)
				bundle = Bundle.EMPTY;
			channelid = bundle.getString("CHANNELID");
			sourceid = bundle.getString("SOURCEID");
			bundleid = bundle.getString("BUNDLEID");
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the activity is finished, but SdkHelper.init below
			// still runs and the three ids keep their earlier values.
			mactivity.finish();
		}
		SdkHelper.init(mactivity, gamecontext, ctx);
	}

	public static void login(String ps) {
		SdkHelper.login(ps);
	}

	public static void logout(String ps) {
		SdkHelper.logout(ps);
	}

	public static void pay(String ps) {
		SdkHelper.pay(ps);
	}

	public static void wxAuth(String state) {
		Log("wxAuth:"+state);
		SdkHelper.wxAuth(state);
	}

	public static void advInit(String ps) {
		SdkHelper.advInit(ps);
	}

	public static boolean advReady(String adType, String adPlace) {
		return SdkHelper.advReady(adType, adPlace);
	}

	public static void advShow(String adType, String adPlace) {
		SdkHelper.advShow(adType, adPlace);
	}

	public static void sdkPay(String ps) {
		SdkHelper.sdkPay(ps);
	}

	public static void iapQuery(String ps) {
		SdkHelper.iapQuery(ps);
	}

	public static void iapConsume(String ps) {
		SdkHelper.iapConsume(ps);
	}

	public static void sendWXText(String text, int gameScene) {
		SdkHelper.sendWXText(text, gameScene);
	}

	public static void sendWXLink(String title, String desc, String url, String imageUrl, String shareTag, int gameScene) {
		SdkHelper.sendWXLink(title, desc, url, imageUrl, shareTag, gameScene);
	}

	//api
	public static String getPushToken() {
		return "0"; 
	}

	public static String getDeviceID() {
		// Reads mcontext, which init sets; a call before init throws a NullPointerException.
		return Settings.Secure.getString(mcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCoreVersion() {
		String pkName = mactivity.getPackageName();
		String coreversion = "1.0.0";
		try {
			// On any exception the "1.0.0" fallback above is returned and the failure is logged.
			coreversion = mactivity.getPackageManager().getPackageInfo(pkName, 0).versionName;
		}
		catch (Exception e) {
			Log("Failed getCoreVersion: "+e.getMessage());
		}
		return coreversion;
	}

	//获取手机系统版本号
	public static String getPhoneSystem() {
		return Build.VERSION.RELEASE;
	}


	//获取手机型号
	public static String getPhoneModel() {
		return Build.MODEL;
	}

	//获取手机品牌
	public static String getPhoneBrand() {
		return Build.BRAND;
    }

    public static String getChannelID() {
		return channelid;
	}

	public static String getSourceID() {
		return sourceid;
	}

	public static String getBundleId() {
		return bundleid;
	}

	public static String getGameType() {
		return gameType;
	}

	public static void exitGame() {
		// Ends the whole process with status 0, not just this activity.
		System.exit(0);
	}
}

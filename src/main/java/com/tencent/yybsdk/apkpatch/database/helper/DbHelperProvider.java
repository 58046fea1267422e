package com.tencent.yybsdk.apkpatch.database.helper;

import android.content.Context;

/**
 * @ClassName DbHelperProvider
 * @Description (数据库单例) One DbHelper on the application context; a process has one such context.
 */
public class DbHelperProvider {

    private static DbHelper helper;
    private static Context helperContext;

    public static synchronized DbHelper get(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper == null || helperContext != appContext) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(appContext);
            helperContext = appContext;
        }
        return helper;
    }
}

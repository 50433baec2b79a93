/*
 * Watches package add and remove broadcasts and acts only for the main weather app's package. On
 * the first install it records, it sets a preference flag, logs, tells the widget to switch to its
 * installed-app look, tries to launch that app and requests a refresh. On removal it logs and
 * tells the widget to go back to its own logo and click. Other packages fall through both cases.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 监听应用安装的广播接收器
 */
public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // For package broadcasts the data URI has the form "package:<name>", so the
        // scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)
                        && !PrefsUtil.getBoolean(context, "first_installed", false)) {
                    PrefsUtil.putBoolean(context, "first_installed", true);
                    EventLogger.log("激活天气主app");
                    WidgetProvider.sendActionBroadcast(context, "com.fidgetspinner.weather.widget.INSTALLED_MAINAPP");

                    // 主应用已安装，启动主应用
                    if (AppStateUtil.isMainAppInstalled(context)) {
                        PackageManager packageManager = context.getPackageManager();
                        try{
                            // If the app has no launch intent this returns null, and the exception
                            // from addFlags is caught below, so the refresh request after the try
                            // still runs.
                            Intent intentMain = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            // NEW_TASK is required to start an activity from a receiver's context.
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            context.startActivity(intentMain);
                        }catch (Exception e){
                            // do nothing;
                        }

                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.log("移除主天气app");
                    WidgetProvider.sendActionBroadcast(context, "com.fidgetspinner.weather.widget.REMOVE_MAINAPP");
                }
                break;
        }
    }
}

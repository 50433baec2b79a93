/*
 * Draws the home-screen weather widget and handles the broadcasts that the other receivers send
 * it. A weather-update broadcast or onUpdate redraws the whole layout from a weather model.
 * Install, removal and skin broadcasts merge only the top icon, click targets or background into
 * what is shown. A refresh click shows a spinner for five seconds while a fetch is requested.
 * Enabling or updating widgets requests a fetch, and disabling the last one stops the service and
 * cancels the alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.ColorUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小部件
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Read fresh from preferences each time a background is applied, so it carries nothing between
     * calls.
     */
    private String cachedBackgroundPath;
    /**
     * The system creates a new receiver object for each broadcast, so in practice onUpdate sees
     * false and draws the cached model.
     */
    private boolean updated = false;

    /**
     * Sends an implicit broadcast that carries only the action. Any exception is printed and
     * dropped so the caller carries on.
     */
    public static void sendActionBroadcast(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget actions to onUpdate, onEnabled, onDeleted and
        // onDisabled. The custom actions below are handled after that.
        super.onReceive(context, intent);
        switch (intent.getAction()){
            case "com.fidgetspinner.weather.widget.ACTION_UPDATE_WEATHER":
                // The extra holds a weather set model. If it is missing, updateWidgetViews returns
                // without drawing.
                updateWidgetViews(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.fidgetspinner.weather.widget.INSTALLED_MAINAPP":
                // A fresh layout with only the settings icon and layout click set is merged in, so
                // the weather content already shown stays.
                RemoteViews installed = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindSettingsIcon(context, installed);
                bindRelativeLayoutClick(context, installed);
                partiallyUpdateWidgets(context, installed);
                break;
            case "com.fidgetspinner.weather.widget.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                RemoteViews removed = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // Puts the logo back on the top icon and points the layout click at the
                // widget-click action.
                bindWeatherLogo(context, removed);
                bindWidgetClick(context, removed);
                partiallyUpdateWidgets(context, removed);
                break;

            case "com.fidgetspinner.weather.widget.CLICK_SKIN":
                RemoteViews skin = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // Only the background is merged in; if no background path is saved, the merge
                // changes nothing.
                applyCustomBackground(context, skin);
                partiallyUpdateWidgets(context, skin);
                break;
            case "com.fidgetspinner.weather.widget.CLICK_REFRESH":
                EventLogger.log("点击刷新按钮");
                // Starts the five-second spinner and requests a fetch.
                showRefreshing(context);
                break;
        }
    }

    private void applyCustomBackground(Context context, RemoteViews remoteViews) {
        cachedBackgroundPath = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty path leaves the background view as it is.
        if (cachedBackgroundPath != null && !cachedBackgroundPath.equals("")) {
            // Blur radius 2 is applied to the decoded file before it is set on the views.
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtil.applyBlur(BitmapUtil.decodeFile(cachedBackgroundPath), 2));
        }
    }

    /**
     * Merges the views into what every widget instance shows; updateAppWidget would replace it.
     */
    private static void partiallyUpdateWidgets(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every system update requests a fetch. The cached model is then drawn straight away if
        // this instance has not drawn yet.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!updated) {
            WeatherSetModel cachedModel = WeatherDataManager.getInstance(context).getCachedModel();
            if (cachedModel != null) {
                updateWidgetViews(context, 0, cachedModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log( "添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.log( "移除桌面小部件");
        // onDisabled runs when the last widget instance is removed, so the service and the alarm
        // are stopped only then.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshing(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // The refresh button is hidden and the progress bar shown until the timer task swaps them
        // back.
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // The task captures the Context, so it must stay valid for the 5 s delay; each call starts
        // a new Timer thread, which the task ends once it has run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            public void run() {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);

                // The spinner is cleared after 5 s whether or not the fetch has finished. A full
                // redraw from updateWidgetViews clears it too.
                partiallyUpdateWidgets(context, views);
                timer.cancel();
            }

        };
        timer.schedule(task, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);

        // The spinner state is pushed only after the timer has been scheduled; both use partial
        // updates so the weather content stays.
        partiallyUpdateWidgets(context, views);
    }

    /**
     *更新小部件视图
     * @param context
     */
    public void updateWidgetViews(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {

        // A null set or a missing current model returns here, leaving the widget and the updated
        // flag untouched.
        if( weatherSetModel == null){
            return;
        }
        WeatherModel model = weatherSetModel.getWeatherModel();
        if( model == null ){
            return;
        }
        updated = true;

        // A null config skips the whole redraw, even though updated is already true.
        WeatherConfig weatherConfig = App.getInstance().getConfig();   //天气配置

        if( weatherConfig != null){
            ComponentName widget = new ComponentName(context, WidgetProvider.class);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            // updateAppWidget replaces the whole layout, so every view's state is set here.
            // Setting the refresh button visible and the progress bar gone also ends any spinner
            // still showing.
            views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
            views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            views.setViewVisibility(R.id.progress, View.GONE);


            // City and description are drawn as text bitmaps and set as images, with the primary
            // color and a size taken from dimension resources.
            views.setImageViewBitmap(R.id.city, BitmapUtil.createTextBitmap(context, String.format("%s", model.getCity()), ColorUtil.getPrimaryColor(), context.getResources().getDimensionPixelSize(R.dimen.city_size),-1));

            views.setImageViewBitmap(R.id.weather_des, BitmapUtil.createTextBitmap(context, String.format("%s", model.getWeatherDesc()), ColorUtil.getPrimaryColor(), context.getResources().getDimensionPixelSize(R.dimen.widget_desc_size),-1));

            // The widget_sp dimension is the text size for the temperature bitmap.
            int width = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
            views.setImageViewResource(R.id.icon_weather, getWeatherIconRes(model.getWeatherIconID()));

            // Unit 0 shows the Celsius temperature and any other value shows Fahrenheit. The int
            // cast truncates toward zero, so 23.8 shows as 23° and -0.5 as 0°.
            if( weatherConfig.getTemperatureUnit() == 0 ){//摄氏度
                views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format("%d°", (int) model.getCurrentTemp()), ColorUtil.getTempColor(), width,-1));
            }else{ //华氏度
                views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context, String.format("%d°", (int) model.getCurrentTempFah()), ColorUtil.getTempColor(), width,-1));
            }

            // The settings icon, the clicks and the chosen background are all set on the views
            // built here.
            bindClickTargets(context, views);
            applyCustomBackground(context, views);

            // The forecast row is built in its own widget_week layout and then nested into
            // rl_week.
            WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
            RemoteViews childView = new RemoteViews(context.getPackageName(), R.layout.widget_week);

            List<WeatherDailyModel.WeatherDailyInfo> weatherDailies = null;
            if(  weatherDailyModel != null && weatherDailyModel.getWeathers() !=null ){
                // At most the first four days are kept; a list of seven entries becomes entries 0
                // to 3.
                if(weatherDailyModel.getWeathers().size() > 4){
                    weatherDailies = weatherDailyModel.getWeathers().subList(0,4);
                }else{
                    weatherDailies = weatherDailyModel.getWeathers();
                }

                // The three slots are cleared before they are refilled.
                childView.removeAllViews(R.id.ll_item1);
                childView.removeAllViews(R.id.ll_item2);
                childView.removeAllViews(R.id.ll_item3);

                // Entry 0 gets no slot, and entries 1 to 3 go into ll_item1 to ll_item3. A list of
                // two entries therefore fills only ll_item1.
                for(int i=0;i < weatherDailies.size(); i++){
                    WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailies.get(i);
                    if( i == 1 ){
                        RemoteViews item1 = new RemoteViews(context.getPackageName(), R.layout.item);
                        item1.setImageViewBitmap(R.id.item_week, BitmapUtil.createTextBitmap(context, String.format("%s", DateFormatUtil.formatWeekday(weatherDailyInfo.getDt())), ColorUtil.getPrimaryColor(), context.getResources().getDimensionPixelSize(R.dimen.widget_text),-1));
                        item1.setImageViewResource(R.id.item_weather , getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));
                        childView.addView(R.id.ll_item1, item1);

                    }else if( i == 2 ){
                        RemoteViews item2 = new RemoteViews(context.getPackageName(), R.layout.item);
                        item2.setImageViewBitmap(R.id.item_week, BitmapUtil.createTextBitmap(context, String.format("%s", DateFormatUtil.formatWeekday(weatherDailyInfo.getDt())), ColorUtil.getPrimaryColor(), context.getResources().getDimensionPixelSize(R.dimen.widget_text),-1));
                        item2.setImageViewResource(R.id.item_weather , getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));
                        childView.addView(R.id.ll_item2, item2);
                    }else if( i == 3 ){
                        RemoteViews item3 = new RemoteViews(context.getPackageName(), R.layout.item);
                        item3.setImageViewBitmap(R.id.item_week, BitmapUtil.createTextBitmap(context, String.format("%s", DateFormatUtil.formatWeekday(weatherDailyInfo.getDt())), ColorUtil.getPrimaryColor(), context.getResources().getDimensionPixelSize(R.dimen.widget_text),-1));
                        item3.setImageViewResource(R.id.item_weather , getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));
                        childView.addView(R.id.ll_item3, item3);
                    }
                }

            }

            // rl_week is emptied first so each redraw holds one forecast row and does not add to
            // copies from earlier redraws.
            views.removeAllViews(R.id.rl_week);
            views.addView(R.id.rl_week, childView);

            //再次更新一下
            AppWidgetManager.getInstance(context).updateAppWidget(widget, views);
        }
    }

    /**
     * 天气状况与图标的映射关系
     */
    public int getWeatherIconRes(int iconID) {
        // Ids outside 1 to 19, including 0, keep the default clear icon. Several ids share an
        // icon: 11 to 14 and 19 show rain, 15, 17 and 18 show snow, 6 and 7 broken clouds, and 8
        // and 9 fog.
        int resId = R.mipmap.clear;
        switch (iconID) {
            case 1:
                resId = R.mipmap.nt_clear;
                break;
            case 2:
                resId = R.mipmap.fewclouds;
                break;
            case 3:
                resId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                resId = R.mipmap.scatteredclouds;
                break;
            case 5:
                resId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                resId = R.mipmap.brokenclouds;
                break;
            case 7:
                resId = R.mipmap.brokenclouds;
                break;
            case 8:
                resId = R.mipmap.fog;
                break;
            case 9:
                resId = R.mipmap.fog;
                break;
            case 10:
                resId = R.mipmap.hazy;
                break;
            case 11:
                resId = R.mipmap.rain;
                break;

            case 12:
                resId = R.mipmap.rain;
                break;
            case 13:
                resId = R.mipmap.rain;
            break;
            case 14:
                resId = R.mipmap.rain;
            break;
            case 15:
                resId = R.mipmap.snow;
                break;
            case 16:
                resId = R.mipmap.tstorms;
                break;
            case 17:
                resId = R.mipmap.snow;
                break;
            case 18:
                resId = R.mipmap.snow;
                break;
            case 19:
                resId = R.mipmap.rain;
                break;

        }

        return resId;
    }

    /**
     * 启动主应用
     * @param context
     */
    @SuppressWarnings("unused")
    public void launchMainApp(Context context) {
        try {
            // If the app is not installed this intent is null, and the resulting exception is
            // printed by the catch.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定天气logo
     * @param context
     */
    public void bindWeatherLogo(Context context, RemoteViews views) {
        // Shows the logo on the top icon and makes it send CLICK_WIDGET to the service.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Pending intents with the same request code 0 are still told apart by their action,
            // so the CLICK_WIDGET, CLICK_SETTING and CLICK_REFRESH intents do not overwrite one
            // another.
            views.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.fidgetspinner.weather.widget.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定设置图标
     * @param context
     */
    public void bindSettingsIcon(Context context, RemoteViews views) {
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        // Shows the settings icon on the top icon and makes it send CLICK_SETTING to the service.
        views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.fidgetspinner.weather.widget.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 绑定天气布局的点击事件
     * @param context
     */
    public void bindWidgetClick(Context context, RemoteViews views) {

        try {
            // Makes the weather layout send CLICK_WIDGET to the service.
            views.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.fidgetspinner.weather.widget.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定天气布局点击事件
     * @param context
     */
    public void bindRelativeLayoutClick(Context context, RemoteViews views) {

        // The same action, component and request code as bindWidgetClick give an equal pending
        // intent, so the two differ only in the try/catch.
        views.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.fidgetspinner.weather.widget.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 绑定点击事件
     * @param context
     * @param views 视图
     */
    private void bindClickTargets(Context context, RemoteViews views) {
        //设置图标或天气logo
        if (!AppStateUtil.isMainAppInstalled(context)) {
            // Without the main app, the top icon shows the logo; with it, the top icon shows
            // settings.
            bindWeatherLogo(context, views);
        } else {
            bindSettingsIcon(context, views);
        }

        //天气布局点击
        if (!AppStateUtil.isMainAppInstalled(context)) {
            // In both cases the layout click sends CLICK_WIDGET to the service.
            bindWidgetClick(context, views);
        } else {
            bindRelativeLayoutClick(context, views);
        }

        //刷新天气数据
        Intent clickRefresh = new Intent(context, WeatherClientService.class);
        clickRefresh.setAction("com.fidgetspinner.weather.widget.CLICK_REFRESH");
        // The refresh button always targets the service, whether or not the main app is installed.
        // It does not reach the CLICK_REFRESH case in onReceive, which only an app broadcast of
        // that action triggers.
        views.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, clickRefresh,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }
}

/*
 * Relays app events to Answers, the analytics service in the Crashlytics library. createEvent
 * gives every event a user ID attribute from ApplicationController's username and a local
 * timestamp. The send helpers build named events from the nested enums, add counts or state
 * attributes, and log them. The nested enums Exception and Activity shadow java.lang.Exception and
 * android's Activity inside this class, so the method parameters of those types take enum
 * constants.
 */
package com.meldelin;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This api is a repeater of events to fabric and can be used elsewhere.
 */

public class FabricAPI {

    public static CustomEvent createEvent(String name) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; it uses
        // the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        CustomEvent compiledEvent = new CustomEvent(name)
                .putCustomAttribute(FabricKeys.UserID.toString(), ApplicationController.getInstance().getUsername()) //Find a nicer userID
                .putCustomAttribute(FabricKeys.Time.toString(), dateFormat.format(new Date()));
        return compiledEvent;
    }

    public static void sendCustomEvent(CustomEvent compiledEvent) {
        Answers.getInstance().logCustom(compiledEvent);
    }


    /**
     * Here exception is the nested enum, so the event name is the constant's name, such as
     * "NullPointer", not an exception message.
     */
    public static void sendExceptionEvent(Exception exception, String activity, String method, String stackTrace) {
        CustomEvent compiledEvent = new CustomEvent(exception.toString())
                .putCustomAttribute(FabricKeys.Activity.toString(), activity)
                .putCustomAttribute(FabricKeys.Method.toString(), method)
                .putCustomAttribute(FabricKeys.StackTrace.toString(), stackTrace);
        Answers.getInstance().logCustom(compiledEvent);
    }

    //should be used only for easy events
    public static void sendQuickEvent(Event activityEvent) {
        CustomEvent compiledEvent = createEvent(activityEvent.toString());
        sendCustomEvent(compiledEvent);
    }

    // use method when opening an activity to be used for accurate global data
    public static void sendOpenedActivity(Activity activity, int counter) {
        // ConnectedStatus only separates a busy connection from any other state; everything not
        // busy is reported as "Disconnected".
        CustomEvent compiledEvent = createEvent(activity.toString())
                .putCustomAttribute("VisitCount", counter)
                .putCustomAttribute("ConnectedStatus", ApplicationController.getInstance().connectionIsBusy ? "ConnectionBusy" : "Disconnected");

        sendCustomEvent(compiledEvent);
    }

    public static void sendServerRefresh(ApplicationController.ServerType type, boolean userRequest) {
        // If type matches none of the four cases, this empty-named event is sent with no user or
        // time attributes, only UserRequest.
        CustomEvent compiledEvent = new CustomEvent("");
        switch (type) {
            case Private: {
                compiledEvent = createEvent(Event.Click_RefreshServer_Private.toString());
                compiledEvent.putCustomAttribute("Count", ApplicationController.getInstance().refreshPrivateListCount);
            }
            break;
            case Premium: {
                compiledEvent = createEvent(Event.Click_RefreshServer_Premium.toString());
                compiledEvent.putCustomAttribute("Count", ApplicationController.getInstance().refreshPremiumListCount);
            }
            break;
            case Free: {
                compiledEvent = createEvent(Event.Click_RefreshServer_Free.toString());
                compiledEvent.putCustomAttribute("Count", ApplicationController.getInstance().refreshFreeListCount);
            }
            break;
            case All: {
                compiledEvent = createEvent(Event.StandardServerListRefreshAll.toString());
                compiledEvent.putCustomAttribute("Count", ApplicationController.getInstance().refreshAllListCount);
            }
            break;
        }

        // "User" marks a refresh the user requested, "App" one the app started itself.
        compiledEvent.putCustomAttribute("UserRequest", userRequest ? "User" : "App");

        sendCustomEvent(compiledEvent);
    }

    public static void sendAppInfo() {
        // Sends the verbose version string and the launch count as one AppInfo event.
        int appLaunchCount = ApplicationController.getInstance().getAppLaunchCount();
        String appVersion = ApplicationController.getAppVersionVerbose();

        CustomEvent event = FabricAPI.createEvent(Event.AppInfo.toString());
        event.putCustomAttribute("Version", appVersion).
                putCustomAttribute("AppLaunchCount", appLaunchCount);

        sendCustomEvent(event);
    }

    /**
     * Constant names double as event names, so renaming a constant changes the event name reported
     * to analytics.
     */
    enum Event {
        Disconnected,
        AuthFailed,
        Connected,
        Paused,
        Resumed,
        ConnectOnBoot,
        ConnectOnRun,
        UnknownVPNError,
        Crash,
        MenuExit,
        LoginResume,
        Destroyed,
        MenuLogout,
        Create_MainActivity,
        Resume_MainActivity,
        Create_HomeActivity,
        Resume_HomeActivity,
        Create_ServerListActivity,
        Resume_ServerListActivity,
        Click_Connect,
        StandardServerListRefreshAll,
        Click_RefreshServer_Free,
        Click_RefreshServer_Premium,
        Click_RefreshServer_Private,
        Notification_OpenApp,
        Setting_AutoConnectRunSet,
        Setting_AutoConnectBootSet,
        Action_AutoConnectOnRun,
        Action_AutoConnectOnBoot,
        Get_FreeServers_Count,
        Get_PrivateServers_Count,
        Get_PremiumServers_Count,
        AppInfo,
        VersionCheck,
        UpdateViaStoreMethod,
        UpdateViaManualDownload,
        EnabledAd,
        DisabledAd,
        AdDisplayed,
        AdClosed,
        AdClicked,
        AdLoadFailed
    }

    enum Activity {
        HomeActivity,
        MainActivity,
        ServerListActivity,
        SettingsActivity,
        Website,
        SignInActivity,
        AboutActivity
    }

    enum Exception {
        Fatal,
        NullPointer,
        Exception,
        IllegalArgument
    }

    enum FabricKeys {
        UserID,
        Time,
        StackTrace,
        Method,
        Activity
    }
}

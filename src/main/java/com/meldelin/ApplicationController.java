/*
 * Application subclass that serves as the app's shared hub. onCreate stores the single instance
 * that the static getInstance returns and loads the default preferences, so every other method
 * assumes onCreate has already run. Login token, VPN credentials, premium flag and the chosen
 * server are kept in shared preferences, with in-memory caches in front of them. Per-tier server
 * lists are held in static fields that background AsyncTasks fill from APICommunicator responses
 * through updateServers and saveServersData. The class also builds the navigation drawer for
 * whichever activity calls setDrawer, runs user-info and version checks on daemon timers, and
 * keeps static usage counters that reset() zeroes.
 */
package com.meldelin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationController extends Application {

    //Activities Count
    public static int activityHomeCount = 0;
    /**
     * Screen-open counters are bumped before being passed to FabricAPI.sendOpenedActivity, so the
     * first open of a screen reports 1; reset() sets them back to 0.
     */
    public static int activityMainCount = 0;
    public static int activityServerListCount = 0;
    public static int activitySettingsCount = 0;
    public static int activitySignInCount = 0;
    public static int websiteCount = 0;
    public static int aboutCount = 0;
    //Server Refresh Count
    public static int refreshPrivateListCount = 0;
    /**
     * In updateServerLists the All case raises only refreshAllListCount, not the three per-tier
     * counters, even though it launches all three tasks.
     */
    public static int refreshFreeListCount = 0;
    public static int refreshPremiumListCount = 0;
    public static int refreshAllListCount = 0;
    //Connect
    public static int connectionCount = 0;
    public static int successfulConnectionCount = 0;
    public static int authFailedCount = 0;
    public static int unknownError = 0;

    /**
     * Assigned in onCreate; until then getInstance returns null and every static method that
     * dereferences it would throw.
     */
    private static ApplicationController sInstance;
    /**
     * Read by disconnectIfConnected; while it is still null, the resulting exception is swallowed
     * there.
     */
    public OpenVPNService mService;
    SharedPreferences prefs;
    /**
     * Shared by every write method, each of which replaces it with a fresh prefs.edit() before
     * use.
     */
    SharedPreferences.Editor editor;
    //APIToken
    private String APIToken;
    /**
     * Lazily filled by getSavedServer from preferences and replaced by setSavedServer.
     */
    private City savedServer;//Saved server, cached after first load
    //VPNCredentials
    private VPNCredentials vpnCredentials;
    /**
     * Static, so one listener serves the whole process and the last setExitClickListener call
     * wins; both drawer paths that use it wrap the call in try/catch because it may still be null.
     */
    private static OnExitClickListener exitClickListener = null;

    //AppUpdate
    private static APICommunicator.AppUpdate appUpdate;

    private Drawer drawer;

    /**
     * Falls back to 1 when "launchCount" has never been stored.
     */
    public static int getAppLaunchCount() {
        return getInstance().prefs.getInt("launchCount", 1);
    }

    /**
     * Each schedule method replaces these fields with a new Timer and TimerTask on every call.
     */
    public static TimerTask timerTaskUserInfo;
    public static TimerTask timerTaskAppUpdate;
    public static Timer timerUserInfoUpdate;
    public static Timer timerAppUpdate;

    /**
     * Clears in-memory state only: counters, cached token, server and credentials, and the server
     * lists and messages. Stored preferences are untouched, so getAPIToken and getVPNCredentials
     * can reload from storage afterwards.
     */
    public static void reset() {
        ApplicationController appController = getInstance();
        //Activity Counts
        activityHomeCount = 0;
        activityMainCount = 0;
        activityServerListCount = 0;
        activitySettingsCount = 0;
        activitySignInCount = 0;
        websiteCount = 0;
        aboutCount = 0;
        //Server Refresh Count
        refreshPrivateListCount = 0;
        refreshFreeListCount = 0;
        refreshPremiumListCount = 0;
        refreshAllListCount = 0;
        //Connection Counts
        connectionCount = 0;
        successfulConnectionCount = 0;
        authFailedCount = 0;
        unknownError = 0;

        // An empty token makes the next getAPIToken call reread "apitoken" from preferences.
        appController.APIToken = "";
        appController.savedServer = null;
        appController.vpnCredentials = null;
        appController.connectionIsBusy = false;

        //Server Lists
        freeCities = new ArrayList<>();
        // The lists are replaced with new empty lists rather than cleared, so a list fetched
        // earlier through a getter keeps its old contents.
        privateCities = new ArrayList<>();
        premiumCities = new ArrayList<>();
        freeServersMessage = "";
        privateServersMessage = "";
        premiumServersMessage = "";
    }

    //Busy States
    public Boolean connectionIsBusy = false;
    /**
     * Compared with the drawer item identifiers (1–7) in setDrawer, so a click on the item for the
     * screen already open starts nothing.
     */
    public int openedActivity = 0;
    public boolean freshRun = true;
    public boolean requestExit = false;
    //Current Activity
    private AppCompatActivity mCurrentActivity = null;
    //Others
    private boolean busyUpdating = false;

    //GETTERS && SETTERs
    public AppCompatActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(AppCompatActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Instance method that writes the static listener field used by the drawer's Exit item and the
     * error dialog.
     */
    public void setExitClickListener(OnExitClickListener listener) {
        exitClickListener = listener;
    }

    /**
     * Starts the AsyncTask(s) for the requested tier from a new thread; each task fetches its list
     * and hands the response to updateServers, which fills the static lists or messages.
     */
    public void updateServerLists(final ServerType type) {
        // The permission is checked against the current activity, so setCurrentActivity must have
        // been called with a non-null activity first.
        if (PermissionCheck.hasInternetPermission(getInstance().getCurrentActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case Free:
                            Log.i("AppController", "Updating Free Servers");
                            new GetFreeServers().execute();
                            ++refreshFreeListCount;
                            break;
                        case Premium:
                            Log.i("AppController", "Updating Premium Servers");
                            new GetPremiumServers().execute();
                            ++refreshPremiumListCount;
                            break;
                        case Private:
                            Log.i("AppController", "Updating Private Servers");
                            new GetPrivateServers().execute();
                            ++refreshPrivateListCount;
                            break;
                        // All starts three independent tasks, so the tiers can finish in any
                        // order.
                        case All:
                            Log.i("AppController", "Updating All Servers");
                            new GetFreeServers().execute();
                            new GetPremiumServers().execute();
                            new GetPrivateServers().execute();
                            ++refreshAllListCount;
                            break;
                    }
                }
            }).start();

        } else {
            // Without permission, a toast is posted to the UI thread and an explanation is shown
            // before the permission is checked again.
            final AppCompatActivity currentActivity = getInstance().getCurrentActivity();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(currentActivity, "Unable to update server lists due to lack of internet permissions", Toast.LENGTH_LONG).show();
                }
            });
            PermissionCheck.showExplanation(getInstance().getCurrentActivity(), Manifest.permission.INTERNET, "Requires internet access to get server lists");
            // Recursion happens only if the permission is present right after showExplanation
            // returns; otherwise nothing is fetched on this call.
            if (PermissionCheck.hasInternetPermission(getInstance().getCurrentActivity())) {
                updateServerLists(type);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Crashlytics core is built with reporting explicitly enabled, and is registered
        // together with Answers on the application context.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build()).build();
        Fabric.with(this, crashlyticsKit, new Answers());
        // Must be set before anything calls getInstance, which is why it comes right after the kit
        // setup and before the preferences load.
        sInstance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Runs the user-information refresh once, 300 * 60000 ms = 18,000,000 ms (5 hours) after the
     * call; with no period argument the task does not repeat.
     */
    public static void scheduleUserInformationUpdate() {
        // The second Timer argument makes its thread a daemon, so it does not keep the process
        // alive.
        timerUserInfoUpdate = new Timer("UserInfoUpdate", true);
        timerTaskUserInfo = new TimerTask() {
            @Override
            public void run() {
                try {
                    APICommunicator.updateUserInformation();
                } catch (Exception x) {
                    // Any failure is printed and dropped, so one bad refresh cannot kill the timer
                    // thread.
                    x.printStackTrace();
                }
            }
        };
        timerUserInfoUpdate.schedule(timerTaskUserInfo, 300 * 60000);//5 HOURS => 5*60*60000;
    }

    /**
     * Repeating version check: first run 5000 ms after scheduling, then every 12 * 60 * 60000 =
     * 43,200,000 ms (12 hours).
     */
    public static void scheduleUpdateTimer() {
        timerAppUpdate = new Timer("VersionCheck", true);
        timerTaskAppUpdate = new TimerTask() {
            @Override
            public void run() {
                try {
                    doUpdateProcedure();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };
        timerAppUpdate.schedule(timerTaskAppUpdate, 5000, 12*60*60000);//12 HOURS => 12*60*60000;
    }

    /**
     * Asks APICommunicator for the latest release of this app and compares its version with the
     * installed versionCode, then reports through toasts or an update dialog on the current
     * activity's UI thread. It does network work, so it is meant for a background thread such as
     * the timer.
     */
    public static void doUpdateProcedure() {
        final ApplicationController instance = getInstance();
        final AppCompatActivity appCompatActivity = instance.getCurrentActivity();
        // A second call during a check only shows a toast; busyUpdating is the guard.
        if (instance.busyUpdating) {
            appCompatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appCompatActivity, "Already checking for update, please wait...", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            instance.busyUpdating = true;
            // The finally below clears the flag even when the check throws, so later checks run.
            try {
            // The lowercased app name string is the key sent to checkUpdate.
            String currentPackageName = appCompatActivity.getString(R.string.app_name);
            currentPackageName = currentPackageName.toLowerCase();
            appUpdate = APICommunicator.checkUpdate(currentPackageName);
            APICommunicator.AppUpdate appUpdate = ApplicationController.appUpdate;
            // An empty url is how a failed check is recognised here.
            if (appUpdate.url.isEmpty()) {
                appCompatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appCompatActivity, "Failed to check for an update!", Toast.LENGTH_LONG).show();
                    }
                });
            } else if (getAppVersionCode() >= appUpdate.version) {
                // Installed code equal to or above the server's version counts as up to date; for
                // example, installed 12 and server 12 gives the "latest version" toast.
                appCompatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appCompatActivity, "You have the latest version of " + appCompatActivity.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (getAppVersionCode() < appUpdate.version) {

                // Reached only when the installed code is lower, for example installed 12 and
                // server 13. The dialog is built inside runOnUiThread because this method runs off
                // the main thread.
                final AppCompatActivity activity = instance.getCurrentActivity();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Positive opens the store link from resources, Negative starts the direct
                        // download, and Neutral just dismisses.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                                .setTitle(appCompatActivity.getString(R.string.app_name))
                                .setMessage("A new version of " + appCompatActivity.getString(R.string.app_name) + " is available, do you want to download it?")
                                .setPositiveButton("Playstore", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        FabricAPI.sendQuickEvent(FabricAPI.Event.UpdateViaStoreMethod);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appCompatActivity.getString(R.string.store_link)));
                                        appCompatActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("Manually", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        FabricAPI.sendQuickEvent(FabricAPI.Event.UpdateViaManualDownload);
                                        dialogInterface.dismiss();
                                        downloadUpdate();
                                    }
                                })
                                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        AlertDialog dialog = dialogBuilder.create();
                        // show() is guarded because the activity may have finished before this
                        // runnable runs.
                        try {
                            dialog.show();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }

                    }

                    // Queues the update file with the system DownloadManager when both internet
                    // and external-write permissions are present. Otherwise it explains what is
                    // missing and retries once if the permissions are present right afterwards.
                    private void downloadUpdate() {
                        boolean extWrite = PermissionCheck.canWriteExternalStorage(activity);
                        boolean internetCheck = PermissionCheck.hasInternetPermission(activity);
                        if (extWrite && internetCheck) {
                            try {
                                // Reads the static appUpdate, which holds the result of the latest
                                // check, not necessarily the one that opened this dialog.
                                Uri uri = Uri.parse(ApplicationController.appUpdate.url);
                                DownloadManager downloadManager = (DownloadManager) (appCompatActivity.getSystemService(Context.DOWNLOAD_SERVICE));
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setTitle(appCompatActivity.getString(R.string.app_name) + " Update");
                                request.setDescription("Downloading update v" + ApplicationController.appUpdate.version);
                                request.setVisibleInDownloadsUi(true);
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                // Saved to the public Downloads directory under the
                                // server-supplied fileName; the notification text shows the
                                // server's version number.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ApplicationController.appUpdate.fileName);
                                // Completion is not tracked, so the enqueue id is dropped.
                                downloadManager.enqueue(request);//This request wont be returned, id is not needed
                            } catch (Exception x) {
                                Log.e("ApplicationController", "Failed to download application update", x.fillInStackTrace());
                                Toast.makeText(activity, "An error occurred while attempting to download update", Toast.LENGTH_LONG).show();
                                FabricAPI.sendExceptionEvent(FabricAPI.Exception.Exception,"ApplcationController","timerTask::AlertDialog::setNetativeButton::onClick",x.toString());
                            }
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Unable to download file due to lack of internet / write to storage permissions", Toast.LENGTH_LONG).show();
                                }
                            });
                            // Only the missing permission(s) get an explanation.
                            if (!internetCheck)
                                PermissionCheck.showExplanation(getInstance().getCurrentActivity(), Manifest.permission.INTERNET, "Requires internet access to connect to VPN");
                            if (!extWrite)
                                PermissionCheck.showExplanation(getInstance().getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "Requires access to external storage to save APK update");
                            // The permissions are re-queried after the explanations; recursion
                            // happens only when both are granted.
                            extWrite = PermissionCheck.canWriteExternalStorage(activity);
                            internetCheck = PermissionCheck.hasInternetPermission(activity);
                            if (extWrite && internetCheck) {
                                downloadUpdate();
                            }
                        }
                    }
                });
            }
            } finally {
                // Runs as soon as the toast or dialog has been posted, so the flag covers only the
                // network check, not the time the dialog stays open.
                instance.busyUpdating = false;
            }
        }
    }

    /**
     * Returns the instance stored by onCreate; synchronized only covers the read, not the
     * assignment in onCreate.
     */
    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /**
     * commit() writes synchronously, and the cached token is updated too, so getAPIToken returns
     * it without a preferences read.
     */
    public void saveCredentials(String username, String apiToken) {
        editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("apitoken", apiToken);
        editor.commit();
        APIToken = apiToken;
    }

    public String getUsername() {
        // The default argument is evaluated on every call, so getVPNCredentials runs even when
        // "username" is stored.
        return prefs.getString("username", getVPNCredentials().getUsername());
    }

    public String getAPIToken(){
        // Null or empty both trigger a reload, so a token of "" is reread from storage on every
        // call.
        if(APIToken == null || APIToken.isEmpty()) {
            APIToken = prefs.getString("apitoken", "");
        }
        return APIToken;
    }

    /**
     * Defaults to false until setPremiumUser stores a value.
     */
    public boolean isPremiumUser() {
        return prefs.getBoolean("isPremium", false);
    }

    public void setPremiumUser(boolean state){
        editor = prefs.edit();
        editor.putBoolean("isPremium", state);
        editor.commit();
    }

    public VPNCredentials getVPNCredentials() {
        // Credentials are loaded only when both keys exist; one key alone leaves the cache empty.
        if (vpnCredentials == null && prefs.contains("VPNUsername") && prefs.contains("VPNPassword")) {
            vpnCredentials = new VPNCredentials(prefs.getString("VPNUsername", ""), prefs.getString("VPNPassword", ""));
        }
        // When nothing is stored, a new empty VPNCredentials is returned each time and not cached,
        // so a later setVPNCredentials or stored pair is still picked up.
        return vpnCredentials == null ? new VPNCredentials() : vpnCredentials;
    }

    public void setVPNCredentials(VPNCredentials vpnCreds) {
        // The passed object is both persisted and cached, so it must be non-null with readable
        // username and password.
        editor = prefs.edit();
        editor.putString("VPNUsername", vpnCreds.getUsername());
        editor.putString("VPNPassword", vpnCreds.getPassword());
        editor.commit();
        vpnCredentials = vpnCreds;
    }

    //Server Lists
    private static List<City> freeCities = new ArrayList<City>();
    /**
     * Each list is cleared and refilled by saveServersData for its tier, and the getters hand out
     * these same objects.
     */
    private static List<City> privateCities = new ArrayList<City>();
    private static List<City> premiumCities = new ArrayList<City>();

    /**
     * Server-supplied text for a tier, set by updateServers when a response carries "status"
     * instead of a server list.
     */
    private static String freeServersMessage = "";
    private static String privateServersMessage = "";
    private static String premiumServersMessage = "";

    /**
     * Rebuilds one tier's list from a response holding a "servers" array and a Base64
     * "openVPNConfig" string. Each enabled entry becomes a City that carries the decoded shared
     * config.
     */
    public void saveServersData(JSONObject jsonServerData, ServerType type) {
        if (jsonServerData == null) {
            Log.e("APICommunicator", "Failed to save server data since JsonArray is null");
        } else {
            JSONArray json = null;
            try {
                // A missing "servers" or "openVPNConfig" key returns before the clear below, so
                // the previous list survives a malformed response.
                json = jsonServerData.getJSONArray("servers");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ApplicationController", "Unable to extract 'servers' key from Json Data", e.fillInStackTrace());
                return;
            }
            String config = null;
            try {
                config = jsonServerData.getString("openVPNConfig");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("ApplicationController", "Unable to extract 'openVPNConfig' key from Json Data", e.fillInStackTrace());
                return;
            }
            // Clearing happens only once both keys are present. For type All no list is cleared
            // and the loop below adds nothing.
            switch (type) {
                case Free:
                    freeCities.clear();
                    break;
                case Premium:
                    premiumCities.clear();
                    break;
                case Private:
                    privateCities.clear();
                    break;
            }
            int i;
            if (json != null) {
                for (i = 0; i < json.length(); i++) {
                    try {
                        //Only servers with OpenVPN enabled are added.
                        if (json.getJSONObject(i).getString("openvpnEnabled").equals("1")) {
                            JSONObject obj = json.getJSONObject(i);
                            City cityObject = new City();
                            cityObject.setId(obj.getInt("serverId"));
                            cityObject.setName(obj.getString("city"));
                            cityObject.setCountry(obj.getString("country"));
                            cityObject.setAddress(obj.getString("ipAddress"));
                            // The same decoded config is assigned to every city; it is decoded
                            // again for each entry.
                            cityObject.setConfig(convertBase64toString(config));
                            switch (type) {
                                case Free:
                                    freeCities.add(cityObject);
                                    break;
                                case Premium:
                                    premiumCities.add(cityObject);
                                    break;
                                case Private:
                                    privateCities.add(cityObject);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        // A bad entry, for example one missing "serverId", is skipped while the
                        // rest of the array is still processed.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * All five fields are written in one commit; the server must be non-null with a non-null
     * address, name, country and config.
     */
    public void setSavedServer(City server) {
        editor = prefs.edit();
        editor.putString("address", server.getAddress());
        editor.putString("name", server.getName());
        editor.putString("country", server.getCountry());
        editor.putString("config", server.getConfig());
        editor.putInt("id", server.getId());
        editor.commit();
        savedServer = server;
    }

    /**
     * The stored server is rebuilt only when the "address" key exists. If rebuilding yields null,
     * the cache stays null and the next call tries again.
     */
    public City getSavedServer() {
        if (savedServer == null) {
            if (prefs.contains("address")) {
                savedServer = buildServerFromStorage();
            }
        }
        return savedServer;
    }

    /**
     * Returns null unless address, config, country and name are non-empty and id is not -1, the
     * default used for a missing "id".
     */
    private City buildServerFromStorage() {
        City city = null;
        String cityAddress = prefs.getString("address", "");
        String cityConfig = prefs.getString("config", "");
        String cityCountry = prefs.getString("country", "");
        String cityName = prefs.getString("name", "");
        int cityId = prefs.getInt("id", -1);
        if (!cityAddress.isEmpty() && !cityConfig.isEmpty() && !cityCountry.isEmpty() && cityId != -1 && !cityName.isEmpty()) {
            city = new City();
            city.setAddress(cityAddress);
            city.setConfig(cityConfig);
            city.setCountry(cityCountry);
            city.setId(cityId);
            city.setName(cityName);
        }
        return city;
    }

    /**
     * setDrawer must have run first; before that the drawer field is null.
     */
    public void openDrawer() {
        drawer.openDrawer();
    }

    /**
     * Builds the drawer for the given activity, with a header showing the stored username and
     * seven items whose identifiers drive the click switch. The field keeps only the most recently
     * built drawer.
     */
    public void setDrawer(final AppCompatActivity activity) {
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(R.drawable.logo)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.CENTER)
                .addProfiles(
                        new ProfileDrawerItem().withName(getString(R.string.logged_in_as)).withEmail(getInstance().getUsername())
                )
                .withSelectionListEnabledForSingleProfile(false)
                .withProfileImagesVisible(false)
                .withTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_drawer_primary_text))
                .build();
        // The identifiers 1–7 are cast to int in the click handler and compared with
        // openedActivity, so they must stay in step with the values activities assign to it.
        PrimaryDrawerItem home = new PrimaryDrawerItem().withIdentifier(1L).withName(R.string.drawer_home);
        PrimaryDrawerItem serverList = new PrimaryDrawerItem().withIdentifier(2L).withName(R.string.drawer_server_list);
        PrimaryDrawerItem settings = new PrimaryDrawerItem().withIdentifier(3L).withName(R.string.drawer_settings);
        PrimaryDrawerItem website = new PrimaryDrawerItem().withIdentifier(4L).withName(R.string.drawer_website);
        PrimaryDrawerItem about = new PrimaryDrawerItem().withIdentifier(5L).withName(R.string.drawer_about);
        PrimaryDrawerItem logout = new PrimaryDrawerItem().withIdentifier(6L).withName(R.string.drawer_logout);
        PrimaryDrawerItem exit = new PrimaryDrawerItem().withIdentifier(7L).withName(R.string.drawer_exit);
        // -2 matches no item identifier, so the drawer opens with nothing selected.
        drawer = new DrawerBuilder()
                .withSelectedItem(-2L)
                .withActivity(activity)
                .withSliderBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackground))
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        home, serverList,
                        settings, website,
                        about, new DividerDrawerItem(),
                        logout, exit
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        Intent intent = null;
                        // Only cases 1–5 build an intent to start; Logout also clears the stored
                        // login before the LoginActivity intent is built.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 1:
                                Log.i("AppController", "CMD: Menu Home");
                                intent = new Intent(activity, HomeActivity.class);
                                break;
                            case 2:
                                Log.i("AppController", "CMD: Menu ServersList");
                                intent = new Intent(activity, ServersActivity.class);
                                break;
                            case 3:
                                Log.i("AppController", "CMD: Menu Settings");
                                intent = new Intent(activity, SettingsActivity.class);
                                break;
                            case 4:
                                Log.i("AppController", "CMD: Menu Website");
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url)));
                                ++websiteCount;
                                FabricAPI.sendOpenedActivity(FabricAPI.Activity.Website, websiteCount);
                                break;
                            case 5:
                                Log.i("AppController", "CMD: Menu About");
                                intent = new Intent(activity, AboutActivity.class);
                                ++aboutCount;
                                FabricAPI.sendOpenedActivity(FabricAPI.Activity.AboutActivity, aboutCount);
                                break;
                            case 6:
                                Log.i("AppController", "CMD: Menu Logout");
                                // logout() disconnects the VPN and removes the stored username and
                                // token before the login screen is shown.
                                logout();
                                intent = new Intent(activity, LoginActivity.class);
                                FabricAPI.sendQuickEvent(FabricAPI.Event.MenuLogout);
                                break;
                            case 7:
                                Log.i("AppController", "CMD: Menu exit");
                                try {
                                    // If no listener is set, the resulting exception is caught and
                                    // logged, and requestExit is still set.
                                    exitClickListener.closeApplication();
                                } catch (Exception e) {
                                    Log.e("AppController", "Unable to close application");
                                }
                                getInstance().requestExit = true;
                                FabricAPI.sendQuickEvent(FabricAPI.Event.MenuExit);
                                break;
                        }
                        // Exit leaves the intent null, and there is nothing to start then.
                        if (intent != null && openedActivity != (int) drawerItem.getIdentifier()) {
                            try {
                                activity.startActivity(intent);
                            } catch (NullPointerException x) {
                                Log.e("AppController", "Unable to start activity with click position: " + position, x.fillInStackTrace());
                                if (activity == null) {
                                    Log.e("AppController", "Activity instance is null, this is a problem!");
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                            .setTitle(getString(R.string.app_name))
                                            .setIcon(ContextCompat.getDrawable(activity, R.drawable.logo))
                                            .setMessage("An error occurred.\nPlease close the app and reopen it.")
                                            .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    try {
                                                        exitClickListener.closeApplication();
                                                    } catch (Exception e) {
                                                        Log.e("AppController", "An error occurred while closing the application", e.fillInStackTrace());
                                                        // Used as the fallback when the exit listener call
                                                        // throws.
                                                        System.exit(1);
                                                    }
                                                }
                                            });
                                    builder.create().show();
                                }
                            }
                        }
                        // Selecting -2 again clears the highlight, so the item that was just
                        // clicked does not stay selected.
                        drawer.setSelection(-2L);//Deselect all nav drawer
                        // Returning false leaves the rest of the click handling to the drawer
                        // library.
                        return false;
                    }
                })
                .build();
    }

    /**
     * Login data is removed but the VPN credentials and saved server stay in preferences.
     */
    private void logout() {
        disconnectIfConnected();
        editor = prefs.edit();
        editor.remove("username");
        editor.remove("apitoken");
        editor.commit();
    }

    /**
     * Marks the connected profile as disconnected, then stops the VPN through the service's
     * management interface when it has one. Every exception, including a null mService, is
     * ignored.
     */
    public void disconnectIfConnected() {
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a country name to its ISO 3166 alpha-2 code by building a name-to-code map from
     * getDisplayCountry, which uses the default locale. With an English locale "Germany" gives
     * "DE"; an unmatched name gives "". The map is rebuilt on every call.
     */
    public String getCountryCode(String countryName) {
        String[] isoCountryCodes = Locale.getISOCountries();
        Map<String, String> countryMap = new HashMap<>();
        for (String code : isoCountryCodes) {
            Locale locale = new Locale("", code);
            String name = locale.getDisplayCountry();
            countryMap.put(name, code);
        }
        String countryCode = countryMap.get(countryName);
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Decodes Base64 text to a UTF-8 string. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here; the catch below cannot trigger because
     * every Java platform must support UTF-8.
     */
    public String convertBase64toString(String base64String) {
        byte[] configBytes = Base64.decode(base64String, Base64.DEFAULT);
        String readableString = "";
        try {
            readableString = new String(configBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return readableString;
    }

    /**
     * Returns the live static list, which saveServersData clears and refills from a background
     * thread.
     */
    public static List<City> getFreeCities() {
        return freeCities;
    }

    public static List<City> getPremiumCities() {
        return premiumCities;
    }

    public static List<City> getPrivateCities() {
        return privateCities;
    }

    /**
     * The per-tier messages are plain static fields with no synchronization; updateServers writes
     * them from the task threads.
     */
    public static String getFreeServersMessage() {
        return freeServersMessage;
    }

    public static void setFreeServersMessage(String freeServersMessage) {
        ApplicationController.freeServersMessage = freeServersMessage;
    }

    public static String getPrivateServersMessage() {
        return privateServersMessage;
    }

    public static void setPrivateServersMessage(String privateServersMessage) {
        ApplicationController.privateServersMessage = privateServersMessage;
    }

    public static String getPremiumServersMessage() {
        return premiumServersMessage;
    }

    public static void setPremiumServersMessage(String premiumServersMessage) {
        ApplicationController.premiumServersMessage = premiumServersMessage;
    }

    public static OnExitClickListener getExitClickListener() {
        return exitClickListener;
    }

    //AppVersion
    public static String getAppVersionName() {
        // Returns "" if the package lookup fails.
        String version = "";
        ApplicationController applicationController = getInstance();
        try {
            PackageInfo pInfo = applicationController.getPackageManager().getPackageInfo(applicationController.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns 0 if the package lookup fails, which makes doUpdateProcedure treat any positive
     * server version as newer.
     */
    public static int getAppVersionCode() {
        int version = 0;
        ApplicationController applicationController = getInstance();
        try {
            PackageInfo pInfo = applicationController.getPackageManager().getPackageInfo(applicationController.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Joins name and code, for example versionName "1.4" and versionCode 12 give "1.4_v12".
     */
    public static String getAppVersionVerbose() {
        String version = "";
        ApplicationController applicationController = getInstance();
        try {
            PackageInfo pInfo = applicationController.getPackageManager().getPackageInfo(applicationController.getPackageName(), 0);
            version = pInfo.versionName.concat("_v" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * All is meaningful only to updateServerLists; saveServersData and updateServers ignore it.
     */
    enum ServerType {
        Free, Private, Premium, All
    }

    /**
     * Inner (non-static) task: its background work runs off the main thread and calls the
     * enclosing updateServers with the Free response.
     */
    public class GetFreeServers extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            updateServers(APICommunicator.getFreeServerList(), ServerType.Free);
            return null;
        }
    }

    /**
     * Same as GetFreeServers, but for the private list.
     */
    public class GetPrivateServers extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            updateServers(APICommunicator.getPrivateServerList(), ServerType.Private);
            return null;
        }
    }

    /**
     * Same as GetFreeServers, but for the premium list.
     */
    public class GetPremiumServers extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            updateServers(APICommunicator.getPremiumServerList(), ServerType.Premium);
            return null;
        }
    }

    /**
     * Dispatches on the response shape in a fixed order: "servers" refills the tier's list,
     * "result" is shown as a toast, and "status" stores the "message" text for the tier. A null
     * response is ignored.
     */
    private void updateServers(JSONObject jsonObjectServerList, ServerType type) {
        if (jsonObjectServerList != null) {
            try {
                // Checked first, so a response that also carries "result" or "status" is treated
                // as a server list.
                if (jsonObjectServerList.has("servers")) {
                    getInstance().saveServersData(jsonObjectServerList, type);
                } else if (jsonObjectServerList.has("result")) {
                    final String result = jsonObjectServerList.getString("result");
                    // This runs on the AsyncTask's thread, which has no Looper, so the toast is
                    // posted to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (jsonObjectServerList.has("status")) {
                    // A response with "status" but no "message" throws JSONException here, which
                    // is printed and leaves the old message in place.
                    String message = jsonObjectServerList.getString("message");
                    switch (type) {
                        case Free:
                            freeServersMessage = message;
                            break;
                        case Premium:
                            premiumServersMessage = message;
                            break;
                        case Private:
                            privateServersMessage = message;
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

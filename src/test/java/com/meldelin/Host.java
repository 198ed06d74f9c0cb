package com.meldelin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import example.api.ApiServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app under Robolectric, which Android does on a device: the API
 * stand-in, the permissions granted at install, the OpenVPN service that the app binds and starts,
 * and the activities that the app starts. The start (Launch) and the tests extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    private static HttpsServer api;
    private static OpenVPNService vpnService;
    private static int startId;

    public static void startApi() throws Exception {
        if (api == null) {
            api = ApiServer.start(Paths.get("stubs/api/data"), Paths.get(System.getProperty("api.keystore")),
                    System.getProperty("api.storepass").toCharArray());
        }
    }

    public static void stopApi() {
        api.stop(0);
        api = null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What installing the app gives it: the manifest's install-time permissions, its VPN service and, as in
     * a new process, the controller's static state cleared. */
    @Before
    public void install() throws Exception {
        startApi();
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        vpnService = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OpenVPNService.class),
                vpnService.onBind(null));
        ApplicationController.reset();
    }

    public static OpenVPNService vpnService() {
        return vpnService;
    }

    /** Stores a user of the API stand-in as a sign-in does. */
    public static void signIn(String user, String password) throws Exception {
        JSONObject data = APICommunicator.tryLogin(user, password).getJSONObject("data");
        ApplicationController.getInstance().saveCredentials(user, data.getString("apiToken"));
        ApplicationController.getInstance().setVPNCredentials(new VPNCredentials(user, data.getString("vpnPassword")));
    }

    /** Starts the app as the home screen's launcher does. */
    public static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Creates the activity and, as Android does unless it finished in onCreate, starts and resumes it. */
    public static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        return controller.get().isFinishing() ? controller.get()
                : controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /** Opens the activity that the app started last. */
    public static Activity next() throws Exception {
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /** Runs what is due on the main thread and delivers the service starts that the app asked for. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            vpnService.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds or the time is up, for work that the app does off the main thread. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 15000);
    }

    public static boolean startedActivity() {
        return shadowOf(app()).peekNextStartedActivity() != null;
    }

    /** The app goes away: the tunnel stops, the service's connections end and the timers stop. */
    @After
    public void shutDown() {
        if (vpnService.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.registerStatusActivity(null);
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app()).getBoundServiceConnections())) {
            connection.onServiceDisconnected(new ComponentName(app(), OpenVPNService.class));
        }
        if (ApplicationController.timerAppUpdate != null) {
            ApplicationController.timerAppUpdate.cancel();
        }
        if (ApplicationController.timerUserInfoUpdate != null) {
            ApplicationController.timerUserInfoUpdate.cancel();
        }
    }

    /** The activity's name and the texts that it and its open dialog show. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), texts);
        }
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void texts(View view, List<String> texts) {
        for (TextView textView : views(view, TextView.class, new ArrayList<>())) {
            CharSequence text = textView.getText().length() == 0 && textView instanceof EditText ? textView.getHint() : textView.getText();
            if (textView.isShown() && text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
    }

    /** The views of a type under a view, in layout order. */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}

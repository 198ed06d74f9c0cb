/*
 * Checks the home screen with alice signed in. It covers opening the drawer, the lists fetched
 * from the server, the autoConnect preference, the screen each drawer item leads to, and how an
 * exit request stops later screens. openDrawer and clickDrawerItem are static so other tests, such
 * as the logout test in ConnectTest, can use them on any activity that has the drawer.
 */
package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h1000dp")
public class HomeTest extends Host {

    private HomeActivity home;

    private HomeActivity openHome() throws Exception {
        signIn("alice", "alice-pass");
        home = (HomeActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        return home;
    }

    /** Opens the drawer through the menu button, drawing frames until its animation ends. */
    static DrawerLayout openDrawer(Activity activity) {
        activity.findViewById(R.id.imgMenu).performClick();
        DrawerLayout layout = views(activity.getWindow().getDecorView(), DrawerLayout.class, new ArrayList<>()).get(0);
        // The looper is advanced by a second for the drawer animation; computeScroll then moves
        // the drawer's scroller on, and a last idle runs what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /**
     * Finds the first TextView whose text equals the label exactly, climbs its parents to the
     * first clickable view and clicks it; an unknown label fails with an AssertionError.
     */
    static void clickDrawerItem(Activity activity, String label) {
        for (TextView text : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (label.contentEquals(text.getText())) {
                View item = text;
                while (!item.isClickable()) {
                    item = (View) item.getParent();
                }
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No drawer item " + label);
    }

    private String nextStarted() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Intents with no component, such as the website link, are identified by their data
        // string.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void menuOpensDrawerAndListsAreFetched() throws Exception {
        openHome();
        assertTrue(openDrawer(home).isDrawerOpen(GravityCompat.START));
        // The three lists are fetched in the background, with 3, 2 and 1 cities expected from the
        // server's data, and no screen is opened meanwhile.
        assertTrue(waitFor(() -> ApplicationController.getFreeCities().size() == 3
                && ApplicationController.getPremiumCities().size() == 2 && ApplicationController.getPrivateCities().size() == 1));
        assertFalse(startedActivity());
    }

    @Test
    public void autoConnectOpensConnectScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("autoConnect", true).commit();
        openHome();
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        openHome();
        openDrawer(home);
        // The drawer shows the signed-in user name.
        assertTrue(screen(home).contains("alice"));
        // Home is the current screen, so its item starts nothing.
        clickDrawerItem(home, "Home");
        assertFalse(startedActivity());
        clickDrawerItem(home, "Server list");
        assertEquals(ServersActivity.class.getName(), nextStarted());
        clickDrawerItem(home, "Settings");
        assertEquals(SettingsActivity.class.getName(), nextStarted());
        clickDrawerItem(home, "Website");
        assertEquals(home.getString(R.string.website_url), nextStarted());
        clickDrawerItem(home, "About");
        assertEquals(AboutActivity.class.getName(), nextStarted());
        clickDrawerItem(home, "Logout");
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // Logout is expected to remove the stored username.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains("username"));
    }

    @Test
    public void exitClosesThroughTheExitListener() throws Exception {
        openHome();
        openDrawer(home);
        // A one-element array lets the lambda record that it ran.
        final boolean[] closed = {false};
        ApplicationController.getInstance().setExitClickListener(() -> closed[0] = true);
        clickDrawerItem(home, "Exit");
        assertTrue(closed[0]);
        assertTrue(ApplicationController.getInstance().requestExit);

        closed[0] = false;
        // Once requestExit is set, a new ServersActivity finishes and calls the exit listener
        // again; Host.start returns a finishing activity without resuming it.
        assertTrue(start(new Intent(home, ServersActivity.class)).isFinishing());
        assertTrue(closed[0]);
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("autoConnect", true).commit();
        // Even with autoConnect set, HomeActivity finishes and starts no connect screen, so the
        // exit request comes first.
        assertTrue(start(new Intent(home, HomeActivity.class)).isFinishing());
        assertFalse(startedActivity());
    }
}

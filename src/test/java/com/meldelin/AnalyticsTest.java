/*
 * Follows a launch, sign-in, home screen and server list, and checks the analytics events logged
 * under the "Answers" tag. It checks their order and the attributes of the first event and of the
 * server-list event.
 */
package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends Host {

    /** The names of the events written to the log, in order. */
    private static List<String> names() {
        // Each message is expected to be a name, a space and its attributes; the name is the text
        // before the first space, and a message with no space would make substring throw.
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            names.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        return names;
    }

    @Test
    public void startSignInHomeAndServerListAreReported() throws Exception {
        launch();
        LoginActivity login = (LoginActivity) next();
        ((TextView) login.findViewById(R.id.txtUsername)).setText("alice");
        ((TextView) login.findViewById(R.id.txtPassword)).setText("alice-pass");
        login.findViewById(R.id.btnConnect).performClick();
        assertTrue(waitFor(Host::startedActivity));
        HomeActivity home = (HomeActivity) next();
        start(new Intent(home, ServersActivity.class));

        // The refresh event comes from a background fetch at no fixed place in the order, so it is
        // awaited and then removed before the rest are compared in sequence.
        assertTrue(waitFor(() -> names().contains("StandardServerListRefreshAll")));
        List<String> events = names();
        events.remove("StandardServerListRefreshAll");
        assertEquals(List.of("AppInfo", "SignInActivity", "login", "HomeActivity", "ServerListActivity"), events);
        String serverList = ShadowLog.getLogsForTag("Answers").stream().filter(item -> item.msg.startsWith("ServerListActivity")).findFirst().get().msg;
        assertTrue(serverList, serverList.matches("ServerListActivity \\{UserID=alice, Time=[0-9/: ]+, VisitCount=1, ConnectedStatus=Disconnected}"));
        // The first event carries the version label and a launch count of 1, since each test
        // starts from a fresh install.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("Version=1.4.1_build1_v43, AppLaunchCount=1"));
    }
}

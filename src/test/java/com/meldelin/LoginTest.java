package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Host {

    private LoginActivity login;

    private Button typeAndSend(String user, String password) throws Exception {
        login = (LoginActivity) start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.txtUsername)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        Button button = login.findViewById(R.id.btnConnect);
        button.performClick();
        return button;
    }

    @Test
    public void goodCredentialsAreStoredAndOpenHome() throws Exception {
        typeAndSend("alice", "alice-pass");
        assertTrue(waitFor(Host::startedActivity));
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("alice", prefs.getString("username", null));
        assertFalse(prefs.getString("apitoken", "").isEmpty());
        assertEquals("alice", prefs.getString("VPNUsername", null));
        assertEquals("vpn-alice-7f3k", prefs.getString("VPNPassword", null));
        assertTrue(login.isFinishing());
        assertEquals("login {LoginResult=Success}", ShadowLog.getLogsForTag("Answers").get(1).msg);
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        Button button = typeAndSend("alice", "");
        assertEquals(login.getString(R.string.empty_username_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
    }

    @Test
    public void refusalsToastAndGiveTheButtonBack() throws Exception {
        Button button = typeAndSend("alice", "wrong");
        assertTrue(waitFor(button::isEnabled));
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());

        typeAndSend("carol", "carol-pass");
        assertTrue(waitFor(() -> "An error occurred, please try again".equals(ShadowToast.getTextOfLatestToast())));

        stopApi();
        try {
            button = typeAndSend("alice", "alice-pass");
            assertTrue(waitFor(button::isEnabled));
            assertEquals("An error occurred while logging in, please try again", ShadowToast.getTextOfLatestToast());
        } finally {
            startApi();
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("username"));
    }

    @Test
    public void labelsOpenTheirWebPages() throws Exception {
        typeAndSend("", "");
        login.findViewById(R.id.lblSignUp).performClick();
        assertEquals(login.getString(R.string.website_signup), shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.lblForgotPassword).performClick();
        assertEquals(login.getString(R.string.website_lostpassword), shadowOf(login).getNextStartedActivity().getDataString());
    }
}

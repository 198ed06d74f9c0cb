package com.meldelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubscriptionTest extends Host {

    @Test
    public void timerStoresThePremiumFlagOfTheReply() throws Exception {
        signIn("alice", "alice-pass");
        ApplicationController.scheduleUserInformationUpdate();
        ApplicationController.timerTaskUserInfo.run();
        assertTrue(ApplicationController.getInstance().isPremiumUser());

        signIn("bob", "bob-pass");
        APICommunicator.updateUserInformation();
        assertFalse(ApplicationController.getInstance().isPremiumUser());
    }

    @Test
    public void failedRepliesLeaveTheFlag() throws Exception {
        ApplicationController.getInstance().saveCredentials("alice", "unknown-token");
        ApplicationController.getInstance().setPremiumUser(true);
        APICommunicator.updateUserInformation();
        assertTrue(ApplicationController.getInstance().isPremiumUser());

        signIn("bob", "bob-pass");
        stopApi();
        try {
            APICommunicator.updateUserInformation();
            assertTrue(ApplicationController.getInstance().isPremiumUser());
        } finally {
            startApi();
        }
    }
}

/*
 * Stand-in for the analytics kit's login event, which no registry serves.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent() {
        super("login");
    }
}

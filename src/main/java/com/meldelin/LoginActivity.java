/*
 * Signs the user in. A tap on the connect button checks both fields, swaps the button for a
 * progress bar and runs doLogin on a worker thread. doLogin calls the login API, checks the JSON
 * reply, and stores the API token and VPN credentials in ApplicationController. On success the
 * thread resets the controller, fetches user information on another thread, opens HomeActivity as
 * a fresh task and schedules the update timers; every failure path goes through loginFailedNotify.
 * onCreate also closes whichever activity was registered before and makes this one current, and
 * two text links open the sign-up and lost-password pages.
 */
package com.meldelin;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    //region Fields
    Button btnConnect;
    ProgressBar progressBar;

    TextView txtPassword;
    TextView txtUsername;
    /**
     * Kept so the static displayToast can post to this activity from the worker thread.
     */
    LoginActivity mContext;
    AsyncTask loginTask;
    //endregion

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes the activity recorded as current, such as HomeActivity. On API 16+
        // finishAffinity also finishes the activities below it in its task that share its
        // affinity. A failure is only logged, so the sign-in screen still opens.
        try {
            AppCompatActivity activity = ApplicationController.getInstance().getCurrentActivity();
            if (activity != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    activity.finishAffinity();
                } else {
                    activity.finish();
                }
            }
        } catch (Exception ignored){
            Log.e("Exception", "Cannot finish previously saved activity");
        }

        ApplicationController.getInstance().setCurrentActivity(this);
        mContext = this;

        setContentView(R.layout.activity_login);

        txtPassword = findViewById(R.id.txtPassword);
        txtUsername = findViewById(R.id.txtUsername);

        progressBar = findViewById(R.id.progressBar);
        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns before the button is touched, so an empty field leaves the screen ready
                // for another try.
                if (txtUsername.getText().length() == 0 || txtPassword.getText().length() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.empty_username_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (loginTask != null) {
                    loginTask.cancel(true);
                }
                // Disabling and hiding the button keeps a second tap from starting another worker;
                // loginFailedNotify or onResume brings it back.
                btnConnect.setEnabled(false);

                btnConnect.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // The field values are read on the UI thread at tap time and handed to the worker
                // as finals.
                final String username = txtUsername.getText().toString();
                final String password = txtPassword.getText().toString();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LoginEvent loginEvent = new LoginEvent();
                        boolean loginSuccess = doLogin(username, password);
                        // The login event is sent for both outcomes, before a failure returns.
                        loginEvent.putCustomAttribute("LoginResult", loginSuccess ? "Success" : "Failed");
                        Answers.getInstance().logLogin(loginEvent);

                        // doLogin has already shown the error and restored the button, so the
                        // thread just ends.
                        if (!loginSuccess) {
                            return;
                        }
                        ApplicationController.getInstance().reset();

                        // User information is fetched on its own thread, so the move to
                        // HomeActivity does not wait for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                APICommunicator.updateUserInformation();
                            }
                        }).start();

                        Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK starts HomeActivity in a new task after
                        // clearing the activities of the existing one; finish is still called for
                        // this activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                        LoginActivity.this.finish();
                        // Both timers are scheduled only after a successful login, once the
                        // controller has been reset.
                        ApplicationController.getInstance().scheduleUpdateTimer();
                        ApplicationController.getInstance().scheduleUserInformationUpdate();
                    }
                });
                t.start();
            }
        });

        TextView lblSignUp = findViewById(R.id.lblSignUp);
        lblSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-up address from string resources with ACTION_VIEW, which normally
                // hands it to a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_signup)));
                startActivity(browserIntent);
            }
        });

        TextView lblForgotPassword = findViewById(R.id.lblForgotPassword);
        lblForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_lostpassword)));
                startActivity(browserIntent);
            }
        });

        // Counted on each creation of this screen and sent with the opened-activity event.
        ApplicationController.getInstance().activitySignInCount++;
        FabricAPI.sendOpenedActivity(FabricAPI.Activity.SignInActivity, ApplicationController.getInstance().activitySignInCount);
    }

    @Override
    protected void onResume() {
        // Restores the idle button state whenever the screen comes back, for example from the
        // browser opened by the links.
        btnConnect.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        super.onResume();
    }

    /**
     * Runs on the worker thread and blocks on APICommunicator.tryLogin. It returns true only when
     * status equals success in any letter case, data.authenticated is 1, and data holds non-empty
     * apiToken and vpnPassword. For example,
     * {"status":"Success","data":{"authenticated":1,"apiToken":"t","vpnPassword":"p"}} passes,
     * while "authenticated":0 fails with the server's message. A missing key raises JSONException
     * and a null reply raises NullPointerException; both end in the generic error toast.
     */
    private boolean doLogin(String username, String password) {
        JSONObject jsonObject = APICommunicator.tryLogin(username, password);
        String apiToken;
        String vpnPassword;

        try {
            if (!jsonObject.getString("status").toLowerCase().equals("success")) {
                Log.e("loginTask", jsonObject.getString("message"));
                loginFailedNotify(jsonObject.getString("message"));
                return false;
            }
            JSONObject jsonData = jsonObject.getJSONObject("data");
            if (jsonData.getInt("authenticated") != 1) {
                // The error text comes from the top-level reply, not from data.
                Log.e("loginTask", jsonObject.getString("message"));
                loginFailedNotify(jsonObject.getString("message"));
                return false;
            }

            apiToken = jsonData.getString("apiToken");
            if (apiToken == null || apiToken.isEmpty()) {
                Log.e("loginTask", "API Token non existent or empty");
                loginFailedNotify("An error occurred, please try again");
                return false;
            }

            vpnPassword = jsonData.getString("vpnPassword");
            if (vpnPassword == null || vpnPassword.isEmpty()) {
                Log.e("loginTask", "VPN login information not found in result");
                loginFailedNotify("An error occurred, please try again");
                return false;
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            Log.e("loginTask", "An error occurred: " + e.toString());
            loginFailedNotify("An error occurred while logging in, please try again");
            return false;
        }

        // The VPN login pairs the typed username with the server-issued vpnPassword; the API token
        // is saved separately under the same username.
        VPNCredentials vpnCredentials = new VPNCredentials(username, vpnPassword);

        ApplicationController.getInstance().saveCredentials(username, apiToken);
        ApplicationController.getInstance().setVPNCredentials(vpnCredentials);
        return true;
    }
    //endregion

    private void loginFailedNotify(String toastMessage) {
        // Called from the worker thread, so the toast and the button reset are both posted to the
        // UI thread, the toast first.
        displayToast(mContext, toastMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnConnect.setEnabled(true);
                btnConnect.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static and given the activity explicitly; the long toast is shown on that activity's UI
     * thread.
     */
    private static void displayToast(final LoginActivity context, final String toastMessage) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}

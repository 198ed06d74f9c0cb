/*
 * A small HTTP client for one API host, plus helpers for network status and update info. One
 * private builder makes each connection with timeouts, form-encoding headers, no caching and no
 * redirect following. POST wraps that builder for login, with a UTF-8 form body. GET wraps it for
 * every other call and adds the user's API token from ApplicationController as a header. Each
 * public call reads the whole response body, parses it as JSON, and on failure logs and returns
 * null, an empty string or a default AppUpdate instead of throwing. The sleeping calls block, so
 * they must run off the UI thread.
 */
package com.meldelin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class APICommunicator {

    //should create encoded URL - set headers inside
    private static HttpURLConnection createHttpEncodedUrl(String urlString) {
        // Any failure to parse the URL or open the connection returns null, so both wrappers start
        // from a possibly-null connection.
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "MalformedURLException: URL[" + urlString + "]", e.fillInStackTrace());
            return null;
        }
        HttpURLConnection urlConnection;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "IOException while creating encoded URL with APIToken: URL[" + urlString + "]", e.fillInStackTrace());
            return null;
        }

        // Read timeout 10 s, connect timeout 15 s. Redirects are not followed, so a 3xx reply
        // reaches the caller as-is instead of being chased.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setUseCaches(false);
        urlConnection.setInstanceFollowRedirects(false);
        return urlConnection;
    }

    /**
     * The caller must pass the exact byte length of the body it will write. For example,
     * "userId=a&userPassword=b" is 23 bytes. Both parameters are URL-encoded, so the body is ASCII
     * and its byte count equals its character count.
     */
    public static HttpURLConnection createEncodedDataURL(String urlString, int postDataLength) {

        HttpURLConnection urlConnection = createHttpEncodedUrl(urlString);
        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to set Request method to POST: URL[" + urlString + "]", e.fillInStackTrace());
            return null;
        }
        urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        // Only the POST enables output: Android's HTTP stack sends a GET with output enabled as a
        // POST.
        urlConnection.setDoOutput(true);

        return urlConnection;
    }

    /**
     * Requests using this builder authenticate only through the USERAPITOKEN header, whose value
     * is the token passed in.
     */
    private static HttpURLConnection createHttpEncodedHeaderUrl(String urlString, String APIToken) {
        HttpURLConnection urlConnection = createHttpEncodedUrl(urlString);
        try {
            urlConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to set Request method to GET: URL[" + urlString + "]", e.fillInStackTrace());
            return null;
        }
        urlConnection.setRequestProperty("USERAPITOKEN", APIToken);

        return urlConnection;
    }

    /**
     * Both branches produce UTF-8 bytes. StandardCharsets exists only from API 19 (KitKat), so
     * older devices use the charset-name overload, which can throw UnsupportedEncodingException.
     */
    private static byte[] encodePostData(String urlParameters) throws UnsupportedEncodingException {

        byte[] postData;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            postData = urlParameters.getBytes(StandardCharsets.UTF_8);
        else
            postData = urlParameters.getBytes("UTF-8");
        return postData;

    }

    /**
     * The result is the parsed JSON body, or null on any IO or JSON failure. A 4xx or 5xx status
     * makes getInputStream throw, so it also ends as null. Body lines are joined without
     * separators before parsing.
     */
    public static JSONObject tryLogin(String username, String password) {
        DataOutputStream wr;
        JSONObject loginResponse;
        try {

            // String.valueOf turns a null username or password into the literal text "null" rather
            // than failing.
            String urlParameters = "userId=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                    + "&userPassword=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            byte[] postData = encodePostData(urlParameters);

            HttpURLConnection urlConnection = createEncodedDataURL("https://api.service.example/login", postData.length);
            urlConnection.connect();

            // The body must be written and closed before getInputStream, because reading the
            // response ends the request.
            wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(postData);
            wr.close();

            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            bufferedReader.close();
            loginResponse = new JSONObject(stringBuilder.toString());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            loginResponse = null;
        }


        return loginResponse;
    }

    public static JSONObject getPrivateServerList() {

        return getSpecificServerList("https://api.service.example/servers/list/private");
    }

    public static JSONObject getPremiumServerList() {
        return getSpecificServerList("https://api.service.example/servers/list/premium");
    }

    public static JSONObject getFreeServerList() {
        return getSpecificServerList("https://api.service.example/servers/list/free");
    }

    /**
     * Each stage (connect, open stream, read) logs and returns null on its own failure. A body
     * that is not valid JSON also yields null, but only after the connection has been
     * disconnected.
     */
    private static JSONObject getSpecificServerList(String apiURLString) {
        JSONObject serverList = null;
        String apiToken = ApplicationController.getInstance().getAPIToken();
        HttpURLConnection urlConnection = createHttpEncodedHeaderUrl(apiURLString, apiToken);
        if (urlConnection == null) return null;

        try {
            urlConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to connect to API Server [" + apiURLString + "] : ", e.fillInStackTrace());
            return null;
        }

        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to open input stream from API Server [" + apiURLString + "] : ", e.fillInStackTrace());
            return null;
        }

        StringBuilder sb = new StringBuilder();

        String output;
        try {
            while ((output = br.readLine()) != null) {
                // Lines are rejoined with "\n" so the text keeps line breaks; org.json treats them
                // as whitespace.
                sb.append(output + "\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to read data from server stream [" + apiURLString + "] : ", e.fillInStackTrace());
            return null;
        }

        urlConnection.disconnect();

        try {
            serverList = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to parse JSonObject received from API Server [" + apiURLString + "] : ", e.fillInStackTrace());
        }
        return serverList;
    }

    /**
     * Returns the "ipAddress" field from the location endpoint, or "" if the connection, read or
     * parse fails or the field is missing. getInputStream opens the connection implicitly. The
     * one-second sleep blocks the calling thread.
     */
    public static String getIPAddress() {
        String ip = "";
        try {
            Thread.sleep(1000);
            HttpURLConnection urlConnection = createHttpEncodedHeaderUrl("https://api.service.example/users/getUserLocation", ApplicationController.getInstance().getAPIToken());
            if (urlConnection == null) return ip;

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output + "\n");
            }
            br.close();
            JSONObject jsonObject = new JSONObject(sb.toString());
            ip = jsonObject.getString("ipAddress");
        } catch (IOException | InterruptedException | JSONException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to get IP Address from server", e.fillInStackTrace());
        }
        return ip;
    }

    /**
     * A value snapshot of network state built in fluent style. getConnectionType derives one of
     * the four types from the two flags, and isOnline is stored separately.
     */
    public static class Connection {
        public enum ConnectionType {
            Mobile,
            Wifi,
            Both,
            None
        }

        private boolean isOnline;
        private boolean mobileActive;
        private boolean wifiActive;

        public Connection() {
        }

        public Connection(boolean online) {
            isOnline = online;
        }

        public Connection mobileActive(boolean active) {
            mobileActive = active;
            return this;
        }

        public Connection wifiActive(boolean active) {
            wifiActive = active;
            return this;
        }

        public Connection online(boolean isOnline) {
            this.isOnline = isOnline;
            return this;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public ConnectionType getConnectionType() {
            if (mobileActive && !wifiActive) return ConnectionType.Mobile;
            else if (!mobileActive && wifiActive) return ConnectionType.Wifi;
            else if (mobileActive && wifiActive) return ConnectionType.Both;
            else return ConnectionType.None;
        }
    }

    /**
     * Only the active network is examined. Any type other than Wi-Fi or mobile, or a network that
     * is not connected, leaves both flags false, so the result is offline with type None.
     */
    public static Connection isOnline(Context mContext) {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                if (activeNetwork.isConnected()) wifiConnected = true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to mobile
                if (activeNetwork.isConnected()) mobileConnected = true;
            }
        }
        return new Connection().online(wifiConnected || mobileConnected).mobileActive(mobileConnected).wifiActive(wifiConnected);
    }

    /**
     * The default constructor (version 0, empty url) is what checkUpdate returns when the request
     * or parse fails.
     */
    public static class AppUpdate {
        public int version = 0;
        public String url = "";
        public String fileName = "";

        public AppUpdate() {

        }

        public AppUpdate(int version, String url) {
            this.version = version;
            this.url = url;
            // fileName is the last path segment of the url, so "a/b/app.apk" gives "app.apk".
            this.fileName = new File(url).getName();
        }
    }

    /**
     * There are three outcomes. A parsed reply gives the server's version, or -1 and an empty url
     * when fields are absent, and logs a VersionCheck event. A null connection or any IO,
     * interrupt or JSON failure gives the default AppUpdate with version 0.
     */
    public static AppUpdate checkUpdate(String whitelabelName) {
        AppUpdate returnValue = null;
        try {
            Thread.sleep(1000);
            HttpURLConnection urlConnection = createHttpEncodedHeaderUrl("https://api.service.example/apps/version/android", ApplicationController.getInstance().getAPIToken());
            if (urlConnection != null) {
                // This header has to be set before getInputStream opens the connection, because
                // request properties cannot change once it is connected.
                urlConnection.setRequestProperty("WHITELABEL", whitelabelName);

                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }
                br.close();
                JSONObject jsonObject = new JSONObject(sb.toString());
                String url = "";
                int version = -1;

                if (jsonObject.has("url")) {
                    url = jsonObject.getString("url");
                }
                if (jsonObject.has("version")) {
                    // The version is read as a string and parsed to int, so a reply like
                    // "version": "43" gives 43.
                    version = Integer.parseInt(jsonObject.getString("version"));
                }
                returnValue = new AppUpdate(version, url);

                FabricAPI.sendQuickEvent(FabricAPI.Event.VersionCheck);
            } else {
                returnValue = new AppUpdate();
            }
        } catch (IOException | InterruptedException | JSONException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to get latest app version from server", e.fillInStackTrace());
            returnValue = new AppUpdate();
        }
        return returnValue;
    }

    /**
     * Updates the premium flag only when the reply has status "success" and a "message" object.
     * Otherwise it logs and leaves the flag untouched. Only an isPremium value of exactly "1"
     * marks the user premium; any other string clears it.
     */
    public static void updateUserInformation() {
        try {
            Thread.sleep(1000);
            HttpURLConnection urlConnection = createHttpEncodedHeaderUrl("https://api.service.example/users/getSubscriptionData", ApplicationController.getInstance().getAPIToken());
            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            StringBuilder sb = new StringBuilder();

            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output + "\n");
            }
            br.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            if (!jsonObject.has("status")) {
                Log.e("APICommunicator", "No status message received while requesting user information");
                return;
            }

            if (!jsonObject.getString("status").equals("success")) {
                Log.e("APICommunicator", "Status message failed wile requesting user information");
                return;
            }

            if (!jsonObject.has("message")) {
                Log.e("APICommunicator", "No data receiving for user information request");
                return;
            }

            jsonObject = jsonObject.getJSONObject("message");
            String isPremium = jsonObject.getString("isPremium");
            ApplicationController.getInstance().setPremiumUser(isPremium.equals("1"));

        } catch (IOException | InterruptedException | JSONException e) {
            e.printStackTrace();
            Log.e("APICommunicator", "Unable to get user information update", e.fillInStackTrace());
        }
    }
}

/*
 * Static helpers for runtime permissions. Five methods report whether one named permission is
 * granted to a context, using ActivityCompat.checkSelfPermission. showExplanation asks for a
 * missing permission, first showing a rationale dialog when Android reports that one should be
 * shown.
 */
package com.meldelin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionCheck {

    public static boolean canWriteExternalStorage(Context context){
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showExplanation(AppCompatActivity activity, String permission, String message){
        // Nothing happens when the permission is already granted.
        if(ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
            // Android reports true here after the user has denied the permission once without
            // asking not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                showRationaleDialog(activity, message);
            }
            // The request follows the dialog at once, without waiting for Ok. It always uses
            // request code 1, so a result handler cannot tell these requests apart by code.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        }
    }

    /**
     * The dialog carries the app name and launcher icon; Ok only dismisses it.
     */
    private static void showRationaleDialog(Activity activity, String message) {
        String appName = activity.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(message)
                .setIcon(R.drawable.ic_launcher_rounded)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * INTERNET is a normal permission, so on runtime-permission Android versions it is granted at
     * install when declared in the manifest.
     */
    public static boolean hasInternetPermission(Context context){
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context context){
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadNetworkState(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean receivesBootCompleteNotificationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Handles a login click: it reads the entered username and password on the clicking thread, runs
 * LoginClient.login on a new background thread, and posts the result through the activity's
 * handler as a LoginCodeRunnable; if the login throws, the exception is logged and nothing is
 * posted.
 */
package com.oplus.powermonitor;

import android.util.Log;
import android.view.View;

import com.oplus.powermonitor.tools.LoginClient;

class EmployeeLoginClickListener implements View.OnClickListener {
    final EmployeeLoginActivity activity;

    EmployeeLoginClickListener(EmployeeLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final String username = activity.mUsername.getText().toString();
        final String password = activity.mPassword.getText().toString();
        new Thread(() -> {
            try {
                activity.mHandler.post(new LoginCodeRunnable(activity, LoginClient.login(username, password)));
            } catch (Exception e) {
                Log.e("EmployeeLogin", "login failed", e);
            }
        }).start();
    }
}

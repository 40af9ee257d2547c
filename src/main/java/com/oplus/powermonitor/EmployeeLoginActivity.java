package com.oplus.powermonitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;

/**
 * The employee sign-in screen: the button sends the ID and password to the sign-in server through
 * LoginClient, off the main thread, and the screen shows the outcome for the HTTP code it gets.
 */
public class EmployeeLoginActivity extends Activity {
    final Handler mHandler = new Handler(Looper.getMainLooper());
    EditText mUsername;
    EditText mPassword;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_login);
        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);
        mResult = findViewById(R.id.login_result);
        findViewById(R.id.login).setOnClickListener(new EmployeeLoginClickListener(this));
    }

    void onCodeReceived(int httpCode) {
        mResult.setText(httpCode == HttpURLConnection.HTTP_OK
                ? getString(R.string.login_success) : getString(R.string.login_failed, httpCode));
    }
}

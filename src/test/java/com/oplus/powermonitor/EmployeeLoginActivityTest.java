package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmployeeLoginActivityTest {

    @Test
    public void loginWithoutAServerShowsTheFailure() throws Exception {
        EmployeeLoginActivity activity = Robolectric.buildActivity(EmployeeLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("80012345");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        TextView result = activity.findViewById(R.id.login_result);

        activity.findViewById(R.id.login).performClick();
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(activity.getString(R.string.login_failed, 404), result.getText().toString());
    }
}

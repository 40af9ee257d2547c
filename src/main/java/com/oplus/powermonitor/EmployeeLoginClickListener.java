package com.oplus.powermonitor;

import android.view.View;

class EmployeeLoginClickListener implements View.OnClickListener {
    final EmployeeLoginActivity activity;

    EmployeeLoginClickListener(EmployeeLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}

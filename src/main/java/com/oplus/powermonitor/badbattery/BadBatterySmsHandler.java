/*
 * Runs the message-driven steps of the bad-battery SMS service on its handler: fetching recipient
 * numbers, requesting send feedback and sending the error SMS. Each step reads and updates
 * counters and flags on the shared service object, and some steps re-post themselves with a delay.
 * A step stops the service once its retry budget or its list of numbers runs out.
 */
package com.oplus.powermonitor.badbattery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class BadBatterySmsHandler implements Handler.Callback {
    final BadBatterySmsService smsService;

    BadBatterySmsHandler(final BadBatterySmsService service) {
        smsService = service;
    }

    @Override
    public boolean handleMessage(final Message message) {
        // Message codes: 0 fetches numbers or moves on to sending, 1 requests feedback, 2 sends
        // one SMS, 3 fetches numbers only; other codes are ignored.
        switch (message.what) {
            case 0:
                if (!smsService.isNetworkAvailable()) {
                    Log.i("BadBatterySMSService", "GET_NEW_SMS_NUMBER not NetworkConnected");
                } else {
                    Log.i("BadBatterySMSService", "GET_NEW_SMS_NUMBER NetworkConnected");
                    // Numbers are requested only when no result has arrived yet. Otherwise, or
                    // with no network, control falls through to post a send (2) after 500 ms.
                    if (!smsService.resultReceived) {
                        smsService.requestNewNumbers();
                        break;
                    }
                }
                smsService.handler.sendEmptyMessageDelayed(2, 500L);
                break;
            case 1:
                // The retry counter is shared with the service, so it is checked under its lock.
                // With no network it is bumped once per retry, 5 s apart, until it reaches 6. The
                // check below then stops the service, even in the call that posted the last retry.
                synchronized (smsService.lock) {
                    if (smsService.isNetworkAvailable()) {
                        Log.i("BadBatterySMSService", "GET_SMS_IS_SENDOK NetworkConnected");
                        smsService.requestFeedback();
                    } else if (smsService.retryCount < 6) {
                        smsService.retryCount++;
                        Log.i("BadBatterySMSService", "GET_SMS_IS_SENDOK NetworkConnected");
                        smsService.handler.sendEmptyMessageDelayed(1, 5000L);
                    }

                    if (smsService.retryCount >= 6) {
                        smsService.stopSelf();
                    }
                }
                break;
            case 2:
                if (smsService.isSimReady()) {
                    // Each code-2 message sends one SMS, to numbers[resultCounter], then advances
                    // the index. When the index reaches the array length, the service stops.
                    if (smsService.resultCounter < smsService.numbers.length) {
                        smsService.sendErrorSms(smsService.numbers[smsService.resultCounter], smsService.errMsg, smsService.errHappenTime);
                        smsService.resultCounter += 1;
                    } else {
                        smsService.stopSelf();
                    }
                } else {
                    Log.i("BadBatterySMSService", "SEND_SMS sendSmsRetry=" + smsService.sendCounter);
                    // If the SIM is not ready, the send is retried every 5 s until sendCounter
                    // reaches 6. Then the service stops.
                    if (smsService.sendCounter >= 6) {
                        smsService.stopSelf();
                    } else {
                        smsService.sendCounter += 1;
                        smsService.handler.sendEmptyMessageDelayed(2, 5000L);
                    }
                }
                break;
            case 3:
                if (smsService.isNetworkAvailable()) {
                    smsService.requestNewNumbers();
                }
                break;
            default:
                break;
        }

        // Returning true marks every message as handled, including unknown codes.
        return true;
    }
}

/*
 * Sends a battery error report by SMS, confirms it with an HTTP server, and can fetch new SMS
 * numbers from that server. onStartCommand reads the error text, the mode flag and the base URL
 * from the intent. In new-number mode it posts message 3; otherwise it loads the stored numbers,
 * error time and persist.sys.msgSend, posts message 0 or 1, and registers a receiver for the send
 * result. ServerRequestTask runs GET requests off the main thread and passes the JSON reply to
 * handleNumbersResponse or handleSendResult, which post further handler messages, retry, or stop
 * the service. The package-visible fields and methods can be used by other classes in the package,
 * such as the handler's callback.
 */
package com.oplus.powermonitor.badbattery;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadBatterySmsService extends Service {
    /**
     * The callback gets this service, so handler messages are handled with access to its
     * package-visible state.
     */
    final Handler handler = new Handler(new BadBatterySmsHandler(this));
    /**
     * Replaced by the "sms_url" extra on start and restored to this same value when that extra is
     * empty.
     */
    private String baseUrl = "xxxx";
    String errMsg;
    /**
     * Reloaded from BadBatteryManager.getSmsVer on each start and replaced by the "ver" of an
     * accepted numbers reply; requestNewNumbers sends it as the ver parameter.
     */
    private String serverVer = "234";
    String errHappenTime;
    /**
     * Static, so it is shared by all instances; onStartCommand sets it from persist.sys.msgSend.
     */
    private static boolean smsSent = false;
    private SentSmsReceiver receiver;
    String[] numbers;
    /**
     * Guards retryCount in handleSendResult.
     */
    Object lock = new Object();
    // 是否获取新号码

    private boolean getNewNumber = false;
    int resultCounter = 0;
    int sendCounter = 0;
    /**
     * Caps the feedback retries in handleSendResult at 6.
     */
    int retryCount = 0;
    boolean resultReceived = false;
    private ServerRequestTask requestTask;

    /**
     * Receives the SENT_SMS_ACTION broadcast that sendSms attaches to each part. A success sets
     * persist.sys.msgSend to 1, so a later start goes straight to message 1, and posts message 1;
     * a failure posts message 2. A multipart message can trigger this once per part.
     */
    private class SentSmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneNumber = intent.getStringExtra("phonenum");
            if (getResultCode() != Activity.RESULT_OK) {
                Log.i("BadBatterySMSService", "Send Message to " + phoneNumber + " fail!");
                handler.sendEmptyMessageDelayed(2, 500);
            } else {
                Log.i("BadBatterySMSService", "Send Message to " + phoneNumber + " success!");
                SystemProperties.set("persist.sys.msgSend", "1");
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }
    }

    private class ServerRequestTask extends AsyncTask<String, Integer, String> {

        private boolean isNewNumberRequest;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            // strings[1] chooses which handler gets the reply; requestNewNumbers and
            // requestFeedback always pass two elements.
            isNewNumberRequest = strings[1].equals("get_new_sms_number");
            return connectToServer(url);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("BadBatterySMSService", "onPostExecute result=" + result);
            // Runs on the main thread; a failed connection yields an empty string, which both
            // handlers fail to parse as JSON.
            if (isNewNumberRequest) {
                handleNumbersResponse(result);
            } else {
                handleSendResult(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds "b#model#imei#ver#type#seconds" and appends a short digest. For example, model "X1",
     * version "V1", type "2" and seconds "30" give "b#X1#000#V1#2#30", followed by "#" and 10
     * digest characters. The local errMsg shadows the field.
     */
    public void sendErrorSms(String number, String errType, String errSeconds) {
        String model = getModel();
        String imei = getImei();
        String ver = getBuildVersion();
        String errMsg = "b" + "#" + model + "#" + imei + "#" + ver + "#" + errType
                + "#" + errSeconds;
        String message = appendSignature(errMsg);
        Log.i("BadBatterySMSService", "phoneNumber =" + number + " " + message);
        sendSms(number, message);
    }

    /**
     * Codes 200, 404 and 204 set resultReceived; 204 also records the save date. For code 200 the
     * numbers, version and sign are saved and the fields updated only when checkConfigSign accepts
     * the joined numbers. Any other code, or a JSON error, leaves resultReceived unchanged.
     */
    private void handleNumbersResponse(String response) {
        Log.i("BadBatterySMSService", "OperatesmsSendResult result=" + response);
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            Log.i("BadBatterySMSService", "OperatesmsSendResult code=" + code);
            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                JSONArray arrayNumber = data.getJSONArray("codes");
                StringBuilder sb = new StringBuilder();
                if (arrayNumber.length() > 0) {
                    // Stops one before the end so the last element is added without a trailing
                    // comma: ["a","b","c"] gives "a,b,c", and an empty array gives "".
                    for (int i = 0; i < arrayNumber.length() - 1; i++) {
                        sb.append(arrayNumber.get(i).toString());
                        sb.append(",");
                    }
                    sb.append(arrayNumber.get(arrayNumber.length() - 1));
                }
                String numbers = sb.toString();
                String sign = data.getString("sign");
                String version = data.getString("ver");
                Log.i("BadBatterySMSService", "OperatesmsSendResult number=" + numbers + " sign="
                        + sign + " ver=" + version);
                if (BadBatteryManager.checkConfigSign(numbers, sign)) {
                    BadBatteryManager.saveSmsConfig(BadBatterySmsService.this, numbers, version, sign);
                    BadBatteryManager.writeNumberSaveDate(BadBatterySmsService.this);
                    this.numbers = numbers.split(",");
                    this.serverVer = version;
                }
                resultReceived = true;
            } else if (code == 404) {
                resultReceived = true;
            } else if (code == 204) {
                BadBatteryManager.writeNumberSaveDate(BadBatterySmsService.this);
                resultReceived = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whatever the reply held, including after a JSON error.
        if (!getNewNumber) {
            handler.sendEmptyMessageDelayed(2, 500);
        } else {
            stopSelf();

        }
    }

    /**
     * An unparseable reply, including the empty string from a failed connection, leaves code at
     * -1. Code 200 writes a reserve value and stops the service, and 404 posts message 0. Any
     * other code posts message 1 after 5 s, at most 6 times; after that this method posts nothing.
     */
    private void handleSendResult(String result) {
        Log.i("BadBatterySMSService", "OperatesmsSendResult result=" + result);
        int code = -1;
        try {
            JSONObject json = new JSONObject(result);
            code = json.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("BadBatterySMSService", "OperatesmsSendResult code=" + code);
        if (code == 200) {
            BadBatteryManager.writeReserveData(BadBatterySmsService.this,
                    -1046460,
                    400300176);
            stopSelf();
        } else if (code == 404) {
            handler.sendEmptyMessageDelayed(0, 500);
        } else {
            synchronized (lock) {
                if (retryCount < 6) {
                    retryCount++;
                    handler.sendEmptyMessageDelayed(1, 5000);
                }
            }

        }
    }

    /**
     * MD5 of "imei=...model=...ver=...timestamp=..." joined with no separators; the timestamp is
     * the same value sent in the timestamp header.
     */
    private String buildSignature(long timeStamp) {
        String sign = Md5Util.toMd5(
                "imei=" + getImei() + "model=" + getModel() + "ver=" + getBuildVersion()
                        + "timestamp=" + Long.toString(timeStamp));
        return sign;
    }

    private String appendSignature(String message) {
        String signature = Md5Util.toMd5(message);
        // Keeps only the first 10 characters of the digest of the message.
        return message + "#" + signature.substring(0, 10);
    }

    private String getImei() {
        return "000";
    }

    private String getModel() {
        return SystemProperties.get("ro.product.model", "");
    }

    private String getBuildVersion() {
        return SystemProperties.get("ro.build.display.id", "");
    }

    /**
     * The body is read only for HTTP 200, with each line followed by "\n". Any other status, or
     * any exception, returns whatever has been buffered, usually "". The connect timeout is 10 s.
     */
    private String connectToServer(String url) {

        InputStream in = null;
        BufferedReader reader = null;

        StringBuffer response = new StringBuffer();

        Log.i("BadBatterySMSService", "connectToServer serverUrl=" + url);

        try {
            URL serverUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();

            long timeStamp = System.currentTimeMillis();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("timestamp", Long.toString(timeStamp));
            conn.setRequestProperty("sign", buildSignature(timeStamp));
            Log.i("BadBatterySMSService",
                    "connectToServer ResponseCode=" + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {
                in = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
            }
            // The finally block still closes both streams after this return.
            return response.toString();
        } catch (ConnectException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();

    }

    /**
     * divideMessage splits the text into parts that each fit one SMS. Every part is sent with the
     * same immutable PendingIntent, limited to this package, that carries the number for
     * SentSmsReceiver.
     */
    private void sendSms(String number, String message) {

        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        sentIntent.setPackage(getPackageName());
        sentIntent.putExtra("phonenum", number);
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent,
                PendingIntent.FLAG_IMMUTABLE);

        SmsManager manger = SmsManager.getDefault();
        ArrayList<String> divideContents = manger.divideMessage(message);
        for (String content : divideContents) {
            manger.sendTextMessage(number, null, content, sentPI, null);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // false when there is no active network.
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Shares requestTask with requestFeedback, so starting either cancels whichever request is
     * still pending.
     */
    final void requestNewNumbers() {
        String[] requestUrl = new String[2];
        String url = baseUrl + "/smscode?ver=" + serverVer;

        requestUrl[0] = url;
        requestUrl[1] = "get_new_sms_number";

        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }

        requestTask = new ServerRequestTask();
        requestTask.execute(requestUrl);
    }

    final void requestFeedback() {
        String[] requestUrl = new String[2];
        // Model and version are URL-encoded, so a model "A B" is sent as "A+B".
        String urlRequest = baseUrl + "/feedback/" + getImei() + "?model=" + urlEncode(getModel())
                + "&ver=" + urlEncode(getBuildVersion());

        requestUrl[0] = urlRequest;
        requestUrl[1] = "get_sms_send_isok";

        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }

        requestTask = new ServerRequestTask();
        requestTask.execute(requestUrl);
    }

    /**
     * null or empty input gives "". The bytes are decoded as UTF-8, which round-trips unchanged
     * when the default charset is UTF-8, and URLEncoder then encodes the string.
     */
    private String urlEncode(String content) {
        if (TextUtils.isEmpty(content)) {
            Log.i("BadBatterySMSService", "toURLEncoded error:" + content);
            return "";
        }

        try {
            String tmp = new String(content.getBytes(), "UTF-8");
            return URLEncoder.encode(tmp, "UTF-8");
        } catch (Exception e) {
            Log.e("BadBatterySMSService", "toURLEncoded error:" + content, e);
        }

        return "";
    }

    final boolean isSimReady() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        Log.i("BadBatterySMSService", "isSimCardReady state=" + simState);
        // Only SIM_STATE_READY counts as ready.
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    private void registerSentReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        // Registers at most once; the receiver only accepts broadcasts from senders holding the
        // POWER_MONITOR permission.
        if (receiver == null) {
            receiver = new SentSmsReceiver();
            intentFilter.addAction("SENT_SMS_ACTION");
            registerReceiverAsUser(receiver, UserHandle.CURRENT,
                    intentFilter, "com.oplus.powermonitor.permission.POWER_MONITOR", null);
        }
    }

    private void unregisterSentReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("BadBatterySMSService", "onDestroy");
        unregisterSentReceiver();
        OplusPowerMonitorService.getInstance(BadBatterySmsService.this)
                .removeTaskToCheckList(BadBatterySmsService.class.getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        unregisterSentReceiver();
        OplusPowerMonitorService.getInstance(BadBatterySmsService.this)
                .removeTaskToCheckList(BadBatterySmsService.class.getSimpleName());
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the fields keep the values from the previous start.
        if (intent != null) {
            errMsg = intent.getStringExtra("errMsg");
            getNewNumber = intent.getBooleanExtra("get_new_number", false);
            // getStringExtra returns null when the extra is absent, and the isEmpty check below
            // covers that.
            baseUrl = intent.getStringExtra("sms_url");
        }

        Log.i("BadBatterySMSService", "onStartCommand baseUrl=" + baseUrl);

        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "xxxx";
        }

        serverVer = BadBatteryManager.getSmsVer(BadBatterySmsService.this);

        if (getNewNumber) {
            handler.sendEmptyMessageDelayed(3, 500);
        } else {
            String strNumber = BadBatteryManager.getNumber(BadBatterySmsService.this);
            // A stored string without commas gives a one-element array.
            numbers = strNumber.split(",");
            smsSent = SystemProperties.get("persist.sys.msgSend", "0").equals("1");
            errHappenTime = BadBatteryManager.getErrHappenTime(BadBatterySmsService.this);

            Log.i("BadBatterySMSService", "strNumber =" + strNumber + " serverVer=" + serverVer
                    + " strErrHappenTime=" + errHappenTime + " isSMSAlreadySend = "
                    + smsSent);
            // Message 1 is also what the receiver posts after a successful send, so a report
            // already marked as sent skips straight to that step.
            if (!smsSent) {
                handler.sendEmptyMessageDelayed(0, 500);
            } else {
                handler.sendEmptyMessageDelayed(1, 500);
            }
            registerSentReceiver();
        }
        OplusPowerMonitorService.getInstance(BadBatterySmsService.this)
                .addTaskToCheckList(BadBatterySmsService.class.getSimpleName());
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }
}

/*
 * Runs an OidtHandler on a dedicated HandlerThread and funnels every request into it as a Message
 * whose what field is an integer code. Requests arrive from bound clients through OidtBinder, from
 * dump arguments, and from onCreate itself. Because handler is only assigned in onCreate,
 * sendMessage and dump must not run before it.
 */
package com.oplus.powermonitor.oidt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.PrintWriterPrinter;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Oidt Service to handle Oidt operations.
 *
 */
public class OidtService extends Service {
    /**
     * Bound to the worker looper, so every message is processed off the main thread in arrival
     * order.
     */
    private Handler handler;
    private HandlerThread workerThread;
    /**
     * 0 before onCreate, 1 after the handler exists, 2 once onDestroy has started.
     */
    private int state = 0;

    public void sendMessage(int code) {
        Log.d("OidtService", "Send message " + code + " to OidtHandler.");

        // Only what is set, so the handler sees no data Bundle on this path.
        Message msg = handler.obtainMessage();
        msg.what = code;
        handler.sendMessage(msg);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // A null or empty argument array gets no command.
        if ((args == null) || (args.length == 0)) {
            writer.println("Parameter error0");
            return;
        }

        //args [bootCompleted|cpufreq_oppidx|power_static|parse_midas_db|parse_batterystats|force_parse_batterystats|looper]
        if ((args.length == 1) && (args[0] != null)) {
            // Each single keyword maps to a code: bootCompleted 0, cpufreq_oppidx 2, power_static
            // 3, parse_midas_db 5, parse_batterystats 10, force_parse_batterystats 11.
            if (args[0].equals("bootCompleted")) {

                writer.println("OidtHandler bootCompleted.");

                Message msg = handler.obtainMessage();
                msg.what = 0;
                handler.sendMessage(msg);
                return;
            }
            if (args[0].equals("cpufreq_oppidx")) {
                writer.println("OidtHandler cpufreq_oppidx.");

                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                return;
            }
            if(args[0].equals("power_static")) {
                writer.println("OidtHandler power_static");
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                return;
            }
            if (args[0].equals("parse_midas_db")) {
                writer.println("OidtHandler parse_midas_db.");

                Message msg = handler.obtainMessage();
                msg.what = 5;
                handler.sendMessage(msg);
                return;
            }
            if (args[0].equals("parse_batterystats")) {
                writer.println("OidtHandler parse_batterystats.");

                Message msg = handler.obtainMessage();
                msg.what = 10;
                handler.sendMessage(msg);
                return;
            }
            if (args[0].equals("force_parse_batterystats")) {
                writer.println("OidtHandler force_parse_batterystats.");

                Message msg = handler.obtainMessage();
                msg.what = 11;
                handler.sendMessage(msg);
                return;
            }
            if(args[0].equals("looper")) {
                writer.println("Looper state:");
                // Prints the worker looper's queue and state to the dump output instead of sending
                // a message.
                handler.getLooper().dump(new PrintWriterPrinter(writer), "  ");
                return;
            }
            writer.println("Parameter error1");
            return;
        }

        //args [debug|timer] <value>
        if ((args.length == 2) && (args[0] != null) && (args[1] != null)) {
            if (args[0].equals("debug")) {
                writer.println("OidtHandler debugMode.");
                // Only the exact lowercase "true" enables debug; "TRUE" or "1" sends false.
                boolean debug = args[1].equals("true");

                Message msg = handler.obtainMessage();
                msg.what = 9;
                Bundle bundle = new Bundle();
                bundle.putBoolean("debugMode", debug);
                msg.setData(bundle);
                handler.sendMessage(msg);
                return;
            }
            if (args[0].equals("timer")) {
                writer.println("OidtHandler timer.");
                // On a parse failure time stays 0 and code 1 is still sent, e.g. "timer abc" sends
                // time 0.
                int time = 0;
                try {
                    String timeArg = args[1];
                    time = Integer.parseInt(timeArg);
                } catch (NumberFormatException e) {
                    writer.println("NumberFormatException" + e.toString());
                }

                Message msg = handler.obtainMessage();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putInt("time", time);
                msg.setData(bundle);
                handler.sendMessage(msg);
                return;
            }
            writer.println("Parameter error2");
            return;
        }
        // Reached for three or more arguments, or for one or two arguments where any is null.
        writer.println("Parameter error3");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, but all of them forward to this service's single handler.
        return new OidtBinder();
    }

    @Override
    public void onCreate() {
        Log.d("OidtService", "OidtService onCreate");
        super.onCreate();

        // The thread must be started before getLooper, which waits until the looper exists.
        workerThread = new HandlerThread("OidtService-work");
        workerThread.start();

        Looper looper = workerThread.getLooper();
        // Assigned before sendMessage(12) below, since sendMessage dereferences handler.
        handler = new OidtHandler(this, looper);

        state = 1;

        // The first queued message, so code 12 is handled before any command that arrives later.
        sendMessage(12);
    }
    @Override
    public void onDestroy() {
        // The state changes and the worker thread's looper is quit here.
        state = 2;
        // quitSafely lets messages already due run, then stops the looper; messages posted after
        // that are not delivered.
        workerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Clients get this through onBind, and each sendCommand goes straight to sendMessage, e.g. the
     * receiver's command 7 becomes a Message with what 7.
     */
    class OidtBinder extends Binder
            implements OidtController {
        @Override
        public void sendCommand(int code) {
            OidtService.this.sendMessage(code);
        }
    }
}

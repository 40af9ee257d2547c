/*
 * Turns semicolon-separated command text into DumpServiceCommand objects, runs each as a service
 * dump written to a file, and maps a command's printed form to a short file name.
 * parseDumpServiceCommands splits the text and passes each piece to parseDumpServiceCommand. That
 * result supplies the service name and getArgs() for dumpService. getDumpServiceSaveName only
 * recognizes strings in the exact form that DumpServiceCommand.toString produces.
 */
package com.oplus.powermonitor.customlog;

import android.os.Debug;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 创建dumpsys对应服务日志的路径等
 */
public class DumpServiceUtil {


    public static class DumpServiceCommand {
        public String serviceName;
        public String binaryName = "dumpsys";
        public ArrayList args = new ArrayList();

        public DumpServiceCommand() {

        }

        /**
         * Converts the raw args list to a String array for Debug.dumpService; a null or empty list
         * gives a zero-length array, never null.
         */
        public String[] getArgs() {
            if (args == null) {
                return new String[0];
            }
            if (args != null && args.size() == 0) {
                return new String[0];
            }

            return (String[]) args.toArray(new String[args.size()]);
        }


        /**
         * The result keeps a trailing space and prints args in ArrayList's bracket format. Parsing
         * "dumpsys batterystats -c" therefore prints "cmd: dumpsys batterystats [-c] ", which is a
         * key getDumpServiceSaveName expects.
         */
        @Override
        public String toString() {
            String ret = "cmd: ";
            ret += (binaryName + " ");
            ret += (serviceName + " ");
            ret += (args.toString() + " ");
            return ret;
        }
    }

    /**
     * 获取保存对应服务dumpsys日志的文件名
     */

    public static String getDumpServiceSaveName(String cmd) {
        Log.d("DumpServiceUtil", "getDumpServiceSaveName: cmd = " + cmd);
        // Keys must match toString output character for character, including the brackets and the
        // trailing space; any other string is returned unchanged as the name.
        switch (cmd) {
            case "cmd: dumpsys batterystats [-c] ":
                return "batterystats_checkin";
            case "cmd: dumpsys batterystats [] ":
                return "batterystats";
            case "cmd: dumpsys batterystats [--oplusCheckin] ":
                return "batterystats_oplusCheckin";
            default:
                return cmd;
        }
    }

    /**
     * 执行dumpService
     *
     * @param serviceName 待执行 dumpsys 的服务名
     * @param args        待执行 dumpsys 的子服务名
     * @param filePath    日志保存的绝对路径
     */
    public static void dumpService(String serviceName, String[] args, String filePath) {
        Log.d("DumpServiceUtil", "dumpsys service:" + serviceName);
        FileOutputStream fout = null;
        try {
            // Opening the stream creates the file or truncates an existing one; if the directory
            // is missing, the FileNotFoundException is only logged and nothing is dumped.
            fout = new FileOutputStream(filePath);
            Debug.dumpService(serviceName, fout.getFD(), args);
        } catch (FileNotFoundException e) {
            Log.e("DumpServiceUtil", "dumpsys failed");
        } catch (IOException e) {
            Log.e("DumpServiceUtil", "dumpsys failed");
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("DumpServiceUtil", "dumpsys service end");

    }

    /**
     * 解析多条dumpService命令，命令之间用分号分隔
     */
    public static ArrayList parseDumpServiceCommands(String cmds) {
        // Null or empty text gives null, while any other string gives a list with one element per
        // ";" segment. That element is null for an empty or single-token segment, for example the
        // middle of "a b;;c d".
        if (cmds == null || "".equals(cmds)) {
            return null;
        }
        ArrayList results = new ArrayList();
        String[] cmdArray = cmds.split(";");
        if (cmdArray == null || cmdArray.length <= 0) {
            return results;
        }
        for (String cmd : cmdArray) {
            results.add(parseDumpServiceCommand(cmd));
        }
        return results;
    }

    /**
     * 解析单条dumpService命令，改造命令参数，合并每一个待执行日志的控制类
     *
     * @param cmd 需要改造的命令
     * @return 合并后待执行命令的信息类
     */
    public static DumpServiceCommand parseDumpServiceCommand(String cmd) {
        Log.d("DumpServiceUtil", "parseOneDumpServiceCommand:" + cmd);
        DumpServiceCommand dumpServiceCommand = new DumpServiceCommand();
        if (cmd == null || "".equals(cmd)) {
            return null;
        }
        cmd = cmd.trim();
        // Runs of spaces split as one after trimming, so "dumpsys  batterystats   -c" gives three
        // tokens. Token 0 is skipped, token 1 becomes the service name and the rest become args;
        // fewer than two tokens returns null below.
        String[] cmdComponents = cmd.split(" +");
        if (cmdComponents == null || cmdComponents.length <= 0) {
            return dumpServiceCommand;
        }
        if (cmdComponents.length < 2) {
            return null;
        }
        dumpServiceCommand.serviceName = cmdComponents[1].trim();
        if (cmdComponents.length > 2) {
            String tempItem;
            for (int i = 2; i < cmdComponents.length; i++) {
                tempItem = cmdComponents[i];
                Log.d("DumpServiceUtil", "tempItem" + i + ":" + cmdComponents[i]);
                if (tempItem != null && !"".equals(tempItem)) {
                    dumpServiceCommand.args.add(tempItem);
                }
            }
        }
        return dumpServiceCommand;
    }


}

/*
 * Reads a bundled raw text resource line by line and returns its whole contents as one string,
 * with each line ending in a newline. On a decoding or read error it prints the stack trace and
 * returns the literal "none" rather than any partial text.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;

import com.oplus.powermonitor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DumpUsageHelper {
    public static String getUsageHelper(Context context) {
        StringBuilder writer = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(R.raw.powerstatsservice_helper);//配置文件路径
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader);

            String str = null;
            // readLine strips line terminators, so one newline is appended per line; a last line
            // without a terminator still gains one, and an empty resource yields "".
            while ((str = bufferedReader.readLine()) != null) {
                writer.append(str + "\n");
            }
            bufferedReader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "none";
        } catch (IOException e) {
            e.printStackTrace();
            return "none";
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return writer.toString();
    }
}

/*
 * Sends a signed form login to a configured endpoint and wraps the HTTP outcome in a
 * PowerMonitorResult. login gathers the fields in a TreeMap. buildSignature joins them in key
 * order between the sign key and the secret key and hashes that text with md5. postRequest then
 * posts the URL-encoded form body and reads the reply. The static endpoint and key fields are
 * shared by every call.
 */
package com.oplus.powermonitor.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LoginClient {
    private static String baseUrl = "";

    private static String signKey = "";

    private static String appId = "";

    private static String secretKey = "";

    public static PowerMonitorResult login(String username, String pwd) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // A TreeMap keeps its keys sorted, which fixes the order that buildSignature uses: appid,
        // device_id, device_ip, password, time, username.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("appid", appId);
        // Seconds since the epoch, stored as a Long that the body builder later casts back.
        params.put("time", System.currentTimeMillis() / 1000);
        params.put("username", username);
        params.put("password", pwd);
        params.put("device_ip", "");
        params.put("device_id", "SecrecyLoginServer");
        // The signature is computed before sign is inserted, so it covers the other six fields but
        // not itself.
        params.put("sign", buildSignature(signKey, params, secretKey));

        StringBuilder sb = new StringBuilder();
        sb.append("appid=").append((String) params.get("appid"));
        sb.append("&time=").append((Long) params.get("time"));
        // Only username and password are URL-encoded; the other fields are appended as they are,
        // and the signature covers the raw, unencoded values.
        sb.append("&username=").append(URLEncoder.encode((String) params.get("username"), "UTF-8"));
        sb.append("&password=").append(URLEncoder.encode((String) params.get("password"), "UTF-8"));
        sb.append("&device_ip=").append((String) params.get("device_ip"));
        sb.append("&device_id=").append((String) params.get("device_id"));
        sb.append("&sign=").append((String) params.get("sign"));

        PowerMonitorResult result = postRequest(baseUrl, sb.toString(), null);
        return result;
    }

    /**
     * 发送POST请求到服务器
     */
    private static PowerMonitorResult postRequest(String urlStr, String data, Map<String, String> headers) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader reader = null;
        PowerMonitorResult result = null;
        // Stays 404 if a failure happens before the response code is read, so an exception result
        // then carries that code.
        Integer code = HttpURLConnection.HTTP_NOT_FOUND;
        try {
            URL url = new URL(urlStr);// 这里的uri必须是http://xxx/xxx这种形式的,因为这个url中可以是https也可以是http
            // 创建HttpURLConnection对象
            conn = (HttpURLConnection) url.openConnection();

            // 设置请求参数
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);

            // 设置请求头
            if (headers == null) {// 默认表单方式
                headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
            }
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // 设置请求参数
            conn.setConnectTimeout(10000);
            // Only a 10-second connect timeout is set before connecting.
            conn.connect();

            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(data.getBytes("UTF-8"));
            dos.flush();

            // 获取响应码
            code = conn.getResponseCode();

            // 读取返回的数据
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            result = new PowerMonitorResult();
            result.setCode(code);
            result.setContent(sb.toString());

        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException from getInputStream for 404 or 410
            // responses, so either status is reported as code 404.
            result = new PowerMonitorResult();
            result.setCode(HttpURLConnection.HTTP_NOT_FOUND);
            result.setContent("HTTP_BAD_REQUEST");
        } catch (Exception e1) {
            // Other failures keep the last known code and use the exception message, which may be
            // null, as the content.
            result = new PowerMonitorResult();
            result.setCode(code);
            result.setContent(e1.getMessage());

        } finally {
            // Errors while closing are swallowed so that the result already built is still
            // returned.
            try {
                if (dos != null)
                    dos.close();
                if (conn != null)
                    conn.disconnect();
                if (reader != null)
                    reader.close();
            } catch (Exception e2) {

            }

        }
        return result;
    }

    public static String md5(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (data == null) {
            return null;
        }
        MessageDigest md = null;
        md = MessageDigest.getInstance("MD5");
        byte[] md5Bytes = md.digest(data.getBytes("UTF-8"));
        StringBuilder hexValue = new StringBuilder();
        for (byte byteData : md5Bytes) {
            byte b = byteData;
            // Masking with 0xff turns a signed byte into 0 to 255, and values below 16 get a
            // leading 0 so that each byte becomes two hex digits; byte -1 gives ff and byte 10
            // gives 0a.
            int val = ((int) b) & 0xff;
            if (val < 16) {
                hexValue.append(0);
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }


    private static String buildSignature(String signKey, TreeMap<String, Object> params, String secretKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The signed text is the sign key, a newline, one key=value line per parameter in sorted
        // key order, and then the secret key with no trailing newline.
        StringBuilder buffer = new StringBuilder(signKey);
        buffer.append("\n");
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
                buffer.append("\n");
            }
        }
        buffer.append(secretKey);
        String sig = md5(buffer.toString());
        return sig;
    }
}

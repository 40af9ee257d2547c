/*
 * Converts ModemActivity to and from JSON through one Gson instance built once in the static
 * initializer and shared by both methods. TEST_JSON is a sample record using the short field keys.
 */
package com.oplus.powermonitor.powerstats.modem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonParser {
    private static final Gson sGson;

    public static final String TEST_JSON = "{" +
            "\"timestamp\":1637129950332," +
            "\"duration\":47313," +
            "\"wlanActT\":0," +
            "\"inAppWakeupC\":230," +
            "\"outAppWakeupC\":118," +
            "\"appInTopWakeup\":{\"me.ele\":165,\"com.heytap.mcs\":16,\"com.heytap.market\":14,\"com.nearme.statistics.rom\":8,\"com.heytap.pictorial\":6}," +
            "\"appOutTopWakeup\":{\"com.heytap.mcs\":71,\"me.ele\":16,\"com.autonavi.minimap\":6,\"com.wuba\":4,\"null\":4}," +
            "\"iRatC\":[0,0]," +
            "\"cellUpdateC\":[8,0]," +
            "\"rrcC\":[0,0]," +
            "\"rrcT\":[0,0]," +
            "\"noRegT\":[0,0]," +
            "\"searchT\":[0,0]," +
            "\"sigGrid0T\":[0,0]" +
            "}";

    static {
        GsonBuilder builder = new GsonBuilder();
        // With serializeNulls, toJson writes null fields as explicit JSON nulls instead of leaving
        // them out.
        builder.serializeNulls();
        sGson = builder.create();
    }

    /**
     * Accepts either the short keys or the m-prefixed alternates declared on ModemActivity; a
     * missing key keeps that field's initialized default, such as a two-slot zero array.
     */
    public static ModemActivity fromJson (String json) {
        return (ModemActivity) sGson.fromJson(json, ModemActivity.class);
    }

    public static String toJson (ModemActivity m) {
        return sGson.toJson(m);
    }
}

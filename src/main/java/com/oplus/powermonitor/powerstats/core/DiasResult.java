/*
 * Mutable holder for one diagnosis outcome: a time window, event type ids, score, text details,
 * average current and an extra Bundle, with helpers that format or inspect the ids and a copy
 * method.
 */
package com.oplus.powermonitor.powerstats.core;

import android.os.Bundle;

import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;

public class DiasResult {
    public long startTime;
    public long stopTime;
    public int[] eventTypes = { 0 };
    public int score =0;
    public String extraInfo = "null";
    public double averageCurrent = 0.0;
    public Bundle bundle = new Bundle();
    public static final String EVENT_TAG = "event_tag";
    /**
     * Joins the ids as {3,7}; the closing brace comes from the last element, so an empty array
     * yields just "{", and a null array throws NullPointerException.
     */
    public String getEventTypes() {
        StringBuilder result = new StringBuilder();
        int len = eventTypes.length;
        result.append("{");
        for(int e_id:eventTypes) {
            result.append(e_id);
            result.append((--len)<=0?"}":",");
        }
        return result.toString();
    }
    /**
     * Same walk as getEventTypes but with square brackets and underscores, e.g. [3_7].
     */
    public String getEventTypesStr() {
        StringBuilder result = new StringBuilder();
        int len = eventTypes.length;
        result.append("[");
        for(int e_id:eventTypes) {
            result.append(e_id);
            result.append((--len)<=0?"]":"_");
        }
        return result.toString();
    }

    public int getFirstType() {
        if (eventTypes==null) {
            return 0;
        }

        if (eventTypes.length==0) {
            return 0;
        }

        return eventTypes[0]; //return the first one
    }

    /**
     * Any positive id counts, so the default {0} or an all-negative array reports false.
     */
    public boolean hasValidType() {
        if (eventTypes==null) {
            return false;
        }
        for(int e_id:eventTypes) {
            if (e_id>0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clones the array and the Bundle so later edits to either object do not reach the other; a
     * null argument is ignored, but a source with a null eventTypes or bundle throws
     * NullPointerException.
     */
    public void setTo(DiasResult result) {
        if (result != null) {
            startTime = result.startTime;
            stopTime = result.stopTime;
            eventTypes = result.eventTypes.clone();
            score = result.score;
            extraInfo = result.extraInfo;
            averageCurrent = result.averageCurrent;
            bundle = (Bundle)result.bundle.clone();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("start:" + DateTimeUtils.formatLocalDateTime(startTime)).append("\n");
        result.append("end:" + DateTimeUtils.formatLocalDateTime(stopTime)).append("\n");
        result.append("types:" + getEventTypes()).append("\n");
        result.append("details:").append("\n");
        result.append((null!=extraInfo)?extraInfo:"{null}");
        return result.toString();
    }
}

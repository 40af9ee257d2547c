package com.oplus.powermonitor.powerstats.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Command and action pair carried over a Messenger; the MESSENGER_* values select the message
 * kind.
 */
public class CommandEvent implements Parcelable {
    // Messenger switch: send a command to the powermonitor app
    public static final int MESSENGER_SEND_COMMAND_TO_POWERMONITOR_APP = 0x01;

    // Messenger switch: reply from the powermonitor app
    public static final int MESSENGER_REPLY_COMMAND_FROM_POWERMONITOR_APP = 0x02;

    // Messenger switch: start service
    public static final int MESSENGER_START_SERVICE = 0x00;

    // Messenger switch: send a command to the system
    public static final int MESSENGER_SEND_COMMAND_TO_SYSTEM = 0x03;

    // Messenger switch: reply from the system
    public static final int MESSENGER_REPLY_COMMAND_FORM_SYSTEM = 0x04;

    ////// command in powermonitor.
    ////////////////////////////////////////////
    // 查询version
    public static final int CMD_ACTION_QUERY_VERSION = 0x01;

    // 命令：通知phone状态变化
    public static final int CMD_ACTION_NOTE_LONG_STANDBY_MEASURE_START = 0x02;
    public static final int CMD_ACTION_NOTE_LONG_STANDBY_MEASURE_STOP = 0x03;
    public static final int CMD_ACTION_NOTE_BATTERY_LEVEL_CHANGED = 0x05;
    /**
     * Codes are not in declaration order (0x04 sits between 0x03 and 0x05), so check for
     * collisions by value when adding one.
     */
    public static final int CMD_ACTION_SEND_PHONE_STATE_INFO = 0x04;
    public static final int CMD_ACTION_NOTE_REMINDER_FIRED = 0x06;

    ////// command in system
    ////////////////////////////////////////////
    public static final int CMD_ACTION_REQUEST_REMINDER = 0x64;

    // 配置更新
    public static final int CMD_ACTION_CONFIG_UPDATED = 0x67;
    // 查询 phone state
    public static final int CMD_ACTION_REQUEST_QUERY_PHONE_STATE = 0x65;

    // request upload power key data immediately
    public static final int CMD_ACTION_REQUEST_UPLOAD_POWER_KEY_DATA = 0x66;

    public static final int CMD_ACTION_REQUEST_CHECK_MODEM_LOG_ON = 0x68;

    public int command = -1;
    public int action = -1;

    /**
     * Reads command then action; this order must match writeToParcel exactly.
     */
    protected CommandEvent(Parcel in) {
        command = in.readInt();
        action = in.readInt();
    }

    public static final Creator<CommandEvent> CREATOR = new Creator<CommandEvent>() {
        @Override
        public CommandEvent createFromParcel(Parcel in) {
            return new CommandEvent(in);
        }

        @Override
        public CommandEvent[] newArray(int size) {
            return new CommandEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(command);
        dest.writeInt(action);
    }
}

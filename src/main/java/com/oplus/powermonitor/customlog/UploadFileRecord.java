/*
 * Parcelable record of one file upload: path, size, result code, attempt count, total upload time,
 * progress and a message. CustomLogUtils saves it to SharedPreferences and restores it from there.
 * copyFrom lets a holder refresh an existing instance in place.
 */
package com.oplus.powermonitor.customlog;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadFileRecord implements Parcelable {
    public UploadFileRecord(){

    }

    /**
     * Attempt count, total time and progress start at zero, and message stays null until set.
     */
    public UploadFileRecord(String filePath, long size, int resCode){
        this.filePath = filePath;
        this.size = size;
        this.resCode = resCode;
    }


    /**
     * Creator is a public static final field of type Parcelable.Creator whose methods perform the
     * deserialization that would normally be performed by a manually written constructor.
     */
    public static final Parcelable.Creator CREATOR = new UploadFileRecordCreator();


    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected UploadFileRecord(Parcel parcel) {
        filePath = parcel.readStringNoHelper();
        size = parcel.readLong();
        resCode = parcel.readInt();
        totalUploadTime = parcel.readLong();
        uploadTimes = parcel.readInt();
        progress = parcel.readDouble();
    }

    private String filePath;
    private long size;
    private int resCode;
    private long totalUploadTime;
    private int uploadTimes;
    private double progress;
    private String message;

    public String getFilePath() {
        return filePath;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public void setTotalUploadTime(long totalUploadTime) {
        this.totalUploadTime = totalUploadTime;
    }

    /**
     * Copies all seven fields including message; the argument must not be null.
     */
    public void copyFrom(UploadFileRecord record) {
        filePath = record.getFilePath();
        size = record.getSize();
        resCode = record.getResCode();
        uploadTimes = record.getUploadTimes();
        totalUploadTime = record.getTotalUploadTime();
        progress = record.getProgress();
        message = record.getMessage();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setUploadTimes(int uploadTimes) {
        this.uploadTimes = uploadTimes;
    }

    public double getProgress() {
        return progress;
    }

    public int getResCode() {
        return resCode;
    }

    public int describeContents() {
        return 0;
    }

    public long getSize() {
        return size;
    }

    public long getTotalUploadTime() {
        return totalUploadTime;
    }

    public int getUploadTimes() {
        return uploadTimes;
    }

    /**
     * Adds one attempt; saveUploadFileRecord persists the count under upload_times.
     */
    public void incrementUploadTimes() {
        uploadTimes ++;
    }

    /**
     * The message is not included in this text.
     */
    public String toString() {
        String result = "";
        result += "[ ";
        result += "file:" + filePath;
        result += " size:" + size;
        result += " code:" + resCode;
        result += " times:" + uploadTimes;
        result += " total_upload_time:" + totalUploadTime;
        result += " progress:" + progress;
        result += " ]";
        return result;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Field order must match the Parcel constructor.
        parcel.writeStringNoHelper(this.filePath);
        parcel.writeLong(this.size);
        parcel.writeInt(this.resCode);
        parcel.writeLong(this.totalUploadTime);
        parcel.writeInt(this.uploadTimes);
        parcel.writeDouble(this.progress);
    }
}

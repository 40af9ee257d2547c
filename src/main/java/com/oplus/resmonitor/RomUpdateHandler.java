/*
 * Applies configuration that is pushed through a content provider's update_list table. Rows are
 * looked up by filtername, and only the first matching row is read. Message -1 runs the boot-time
 * check: apply properties, set the daily alarm, and refresh oiface if the version changed. Message
 * 2 carries the names of the filters that were updated, and each known name is written to its
 * fixed path or applied. File writes use AtomicFile, so an existing file is only replaced by a
 * complete new one. scheduleDailyUpload is static and is also called by the service after each
 * daily alarm.
 */
package com.oplus.resmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.AtomicFile;
import android.util.Log;

import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.resmonitor.service.HoraeServiceProxy;
import com.oplus.resmonitor.service.PowerHalMgrProxy;
import com.oplus.resmonitor.util.OifaceUpdater;
import com.oplus.resmonitor.util.ResmonLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class RomUpdateHandler extends Handler {
    private Context context;

    /**
     * One key=value pair parsed from a configuration text.
     */
    class ConfigEntry {
        String key;
        String value;

        public ConfigEntry( String key, String value ) {
            this.key = key;
            this.value = value;
        }
    }

    private static final Uri updateListUri = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    /**
     * Static, and refreshed from ro.build.version.sdk before it is used. 25 is only the starting
     * value.
     */
    private static int sdkVersion = 25;

    public RomUpdateHandler(Context context, Looper looper){
        super( looper );
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void reportOifaceError( String oifaceVersion,  Map reportData) {
        reportData.put("oiface_rus_error_version", "oifaceVersion:" + oifaceVersion );

        PowerMonitorManager.getInstance( context );
        PowerMonitorManager.reportWithExtras( context, "20120", "Oiface", "oifaceData", reportData );
    }

    /**
     * Sets only the properties whose value differs from the current one. Each change sleeps 100 ms
     * on the shared handler thread, so five changes hold up every queued message by about 500 ms.
     */
    private void applyProperties() {
        ArrayList<ConfigEntry> configEntries = parseConfigList( "neo_property_manage" );
        if ( configEntries == null || configEntries.isEmpty() )
            return;

        for ( ConfigEntry configEntry : (ArrayList<ConfigEntry>)configEntries ) {
            String key = configEntry.key;
            String value = configEntry.value;
            // The null default makes an absent property compare unequal, so it gets set.
            String oldValue = SystemProperties.get( key, null );
            if( !value.equals(oldValue) ){
                SystemProperties.set( key, value );
                ResmonLog.logDebug("set " + key + "=" + value);
                SystemClock.sleep( 100L );
            }
        }
    }

    /**
     * Returns the blob column of the first matching row. Returns null when there is no row or the
     * query throws.
     */
    private byte[] queryBinary( String filter ) {
        Cursor cursor = null;
        byte[] binary = null;

        try {
            cursor = context.getContentResolver().query( updateListUri, new String[]{"binary"}, "filtername=\"" + filter + "\"", null, null );
            if ( cursor != null && cursor.getCount() > 0 ) {
                int binaryColumn = cursor.getColumnIndex( "binary" );
                // Moves the cursor from before the first row onto the first row.
                cursor.moveToNext();
                binary = cursor.getBlob( binaryColumn );
            }
        } catch (Exception e) {
            ResmonLog.logError( e );
        } finally {
            if ( cursor != null )
                cursor.close();
        }

        return binary;
    }

    /**
     * Same lookup as queryBinary, but returns the version string column.
     */
    private String queryVersion( String filter ) {
        Cursor cursor = null;
        String version = null;

        try {
            cursor = context.getContentResolver().query( updateListUri, new String[]{"version"}, "filtername=\"" + filter + "\"", null, null );
            if ( cursor != null && cursor.getCount() > 0 ) {
                int versionColumn = cursor.getColumnIndex( "version" );
                cursor.moveToNext();
                version = cursor.getString( versionColumn );
                ResmonLog.logError( "cursor=" + cursor.getCount() );
            }
        } catch (Exception e) {
            ResmonLog.logError( e );
        } finally {
            if ( cursor != null )
                cursor.close();
        }

        return version;
    }
    /**
     * A null or empty blob returns false and leaves the existing file untouched. startWrite writes
     * to a side file. finishWrite swaps it in, and failWrite discards it, so readers see either
     * the old content or the new content in full.
     */
    private boolean writeBinaryToFile( String filter, String path ) {
        byte[] binary;
        binary = queryBinary( filter );

        if ( binary == null || binary.length == 0 ) {
            return false;
        }

        AtomicFile atomicFile = new AtomicFile( new File( path ) );
        FileOutputStream fos;
        try {
            fos = atomicFile.startWrite();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            fos.write( binary );
            atomicFile.finishWrite( fos );
            Log.d("resmon", path + " updated" );
            return true;
        } catch (IOException e2) {
            atomicFile.failWrite( fos );
            return false;
        }
    }

    /**
     * Writes the xml column text using the platform default charset. It returns false when there
     * is no row, the text is empty, or any exception occurs, and in those cases the file is left
     * as it was.
     */
    private boolean writeXmlToFile( String filter, String path) {
        Cursor cursor = null;

        try {
            String xml = null;
            cursor = context.getContentResolver().query(updateListUri, new String[]{"xml"}, "filtername=\"" + filter + "\"", null, null);
            if (cursor == null || cursor.getCount() == 0) {
                ResmonLog.logDebug("no " + filter + " found");
                return false;
            }
            int xmlColumn = cursor.getColumnIndex( "xml" );
            cursor.moveToNext();
            xml = cursor.getString( xmlColumn );
            // The cursor is closed and nulled early so the finally block does not close it a
            // second time.
            cursor.close();
            cursor = null;

            if ( xml == null || xml.isEmpty() )
                return false;

            AtomicFile atomicFile = new AtomicFile( new File( path ) );
            byte[] bytes = xml.getBytes();
            FileOutputStream fos;

            try {
                fos = atomicFile.startWrite();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try {
                fos.write( bytes );
                atomicFile.finishWrite( fos );
                Log.d("resmon", path + " updated");
                return true;
            } catch (IOException ioe) {
                atomicFile.failWrite( fos );
                return false;
            }
        } catch ( Exception e ) {

        } finally {
            if ( cursor != null )
                cursor.close();
        }

        return false;
    }

    private boolean downloadBinaryFile(String filter, String filePath) {
        return writeBinaryToFile( filter, filePath );
    }

    /**
     * Returns an empty list when no line qualifies, and null when there is no row, the text is
     * empty, or an exception occurs. For example, the line "persist.a = 1" passes every check and
     * yields key "persist.a" and value "1".
     */
    private ArrayList parseConfigList( String filter ) {
        Cursor cursor = null;

        try {
            String xml = null;
            cursor = context.getContentResolver().query(updateListUri, new String[]{"xml"}, "filtername=\"" + filter + "\"", null, null );

            if (cursor == null || cursor.getCount() == 0) {
                ResmonLog.logDebug("no " + filter + " found");
                return null;
            }

            int xmlColumn = cursor.getColumnIndex("xml");
            cursor.moveToNext();
            xml = cursor.getString(xmlColumn);
            cursor.close();
            cursor = null;

            if (xml == null || xml.isEmpty())
                return null;

            // Each line is "key=value"; keys must start with a lowercase letter
            StringTokenizer tokenizer = new StringTokenizer( xml, "\n" );
            ArrayList<ConfigEntry> configEntries = new ArrayList<>();

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                // Lines shorter than 6 characters are dropped even when well formed. For example,
                // "a.b=1" has 5 characters and is skipped.
                if ( token.length() < 6 )
                    continue;

                char ch = token.charAt(0);

                // Only the first character is checked. A line starting with "#", an uppercase
                // letter or a space is skipped.
                if ( ch > 'z' || ch < 'a')
                    continue;

                // The split is at the first "=", so the value may itself contain "=". A line with
                // no "=" gives -1 and is skipped.
                int s = token.indexOf("=");
                if ( s <= 0 ) {
                    continue;
                }

                // trim also strips a trailing "\r" from CRLF lines.
                String key = token.substring(0, s).trim();
                String value = token.substring(s + 1).trim();

                if ( key.isEmpty() || value.isEmpty() ) {
                    continue;
                }

                configEntries.add( new ConfigEntry( key, value ) );
            }

            return configEntries;
        } catch ( Exception e ) {

        } finally {
            if ( cursor != null )
                cursor.close();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private void updateOiface() {
        boolean res;
        String tempZipFile = "/data/data/" + context.getPackageName() + "/oiface.zip";
        String decompressPath;

        res = writeBinaryToFile( "oiface_update", tempZipFile );
        Log.d("resmon", "OIFACE tempZipFile=" + res);

        if ( !res )
            return;

        String oifaceVersion;
        oifaceVersion = queryVersion( "oiface_update" );

        OifaceUpdater oifaceUpdater = new OifaceUpdater();
        Map dcMap = oifaceUpdater.verifyZipEntries(tempZipFile);

        if ( dcMap != null ) {
            reportOifaceError( oifaceVersion, dcMap );
            return;
        }

        SystemProperties.set( "persist.sys.oiface.enable", "0" );
        try {
            sdkVersion = SystemProperties.getInt("ro.build.version.sdk", 25);
            // SDK 29 and newer extract into an oiface subfolder. Older releases extract into the
            // library root.
            decompressPath = sdkVersion >= 29 ? "/data/oplus_lib/oiface/" : "/data/oplus_lib/";
            OifaceUpdater.extractZip( tempZipFile, decompressPath );
            SystemProperties.set( "persist.sys.oiface.enable", "2" );

            if ( oifaceVersion != null ) {
                SharedPreferences pref = context.getSharedPreferences("oifaceversion", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("oifaceversion", oifaceVersion);
                editor.commit();
            }

            Log.d("resmon", "oiface reloaded");
        } catch (Exception e) {
            Log.d("resmon", "oiface reloaded has exception");
            if ( dcMap == null )
                dcMap = new HashMap();
            dcMap.put("orus_error", "oiface reloaded has exception");
            reportOifaceError( oifaceVersion, dcMap );
            e.printStackTrace();
        }
    }

    /**
     * Updates only when the provider has a version and it differs from the stored one. The stored
     * default "" means any provider version triggers the first install.
     */
    private void checkOifaceUpdate() {
        String newOifaceVersion = queryVersion( "oiface_update" );
        SharedPreferences pref = context.getSharedPreferences("oifaceversion", 0);
        String curOifaceVersion = pref.getString("oifaceversion", "");

        if ( newOifaceVersion != null ) {
            if ( !newOifaceVersion.equals( curOifaceVersion ) ) {
                updateOiface();
            }
        }
    }

    /**
     * One catch covers all three steps, so a throw in applyProperties also skips the alarm and the
     * oiface check.
     */
    private void checkUpdates() {
        sdkVersion = SystemProperties.getInt("ro.build.version.sdk", 25);

        try {
            applyProperties();
            scheduleDailyUpload( context );

            checkOifaceUpdate();
        } catch (Exception e) {
            Log.d("resmon", "check Oiface Update has no permission");
            e.printStackTrace();
        }
    }

    /**
     * Sets a one-shot alarm for the next 23:00 that starts this service with the daily upload
     * action. The same intent and request code 0 identify the same PendingIntent each time, so a
     * new call replaces the pending alarm. Type 0 is RTC_WAKEUP.
     */
    public static void scheduleDailyUpload( Context context ) {
        if ( context == null ) {
            Log.d("resmon", "set alarm failed !");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        if ( alarmManager == null ) {
            Log.d("resmon", "AlarmService is not ready");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("oplus.intent.action.RES_UPLOAD_DATA_DAILY");
        intent.setClass( context, ResMonitorService.class );

        PendingIntent pendingIntent = PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_IMMUTABLE );
        Calendar calendar = Calendar.getInstance();
        int doy = calendar.get( Calendar.DAY_OF_YEAR );
        int year = calendar.get( Calendar.YEAR );
        int hour = calendar.get( Calendar.HOUR_OF_DAY );

        // Past 23:00 the next alarm goes to tomorrow
        if ( hour >= 23 ) {
            doy++;
        }

        // Example: at 23:15 on day 365 of a 365-day year, doy becomes 366, which exceeds the
        // maximum, so the alarm goes to 23:00 on day 1 of the next year. At 22:30 on day 100 it
        // stays at day 100, 23:00.
        if ( doy > calendar.getActualMaximum( Calendar.DAY_OF_YEAR ) ) {
            calendar.set( Calendar.YEAR, year + 1 );
            calendar.set( Calendar.DAY_OF_YEAR, 1 );
        } else {
            calendar.set( Calendar.DAY_OF_YEAR, doy );
        }

        calendar.set( Calendar.HOUR_OF_DAY, 23 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        alarmManager.set( 0, calendar.getTimeInMillis(), pendingIntent );
    }

    @Override
    public void handleMessage( Message msg ) {
        ArrayList<String> configList = null;

        switch ( msg.what ) {
            case -1:
                checkUpdates();
                break;

            case 2:
                Bundle bundle = msg.getData();
                configList = bundle.getStringArrayList( "ROM_UPDATE_CONFIG_LIST" );

                if ( configList == null || configList.isEmpty() )
                    break;

                if ( configList.contains( "hypnus" ) || configList.contains( "hypnus_scene" ) ||configList.contains( "hypnus_thermal" ) ) {
                    if ( configList.contains( "hypnus_scene" ) )
                        downloadBinaryFile( "hypnus_scene", "/data/oplus_lib/hypnus_scene.conf" );

                    if ( configList.contains( "hypnus_thermal" ) ) {
                        // The horae command is sent only when the thermal file was written.
                        if ( downloadBinaryFile( "hypnus_thermal", "/data/oplus_lib/horae.conf" ) ) {
                            HoraeServiceProxy.getInstance().sendHoraeCommand();
                        }
                    }
                }

                if ( configList.contains("ns_whitelist") )
                    writeBinaryToFile( "ns_whitelist", "/data/system/neuron_system/NsAppPreloadConfig" );

                if ( configList.contains( "neo_property_manage" ) )
                    applyProperties();

                // Runs the update for every push, with no version comparison against the stored
                // value.
                if ( configList.contains( "oiface_update" ) ) {
                    Log.d("resmon", "OIFACE Rus update start");
                    updateOiface();
                }

                if ( configList.contains( "sys_joystick_update" ) )
                    writeBinaryToFile( "sys_joystick_update", "/data/joystick/joystick_config.xml");

                if ( configList.contains( "sys_thermal_RUS_cfgupdate" )) {
                    Log.d("resmon", "power_whitelist_cfg update start");
                    // The power hint is sent whether or not the write succeeded.
                    writeXmlToFile("sys_thermal_RUS_cfgupdate", "/data/vendor/powerhal/power_whitelist_cfg.xml");
                    PowerHalMgrProxy.getInstance().sendPowerHint();
                }

                break;

            default:
                break;
        }
    }
}

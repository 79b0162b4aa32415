/*
 * Records, per session, the first time each numbered funnel node is reached, and posts those
 * records to a server. All state is static: Data holds node-to-timestamp pairs, onStartSession
 * restores it from shared preferences and sends what was saved, logEvent adds nodes, and
 * onEndSession saves Data and sends a copy. onStartSession must run before logEvent or
 * onEndSession, since Data is null until then. Sending happens on new threads through
 * GSFunnelSendRunnable.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GSFunnel {
    private final static boolean DEBUG = false;
    
    private final static String PREFS_NAME = "GSFunnel";
    private final static String FUNNEL_URL =
        "http://funnel.example/tank/tank_funnel.php?rand=%d";
    
    /**
     * ServerId and MemSize are read when a send thread runs, not when it is created, so later
     * setter calls affect sends still in flight.
     */
    private static String ServerId = "";
    private static String UserId;
    private static JSONObject Data;
    
    private static final Random RAND = new Random();
    private static int MemSize = 0;
    
    public static void onStartSession(Context context, String machineId) {
        Log(Log.DEBUG, "onStartSession");
        
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        String packageName = context.getPackageName();
        String version = getVersion(context);
        // The preferences file name also serves as the key for the saved JSON.
        String jsonText = sp.getString(PREFS_NAME, null);
        JSONObject json = null;
        
        try {
            // A null or empty saved string fails here and falls to the catch, which starts a fresh
            // Data and clears the stored value.
            json = new JSONObject(jsonText);
            
            Thread thread = new Thread(new GSFunnelSendRunnable(json, packageName,
                version, machineId, UserId));
            
            thread.start();
            
            // Data is rebuilt from the text instead of reusing json, which the send thread now
            // holds; nodes already saved stay recorded, so logEvent will not overwrite them.
            Data = new JSONObject(jsonText);
        } catch (Exception e) {
            Data = new JSONObject();
            
            sp.edit().putString(PREFS_NAME, "").commit();
        }
    }
    
    public static void onEndSession(Context context, String machineId) {
        Log(Log.DEBUG, "onEndSession");
        
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        
        // Saved before sending, so if the send fails the same nodes are sent again at the next
        // onStartSession.
        sp.edit().putString(PREFS_NAME, Data.toString()).commit();
        try {
            // Copied through its string form so the thread gets an object separate from the live
            // Data.
            JSONObject json = new JSONObject(Data.toString());
            String packageName = context.getPackageName();
            String version = getVersion(context);
            
            Thread thread = new Thread(new GSFunnelSendRunnable(json, packageName,
                version, machineId, UserId));
            
            thread.start();
        } catch (Exception e) {}
    }
    
    public static void setServerId(String serverId) {
        ServerId = serverId;
    }
    
    public static void setUserId(String userId) {
        UserId = userId;
    }
    
    public static void setMemorySize(int mem) {
        MemSize = mem;
    }
    
    public static void logEvent(int node) {
        String nodeString = Integer.toString(node);

        // Only the first hit of a node is kept; repeat calls leave its original timestamp.
        if (!Data.has(nodeString)) {
            // Seconds since the epoch, e.g. 1,500,000 ms becomes 1500.
            long timestamp = System.currentTimeMillis() / 1000;
            
            try {
                Data.put(nodeString, timestamp);
                
                Log(Log.DEBUG, "Record node #" + nodeString + ", timestamp = " + timestamp);
            } catch (JSONException e) {}
        }
    }
    
    private static String getVersion(Context context) {
        String packageName = context.getPackageName();
        // Used when the package info lookup throws.
        String version = "1.0";
        
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        return version;
    }
    
    private static void Log(int priority, String msg) {
        if (DEBUG)
            Log.println(priority, "GSFunnel", msg);
    }
    
    private static class GSFunnelSendRunnable implements Runnable {
        private JSONObject mData;
        private String mPackageName;
        private String mVersion;
        private String mUUID;
        private String mUserId;
        
        public GSFunnelSendRunnable(JSONObject data, String packageName,
            String version, String machineId, String userId) throws JSONException {
            
            mData = data;
            mPackageName = packageName;
            mVersion = version;
            mUUID = machineId;
            // User ID is captured when the runnable is built; null is sent as an empty field.
            mUserId = userId == null ? "" : userId;
        }
        
        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                Log(Log.DEBUG, "Sending funnel to server...");
                
                // An empty record is never sent, so a session with no nodes makes no request.
                if (mData.length() > 0) {
                    // Random query value in 0..9999 varies each request URL.
                    String urlString = String.format(Locale.ENGLISH, FUNNEL_URL,
                        RAND.nextInt(10000));
                    String postString = String.format(Locale.ENGLISH,
                        "machineID=%s&userID=%s&mem=%d&bundleID=%s&version=%s&node=%s&IDC_NAME=%s",
                        mUUID, mUserId, MemSize, mPackageName, mVersion,
                        mData.toString(), ServerId);
                    
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");

                    OutputStream output = connection.getOutputStream();
                    
                    output.write(postString.getBytes());
                    output.flush();
                    output.close();
                    
                    int responseCode = connection.getResponseCode();
                    
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log(Log.DEBUG, "Sending funnel to server complete");
                    } else {
                        Log(Log.DEBUG, "Sending funnel to server failed, code = " +
                            responseCode);
                    }
                }
            } catch (Exception e) {
                Log(Log.ERROR, "Error while sending funnel to server " + e.toString());
            } finally {
                // Closes the connection on success, server error or exception alike.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}

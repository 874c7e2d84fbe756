/*
 * Persists script request payloads on internal storage so they can be read back later, and keeps a
 * timestamp file used around agent updates. Each admin gets its own folder under
 * files/script_backup/ with one .js file per request. The save methods write into it,
 * removeRequestData and deleteBackupFolder delete from it, and getSavedRequestdatas reads every
 * .js file back. The timestamp file sits directly in the app files directory. All methods are
 * static synchronized, so calls from different threads in this process run one at a time.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class JSBackup {

    public static final String AGENT_UPDATE_PREFIX = "script_during_agentUpdate_";
    private static final String extension = ".js";
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:JSBackup";
    private static final String UPDATE_TIMESTAMP_FILE = "updateTimeStamp.ehk";

    /**
     * Same layout as saveRequestData, but the file name carries AGENT_UPDATE_PREFIX. For example,
     * admin "a" and request "r" give <filesDir>/script_backup/a/script_during_agentUpdate_r.js.
     * removeRequestData builds names without the prefix, so it does not reach these files.
     */
    public synchronized static void saveRequestDataForAgentUpdate(Context context,String adminName, String data, String requestName) {

        Logger.debug(TAG,"@saveRequestDataForAgentUpdate");

        Logger.debug(TAG, "backing up request data for AGENT UPDATE [" + requestName + "] for [" + adminName + "]..........");

        String folderName = getBackupFolderPath(context,adminName);

        //if folder is not yet created, create a new one
        File folder = new File(folderName);
        if (!folder.exists()){
            // Creates the per-admin folder and any missing parents before the write, so the path
            // built below has a directory to live in.
            folder.mkdirs();
        }

        String fileName = folderName + AGENT_UPDATE_PREFIX + requestName+extension;

        Logger.debug(TAG,"File Location : "+fileName);

        Utils.writeFile(fileName, data);

        Logger.debug(TAG, "backing up request data AGENT UPDATE [" + requestName + "] for [" + adminName + "]............ done!!");
    }

    public synchronized static void updateAgentUpdateTimeStamp(Context context){

        Logger.debug(TAG,"@updateAgentUpdateTimeStamp");

        long time = System.currentTimeMillis();
        // One timestamp file per app files directory, shared by all admins rather than kept in an
        // admin folder.
        String filePath = context.getFilesDir().getAbsolutePath()+"/"+UPDATE_TIMESTAMP_FILE;

        Logger.debug(TAG,"@updateAgentUpdateTimeStamp - file path : "+ filePath);
        Logger.debug(TAG,"@updateAgentUpdateTimeStamp - current time : "+ time);
        Logger.debug(TAG,"@updateAgentUpdateTimeStamp - updating the update timestamp with current time..");

        // Stored as the decimal string of epoch milliseconds, which readAgentUpdateTimeStamp
        // parses back with Long.parseLong.
        Utils.writeFile(filePath,time + "");
    }


    //for agent update
    public synchronized static void removeAgentUpdateTimeStamp(Context context){

        Logger.debug(TAG,"@removeAgentUpdateTimeStamp");

        String filePath = context.getFilesDir().getAbsolutePath()+"/"+UPDATE_TIMESTAMP_FILE;

        File file = new File(filePath);

        if (file.exists()){
            file.delete();
            Logger.debug(TAG,"@removeAgentUpdateTimeStamp - used to exist. Now deleted!");
        }else{
            Logger.debug(TAG,"@removeAgentUpdateTimeStamp - not found");
        }

    }

    // read AgentUpdate Timestamp file
    public synchronized static long readAgentUpdateTimeStamp(Context context){

        Logger.debug(TAG,"@readUpdateTimeStamp");

        long timeStamp;
        String filePath = context.getFilesDir().getAbsolutePath()+"/"+UPDATE_TIMESTAMP_FILE;

        Logger.debug(TAG,"@readUpdateTimeStamp - file path : "+ filePath);

        File file = new File(filePath);

        // A missing file yields 0, so 0 stands for no recorded timestamp.
        if (!file.exists()){
            Logger.debug(TAG,"@readUpdateTimeStamp - file doesn't exists. Return 0");
            return 0;
        }

        String timeStampString = Utils.readFile(filePath);

        Logger.debug(TAG,"@readUpdateTimeStamp - timeStamp in String : " + timeStampString);

        // Content that is not a plain decimal long makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        timeStamp = Long.parseLong(timeStampString);

        Logger.debug(TAG,"@readUpdateTimeStamp - timeStamp in long : " + timeStamp);

        return timeStamp;
    }

    public synchronized static void saveRequestData(Context context,String adminName, String data,String requestName){

        Logger.debug(TAG,"backing up request data  [" +requestName + "] for [" + adminName + "]..........");

        String folderName = getBackupFolderPath(context,adminName);
        //if folder is not yet created, create a new one
        File folder = new File(folderName);
        if (!folder.exists()){
            folder.mkdirs();
        }

        // For example, admin "a" and request "r" give <filesDir>/script_backup/a/r.js. Saving the
        // same request name again targets that same path.
        String fileName = folderName + requestName + extension;
        Logger.debug(TAG,"File Location : "+fileName);

        Utils.writeFile(fileName, data);

        Logger.debug(TAG, "backing up request data  [" + requestName + "] for [" + adminName + "]............ done!!");
    }

    public synchronized static void removeRequestData(Context context, String adminName,String requestName){

        Logger.debug(TAG, "removing request data  [" + requestName + "] for [" + adminName + "]..........");

        String folderName = getBackupFolderPath(context, adminName);

        String fileName = folderName + requestName + extension;

        Logger.debug(TAG,"File Location : "+fileName);

        Utils.removeFile(fileName);

        Logger.debug(TAG, "removing request data  [" + requestName + "] for [" + adminName + "]............ done!!");
    }

    private synchronized static String getBackupFolderPath(Context context,String adminName){
        // Every per-admin path ends with a slash, which is why callers append file names directly.
        // adminName is inserted as is, so each distinct admin string maps to its own folder.
        return context.getFilesDir().getAbsolutePath() + "/script_backup/"+adminName+"/";
    }

    public synchronized static void deleteBackupFolder(Context context, String adminName) {
        Logger.debug(TAG, "deleting backup folder for admin = " + adminName);
        Utils.removeFolder(getBackupFolderPath(context,adminName));
        Logger.debug(TAG, "deleting backup folder for admin = " + adminName + " done!!");
    }

    public synchronized static boolean hasAnyPendingScript(Context context, String adminName){
        // Only asks Utils.getNextFile for some file with the .js extension in the admin folder; a
        // non-null result means at least one is pending.
        File file = Utils.getNextFile(getBackupFolderPath(context,adminName),extension);

        if (file != null){
            return true;
        }else{
            return false;
        }
    }

    public synchronized static HashMap<String,String> getSavedRequestdatas(Context context, String adminName){

        // Returns null, not an empty map, when hasAnyPendingScript finds nothing, so callers must
        // check for null.
        if (hasAnyPendingScript(context,adminName)) {
            HashMap<String, String> requestDatas = new HashMap<String, String>();
            List<File> files = Utils.getAllFiles(getBackupFolderPath(context,adminName), extension);

            for (int i = 0; i < files.size(); i++) {
                File nextFile = files.get(i);

                if (nextFile != null && nextFile.exists()) {

                    //process the file
                    String nextFileName = nextFile.getName();
                    Logger.debug(TAG,"@getSavedRequestdatas - File name = "+nextFileName);

                    String data = Utils.readFile(nextFile);
                    // Keyed by bare file name with extension, such as "r.js" or
                    // "script_during_agentUpdate_r.js", so plain and agent-update saves come back
                    // together in one map.
                    requestDatas.put(nextFileName, data);
                }
            }

            return requestDatas;
        }else{
            return null;
        }
    }
}

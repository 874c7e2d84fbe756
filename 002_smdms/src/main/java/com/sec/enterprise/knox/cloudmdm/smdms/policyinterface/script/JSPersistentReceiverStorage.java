/*
 * Keeps the receivers that scripts register, mapping each intent name to a list of function
 * records (id, name, definition) and storing that map as JSON in one file in the app's files
 * directory. Each public method first reads the whole file into a fresh ReceiverShelf through
 * unload, then reads or changes the map in memory; saveReceiver and both removeReceiver overloads
 * then write the whole map back through load. removeAll deletes the file instead, and the next
 * unload recreates it empty. Every public method is static synchronized on the class, so within
 * one process these read-modify-write cycles run one at a time.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.Context;
import android.os.UserHandle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * 
 * A class that stores and loads registered receivers from the client
 *
 */
public class JSPersistentReceiverStorage {

    private static final String PERSISTENT_STORAGE_FILENAME = "persistent_receiver.shelf";

    /**
     * The log tag carries the current user id and process suffix ahead of the class name.
     */
    static final String TAG = "[" +UserHandle.myUserId()+"]"+ "["+UMCJSAgentApp.getProcessSuffix()+"]"+"UMCJSAgent:" + JSPersistentReceiverStorage.class.getSimpleName();

    /**
     * serializeNulls writes null record fields as JSON null, and disableHtmlEscaping keeps
     * characters such as < and & in function definitions as literal text rather than unicode
     * escapes.
     */
    private static Gson gsonParser = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create();

    /**
     * The intent check runs before any file access, so a rejected array leaves the file unchanged.
     * Returns true whenever the shelf could be read, and adds the record even if the same id is
     * already registered.
     */
    public synchronized static boolean saveReceiver(Context context, String id, String functionName, String functionDefinition, String[] intentArray) {
        Logger.debug(TAG, "@saveReceiver");

        /* save the function definition for each intent */
        if (JSIntentFilter.getInstance().checkIntentAllowed(intentArray) == false) {
            Logger.debug(TAG, "@saveReceiver - one or more intents are not allowed for registration!");
            return false;
        }

        ReceiverShelf theShelf = unload(context);

        if (theShelf != null) {
            Logger.debug(TAG, "@saveReceiver - creating the function data");
            FunctionData data = new FunctionData(id, functionName, functionDefinition);

            // One record goes under every intent, so for intents A and B it appears in both lists
            // and is stored twice in the file.
            for (String intent : intentArray) {
                theShelf.putToShelf(intent, data);
            }
        } else {
            Logger.debug(TAG, "@saveReceiver - some error occured, shelf is null");
        }

        load(context, theShelf);
        return theShelf != null;
    }

    /**
     * Returns the function data registered for the given intent, each serialized as JSON.
     */
    public synchronized static List<String> getReceiverList(Context context, String intent) {
        Logger.debug(TAG, "@getReceiverList");

        ReceiverShelf theShelf = unload(context);

        // Unlike the other getters, this never returns null: an unknown intent or a failed read
        // gives an empty list. Each element is JSON such as
        // {"id":"r1","functionName":"f","functionDefinition":"..."}.
        List<String> funcDefList = new ArrayList<String>();

        if (theShelf != null) {
            ArrayList<FunctionData> dataList = theShelf.getFunctionDataList(intent);

            if (dataList != null) {
                for (FunctionData data : dataList) {
                    funcDefList.add(gsonParser.toJson(data));
                }
                return funcDefList;
            }
        } else {
            Logger.debug(TAG, "@getReceiverList - some error occured, shelf is null");
        }
        
        return funcDefList;
    }

    /**
     * Returns null both when the read fails and when the intent was never registered. The list is
     * rebuilt from the file on each call, so changes to it are not saved.
     */
    public synchronized static ArrayList<FunctionData> getFunctionDatasForTheGivenIntent(Context context, String intent) {
        Logger.debug(TAG, "@getFunctionDatasForTheGivenIntent");

        ReceiverShelf theShelf = unload(context);
        ArrayList<FunctionData> dataList = null;
        if (theShelf != null) {
            dataList = theShelf.getFunctionDataList(intent);
        } else {
            Logger.debug(TAG, "@getFunctionDatasForTheGivenIntent - some error occured, shelf is null");
        }
        
        return dataList;
    }

    /**
     * Returns null only on a failed read. Keys stay even after their lists are emptied, and the
     * order follows HashMap iteration, not registration order.
     */
    public synchronized static List<String> getRegisteredIntents(Context context) {
        Logger.debug(TAG, "@getRegisteredIntents");
        ReceiverShelf theShelf = unload(context);
        
        ArrayList<String> retArray = null;
        if (theShelf != null) {
            retArray = theShelf.getRegisteredIntents();
        } else {
            Logger.debug(TAG, "@getRegisteredIntents - some error occured, shelf is null");
        }
        
        return retArray;
    }

    /**
     * Returns true whenever the shelf could be read, even if the intent or id was not found, and
     * the file is rewritten either way.
     */
    public synchronized static boolean removeReceiver(Context context, String intent, String id) {
        Logger.debug(TAG, "@removeReceiver - with intent name and id");
        
        ReceiverShelf theShelf = unload(context);
        boolean retValue = false;
        if (theShelf != null) {
            theShelf.removeFromShelf(intent, id);
            retValue = true;
        } else {
            Logger.debug(TAG, "@removeReceiver - some error occured, shelf is null");
        }

        load(context, theShelf);

        return retValue;
    }

    /**
     * Empties the intent's list but keeps the intent as a key.
     */
    public synchronized static boolean removeReceiver(Context context, String intent) {
        Logger.debug(TAG, "@removeReceiver - with intent name");
        
        ReceiverShelf theShelf = unload(context);
        boolean retValue = false;
        if (theShelf != null) {
            theShelf.removeIntentFromShelf(intent);
            retValue = true;
        } else {
            Logger.debug(TAG, "@removeReceiver - some error occured, shelf is null");
        }

        load(context,theShelf);
        return retValue;
    }

    /**
     * Returns true without checking the outcome of the deletion.
     */
    public synchronized static boolean removeAll(Context context) {
        Utils.removeFile(getFilePath(context));
        return true;
    }

    /**
     * Returns null only when the file is missing and cannot be created; every caller treats null
     * as a failed read.
     */
    private synchronized static ReceiverShelf unload(Context context) {
        Logger.debug(TAG, "@unload");
        String filePath = getFilePath(context);
        File shelfFile = new File(filePath);

        Logger.debug(TAG, "@unload - File Location : " + filePath);

        if (shelfFile.exists() == false) {
            Logger.debug(TAG, "@unload - file does not exist, creating a new one");
            try {
                // A new empty file reads as an empty string, which parses to null and becomes an
                // empty shelf below.
                shelfFile.createNewFile();
            }
            catch (IOException e) {
                Logger.debug(TAG, "@unload - exception caught during file creation");
                e.printStackTrace();
                return null;
            }
        }

        String shelfString = Utils.readFile(shelfFile);

        // An empty file only gets a log line here; the null it parses to is handled below.
        if (shelfString.length() == 0) {
            Logger.debug(TAG, "@unload - shelf string length is 0!");
        }
        
        ReceiverShelf theShelf = gsonParser.fromJson(shelfString, ReceiverShelf.class);

        // A file holding JSON null, or a shelf key set to null, also gives an empty shelf here.
        if (theShelf == null || theShelf.shelf == null) {
            Logger.debug(TAG, "@unload - theShelf is currently null, creating a new one");
            theShelf = new ReceiverShelf();
        }

        return theShelf;
    }

    /**
     * Overwrites the whole file with the full map and returns true whatever the write does.
     */
    private synchronized static boolean load(Context context, ReceiverShelf theShelf) {
        Logger.debug(TAG, "@load");
        String jsonShelf = gsonParser.toJson(theShelf);
        String filePath = getFilePath(context);

        Utils.writeFile(filePath, jsonShelf);
        return true;
    }

    /**
     * Every method resolves the same fixed file name, so all of them share one store per files
     * directory.
     */
    private static String getFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + JSPersistentReceiverStorage.PERSISTENT_STORAGE_FILENAME;
    }

    /**
     * The field name shelf is the top-level JSON key, so renaming it changes the file format and
     * makes existing files load as empty shelves.
     */
    static class ReceiverShelf {
        public HashMap<String, ArrayList<FunctionData>> shelf;

        public ReceiverShelf() {
            shelf = new HashMap<String, ArrayList<FunctionData>>();
        }

        /**
         * Creates the intent's list on first use; there is no duplicate check on id.
         */
        public void putToShelf(String intent, FunctionData data) {
            Logger.debug(TAG, "putToShelf -> " + intent);
            if (shelf.get(intent) == null) {

                shelf.put(intent, new ArrayList<FunctionData>());
            }

            shelf.get(intent).add(data);
        }

        public void removeFromShelf(String intent, String id) {
            Logger.debug(TAG, "removeFromShelf -> " + intent + ", id -> " + id);
            ArrayList<FunctionData> dataList = shelf.get(intent);
            FunctionData foundObj = null;

            if (dataList != null) {
                // The loop does not stop at a match, so the last record with this id is the one
                // removed, and only one record goes per call.
                for (FunctionData data : dataList) {
                    if (data.id.equals(id)) {
                        foundObj = data;
                    }
                }

                if (foundObj != null) {
                    dataList.remove(foundObj);
                } else {
                    Logger.debug(TAG, "id " + id + " is not registered");
                }
            } else {
                Logger.debug(TAG, intent + " does not exist in the shelf");
            }

            return;
        }

        public void removeIntentFromShelf(String intent) {
            Logger.debug(TAG, "removeIntentFromShelf -> " + intent);

            ArrayList<FunctionData> dataList = shelf.get(intent);

            if (dataList == null) {
                Logger.debug(TAG, intent + " does not exist in the shelf");
            } else {
                // Putting an empty list instead of removing the key makes getFunctionDataList
                // return an empty list, not null, for this intent.
                shelf.put(intent, new ArrayList<FunctionData>());
            }
            
            return;
        }

        public ArrayList<FunctionData> getFunctionDataList(String intent) {
            Logger.debug(TAG, "getFunctionDataList -> " + intent);

            // Hands back the map's own list, so changes to it affect this shelf.
            ArrayList<FunctionData> dataList = shelf.get(intent);

            if (dataList == null) {
                Logger.debug(TAG, intent + " does not exist in the shelf");
            }

            return dataList;
        }

        public ArrayList<String> getRegisteredIntents() {
            Logger.debug(TAG, "getRegisteredIntents");
            ArrayList<String> stringSet = new ArrayList<String>();

            if (!shelf.isEmpty()) {
                for (Entry<String, ArrayList<FunctionData>> data : shelf.entrySet()) {
                    stringSet.add(data.getKey());
                }
            }

            return stringSet;
        }
    }

    /**
     * Gson reads and writes these package-private fields directly, and their names are the JSON
     * keys in the file and in getReceiverList output.
     */
    public static class FunctionData {
        String id;
        String functionName;
        String functionDefinition;

        public FunctionData(String id, String functionName, String functionDefinition) {
            this.id = id;
            this.functionName = functionName;
            this.functionDefinition = functionDefinition;
        }
    }

}

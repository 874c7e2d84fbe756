package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class PushStorage {
    private final static String LOG_TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PushStorage";
    private static LinkedList<PushStorage$PushMessage> messages = new LinkedList<PushStorage$PushMessage>();

    private synchronized static int loadList(Context context) {
        Logger.verbose(LOG_TAG, "Enter loadList");
        if (messages.size() == 0) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            messages = new LinkedList<PushStorage$PushMessage>();
            try {
                fis = context.openFileInput("push.dat");
                ois = new ObjectInputStream(fis);
                int nItems = ois.readInt();
                Logger.verbose(LOG_TAG, "Load List: nitems=" + nItems);
                for (int i = 0; i < nItems; i++) {
                    messages.add((PushStorage$PushMessage) ois.readObject());
                }

            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return -1;
            } finally {
                try {
                    if (ois != null) {
                        ois.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.verbose(LOG_TAG, "Already Loaded");
        }
        return 0;
    }

    private synchronized static int unloadList(Context context) {
        Logger.verbose(LOG_TAG, "Enter unloadList");
        if (messages.isEmpty()) {
            Logger.verbose(LOG_TAG, "UnLoad List: empty");
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = context.openFileOutput("push.dat", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            int nItems = messages.size();
            Logger.verbose(LOG_TAG, "UnLoad List: nitems=" + nItems);
            oos.writeInt(nItems);
            for (PushStorage$PushMessage message : messages) {
                oos.writeObject(message);
            }
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public static synchronized PushStorage$PushMessage peekNext(Context context) {
        loadList(context);
        Iterator<PushStorage$PushMessage> iter = messages.iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }

    public static synchronized void removePush(Context context, PushStorage$PushMessage message) {
        loadList(context);
        Logger.verbose(LOG_TAG, "Enter removePush:" + message);
        messages.remove(message);
        unloadList(context);
    }

    public synchronized static int storePush(Context context, PushStorage$PushMessage message) {
        Logger.verbose(LOG_TAG, "Enter storeProfile");
        loadList(context);
        if (message.messageType.equals(PushStorage$PushMessage$PushMessageType.UNENROLL)) {
            Logger.debug(LOG_TAG, "Uneroll Push : Remove related messages and put unenroll as first message");
            Iterator<PushStorage$PushMessage> iter = messages.iterator();
            while (iter.hasNext()) {
                PushStorage$PushMessage storedMessage = iter.next();
                if (storedMessage.id.equals(message.id)
                        && storedMessage.deviceId.equals(message.deviceId)) {
                    iter.remove();
                }
            }
            messages.addFirst(message);
        }
        else {
            messages.add(message);
        }
        if (unloadList(context) != 0) {
            Logger.verbose(LOG_TAG, "UnLoad List failed");
            return -4;
        }
        return 0;
    }

}

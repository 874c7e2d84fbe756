/*
 * Keeps the push queue in memory and mirrors it to the app-private file push.dat. The file holds
 * an int count followed by that many serialized PushMessage objects. Every public method first
 * calls loadList and then works on the in-memory list, and the methods that change it rewrite the
 * whole file through unloadList. All methods are static synchronized and so share one class lock.
 * UNENROLL messages jump the queue and replace older messages for the same source and device.
 */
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
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class PushStorage {
    private final static String LOG_TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PushStorage";
    /**
     * The head is the next message to process.
     */
    private static LinkedList<PushMessage> messages = new LinkedList<PushMessage>();

    /**
     * Returns 0 on success or when the list is already loaded, and -1 when reading fails.
     */
    private synchronized static int loadList(Context context) {
        Logger.verbose(LOG_TAG, "Enter loadList");
        // The file is read only when the in-memory list is empty. A list that has been emptied is
        // therefore reread, which is harmless because each change is written back.
        if (messages.size() == 0) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            messages = new LinkedList<PushMessage>();
            try {
                fis = context.openFileInput("push.dat");
                ois = new ObjectInputStream(fis);
                int nItems = ois.readInt();
                Logger.verbose(LOG_TAG, "Load List: nitems=" + nItems);
                for (int i = 0; i < nItems; i++) {
                    messages.add((PushMessage) ois.readObject());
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

    /**
     * MODE_PRIVATE truncates the file, so each call writes out the whole current list. An empty
     * list is written as count 0.
     */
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
            for (PushMessage message : messages) {
                oos.writeObject(message);
            }
        } catch (IOException e) {
            // Returns -1 on a write failure without logging it; storePush maps this to -4.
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

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public static synchronized PushMessage peekNext(Context context) {
        loadList(context);
        Iterator<PushMessage> iter = messages.iterator();
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }

    /**
     * LinkedList.remove drops only the first equal element, so of two identical stored messages
     * one remains. An absent message leaves the list unchanged, but the file is still rewritten.
     */
    public static synchronized void removePush(Context context, PushMessage message) {
        loadList(context);
        Logger.verbose(LOG_TAG, "Enter removePush:" + message);
        messages.remove(message);
        unloadList(context);
    }

    public synchronized static int storePush(Context context, PushMessage message) {
        Logger.verbose(LOG_TAG, "Enter storeProfile");
        loadList(context);
        // Example: with queue [A/POLICY, B/POLICY, A/SERVER_CERT] for one device, an UNENROLL for
        // A on that device removes both A entries and gives [A/UNENROLL, B/POLICY]. Matching
        // ignores type, so an earlier UNENROLL for the same pair is replaced too.
        if (message.messageType.equals(PushMessage.PushMessageType.UNENROLL)) {
            Logger.debug(LOG_TAG, "Uneroll Push : Remove related messages and put unenroll as first message");
            Iterator<PushMessage> iter = messages.iterator();
            while (iter.hasNext()) {
                PushMessage storedMessage = iter.next();
                if (storedMessage.id.equals(message.id)
                        && storedMessage.deviceId.equals(message.deviceId)) {
                    iter.remove();
                }
            }
            messages.addFirst(message);
        }
        else {
            // Other types are appended even when an equal message is already queued.
            messages.add(message);
        }
        // -4 tells the caller the message is in memory but was not written to push.dat.
        if (unloadList(context) != 0) {
            Logger.verbose(LOG_TAG, "UnLoad List failed");
            return -4;
        }
        return 0;
    }

    /**
     * One queued push, identified by source id, device ID and type. It is serializable because the
     * queue is persisted with Java object streams.
     */
    public static final class PushMessage implements Serializable {
        public enum PushMessageType {
            UPDATE_POLICY, UPDATE_SERVER_CERTIFICATE, UNENROLL, UPDATE_CLIENT_CERTIFICATE
        }

        /**
         * A fixed serialVersionUID lets an existing push.dat be read back as long as the fields
         * stay compatible.
         */
        private static final long serialVersionUID = -5384162577132032641L;
        final String id;
        final String deviceId;
        final PushMessage.PushMessageType messageType;

        public PushMessage(String id, String deviceId,
                PushMessage.PushMessageType messageType) {
            super();
            this.id = id;
            this.messageType = messageType;
            this.deviceId = deviceId;
        }

        /**
         * Compares deviceId, id and messageType, treating two nulls as equal. removePush depends
         * on this to find stored copies.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof PushMessage))
                return false;
            PushMessage other = (PushMessage) obj;
            if (deviceId == null) {
                if (other.deviceId != null)
                    return false;
            }
            else if (!deviceId.equals(other.deviceId))
                return false;
            if (id == null) {
                if (other.id != null)
                    return false;
            }
            else if (!id.equals(other.id))
                return false;
            if (messageType != other.messageType)
                return false;
            return true;
        }

        public String getId() {
            return this.id;
        }

        public PushMessage.PushMessageType getMessageType() {
            return this.messageType;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal messages hash alike. With all three
            // null the result is 31*(31*(31*1+0)+0)+0 = 29791.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((deviceId == null) ? 0 : deviceId.hashCode());
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result
                    + ((messageType == null) ? 0 : messageType.hashCode());
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PushMessage [id=");
            builder.append(id);
            builder.append(", deviceId=");
            builder.append(deviceId);
            builder.append(", messageType=");
            builder.append(messageType);
            builder.append("]");
            return builder.toString();
        }

    }

}

package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.os.Handler;
import android.os.Message;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

class PushManager$1 extends Handler {
        
        PushManager$1(PushManager manager) {
            this.manager = manager;
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    manager.processNextPushMessage();
                    break;
                default:
                    Logger.error(PushManager.TAG, "Unhandled message type : " + msg.what);
            }
        }
        
        final PushManager manager;
    }

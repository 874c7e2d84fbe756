package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

class PushManager$2 implements PushCompletionListener {
        
        PushManager$2(PushManager manager) {
            this.manager = manager;
        }

        @Override
        public void onComplete() {
            Logger.debug(PushManager.TAG, "@onComplete - Push Message Processing Complete");
            PushStorage.removePush(PushManager.appContext, PushManager.currentMessage);
            PushManager.currentMessage = null;
            manager.handler.obtainMessage(1).sendToTarget();
        }
        
        final PushManager manager;
    }

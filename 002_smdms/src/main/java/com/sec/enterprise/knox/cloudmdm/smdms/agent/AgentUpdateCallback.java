/*
 * Base for transfer listeners that need the owning updater, which is fixed in a final field at
 * construction.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferListener;

abstract class AgentUpdateCallback implements ContentTransferListener {

    final AgentUpdater updater;

    AgentUpdateCallback(AgentUpdater updater) {
        this.updater = updater;
    }
}

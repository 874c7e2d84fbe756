package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import java.io.Serializable;

public final class PushStorage$PushMessage implements Serializable {
    private static final long serialVersionUID = -5384162577132032641L;
    final String id;
    final String deviceId;
    final PushStorage$PushMessage$PushMessageType messageType;

    public PushStorage$PushMessage(String id, String deviceId,
            PushStorage$PushMessage$PushMessageType messageType) {
        super();
        this.id = id;
        this.messageType = messageType;
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PushStorage$PushMessage))
            return false;
        PushStorage$PushMessage other = (PushStorage$PushMessage) obj;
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

    public PushStorage$PushMessage$PushMessageType getMessageType() {
        return this.messageType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public int hashCode() {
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

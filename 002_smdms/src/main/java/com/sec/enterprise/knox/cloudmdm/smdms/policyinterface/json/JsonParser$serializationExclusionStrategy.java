package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * It skips no class and no field, so adding it to a builder excludes nothing.
 */
class JsonParser$serializationExclusionStrategy implements ExclusionStrategy{
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return false;
    }
}

package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonParser$SerializerForPolicyResponseExternalClass implements JsonSerializer<PolicyResponse> {
    @Override
    public JsonElement serialize(PolicyResponse response, Type srcType,
                                                        JsonSerializationContext context) {
        // Nested command responses take the external command serializer through this instance.
        // errorDescription is handled as in the internal form.
        JsonObject jobj = (JsonObject)JsonParser.gCommandResponseExternalGson.toJsonTree(response);

        if(null == response.errorDescription){
            jobj.c("errorDescription");
        }

        return jobj;
    }
}

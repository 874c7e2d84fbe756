package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonParser$SerializerForPolicyResponseClass implements JsonSerializer<PolicyResponse> {
    @Override
    public JsonElement serialize(PolicyResponse response, Type srcType,
                                                        JsonSerializationContext context) {
        // The tree goes through gCommandResponseGson rather than gPolicyResponseGson, whose
        // builder holds this serializer. That way each entry in cmdResponses takes the internal
        // command serializer.
        JsonObject jobj = (JsonObject)JsonParser.gCommandResponseGson.toJsonTree(response);

        if(null == response.errorDescription){
            jobj.c("errorDescription");
        }

        return jobj;
    }
}

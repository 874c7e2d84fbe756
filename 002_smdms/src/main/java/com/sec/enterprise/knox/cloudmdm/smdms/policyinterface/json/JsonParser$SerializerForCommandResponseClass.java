package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonParser$SerializerForCommandResponseClass implements JsonSerializer<CommandResponse> {
    @Override
    public JsonElement serialize(CommandResponse response, Type srcType,
                                                        JsonSerializationContext context) {
        // The tree is built with gGson, whose builder is given no CommandResponse serializer, so
        // this method does not call back into itself.
        JsonObject jobj = (JsonObject)JsonParser.gGson.toJsonTree(response);

        // The key is passed to c only when there is no error text.
        if(null == response.errorDescription){
            jobj.c("errorDescription");
        }

        return jobj;
    }
}

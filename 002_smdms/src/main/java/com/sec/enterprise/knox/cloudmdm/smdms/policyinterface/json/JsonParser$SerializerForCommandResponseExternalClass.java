package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonParser$SerializerForCommandResponseExternalClass implements JsonSerializer<CommandResponse> {
    @Override
    public JsonElement serialize(CommandResponse response, Type srcType,
                                                        JsonSerializationContext context) {
        // gGson is used here so this serializer does not call back into itself.
        JsonObject jobj = (JsonObject)JsonParser.gGson.toJsonTree(response);

        if(null == response.errorDescription){
            jobj.c("errorDescription");
        }

        // This step reads stateData without a null check, and both constructors create it. The key
        // is handled only when nothing is flagged as returned and the map is null.
        if( false == response.stateData.hasReturn &&
            null == response.response){
            jobj.c("response");
        }

        // This runs on every call, regardless of the field values.
        for(int i=0; i<JsonParser.mCommandResponseIgnoreItems.length; i++){
            jobj.c(JsonParser.mCommandResponseIgnoreItems[i]);
        }

        return jobj;
    }
}

/*
 * Builds the shared Gson instances that turn policy and command responses into JSON, and defines
 * the serializers that trim the result. Each serializer first converts the object with a different
 * Gson from the one it is registered on, then removes keys from the resulting tree; converting
 * through the same instance would call the serializer again without end. A PolicyResponse
 * serializer converts through a Gson that sends each nested CommandResponse to the matching
 * command serializer, which uses plain gGson. The serializers read the static fields only when
 * called, after class initialization, so the order in which the fields are declared does not
 * matter.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * All five Gson instances write null fields, leave characters such as < and & unescaped, and write
 * maps with non-string keys as arrays of key and value pairs. Parsing with the four
 * serializer-based instances still uses Gson's reflective reading, because only serializers are
 * registered.
 */
public class JsonParser {
    /**
     * The external command serializer passes these names to remove on every call. The array holds
     * only stateData.
     */
    static String[] mCommandResponseIgnoreItems = {"stateData"};
    /*
     * Default Gson object.
     */
    public static Gson gGson =
            new GsonBuilder()
                    .serializeNulls()
                    .enableComplexMapKeySerialization()
                    .disableHtmlEscaping()
                    .create();

    /*
     * Gson objects with custom serializers for policy and command responses.
     */
    public static Gson gPolicyResponseGson =
            new GsonBuilder()
                    .serializeNulls()
                    .addSerializationExclusionStrategy(new serializationExclusionStrategy())
                    .registerTypeAdapter(PolicyResponse.class, new SerializerForPolicyResponseClass())
                    .enableComplexMapKeySerialization()
                    .disableHtmlEscaping()
                    .create();


    /**
     * Used inside the policy serializer, so each CommandResponse in a PolicyResponse passes
     * through SerializerForCommandResponseClass.
     */
    public static Gson gCommandResponseGson =
            new GsonBuilder()
                    .serializeNulls()
                    .addSerializationExclusionStrategy(new serializationExclusionStrategy())
                    .registerTypeAdapter(CommandResponse.class, new SerializerForCommandResponseClass())
                    .enableComplexMapKeySerialization()
                    .disableHtmlEscaping()
                    .create();

    public static Gson gPolicyResponseExternalGson =
            new GsonBuilder()
                    .serializeNulls()
                    .addSerializationExclusionStrategy(new serializationExclusionStrategy())
                    .registerTypeAdapter(PolicyResponse.class, new SerializerForPolicyResponseExternalClass())
                    .enableComplexMapKeySerialization()
                    .disableHtmlEscaping()
                    .create();

    public static Gson gCommandResponseExternalGson =
            new GsonBuilder()
                    .serializeNulls()
                    .addSerializationExclusionStrategy(new serializationExclusionStrategy())
                    .registerTypeAdapter(CommandResponse.class, new SerializerForCommandResponseExternalClass())
                    .enableComplexMapKeySerialization()
                    .disableHtmlEscaping()
                    .create();

    /**
     * Skips no class and no field, so the choice of fields falls to Gson's defaults, which leave
     * out transient and static fields such as CommandResponse.commandRequest.
     */
    static class serializationExclusionStrategy implements ExclusionStrategy{
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }
    }

    public static class SerializerForPolicyResponseClass implements JsonSerializer<PolicyResponse> {
        @Override
        public JsonElement serialize(PolicyResponse response, Type srcType,
                                                            JsonSerializationContext context) {
            // Converting through gCommandResponseGson sends every element of cmdResponses through
            // SerializerForCommandResponseClass, so null errorDescription keys are dropped at both
            // levels.
            JsonObject jobj = (JsonObject)JsonParser.gCommandResponseGson.toJsonTree(response);

            if(null == response.errorDescription){
                jobj.remove("errorDescription");
            }

            return jobj;
        }
    }

    public static class SerializerForCommandResponseClass implements JsonSerializer<CommandResponse> {
        @Override
        public JsonElement serialize(CommandResponse response, Type srcType,
                                                            JsonSerializationContext context) {
            // gGson has no adapters, so this tree holds every non-transient field, nulls and
            // stateData included.
            JsonObject jobj = (JsonObject)JsonParser.gGson.toJsonTree(response);

            // The key is passed to remove only when there is no error text.
            if(null == response.errorDescription){
                jobj.remove("errorDescription");
            }

            return jobj;
        }
    }

    public static class SerializerForPolicyResponseExternalClass implements JsonSerializer<PolicyResponse> {
        @Override
        public JsonElement serialize(PolicyResponse response, Type srcType,
                                                            JsonSerializationContext context) {
            // Converting through gCommandResponseExternalGson applies the external command
            // trimming to each nested CommandResponse.
            JsonObject jobj = (JsonObject)JsonParser.gCommandResponseExternalGson.toJsonTree(response);

            if(null == response.errorDescription){
                jobj.remove("errorDescription");
            }

            return jobj;
        }
    }

    public static class SerializerForCommandResponseExternalClass implements JsonSerializer<CommandResponse> {
        @Override
        public JsonElement serialize(CommandResponse response, Type srcType,
                                                            JsonSerializationContext context) {
            // Example: id c1, method m, errorDescription null, hasReturn false and response null
            // give id, commandProcessed, errorDescription:null, stateData, response:null and
            // method here. The steps below remove errorDescription, response and stateData,
            // leaving id, commandProcessed and method.
            JsonObject jobj = (JsonObject)JsonParser.gGson.toJsonTree(response);

            if(null == response.errorDescription){
                jobj.remove("errorDescription");
            }

            // stateData must be non-null here, or this throws NullPointerException. A null map
            // with hasReturn true keeps response:null in the output.
            if( false == response.stateData.hasReturn &&
                null == response.response){
                jobj.remove("response");
            }

            for(int i=0; i<JsonParser.mCommandResponseIgnoreItems.length; i++){
                jobj.remove(JsonParser.mCommandResponseIgnoreItems[i]);
            }

            return jobj;
        }
    }
}

package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson instances are thread-safe, so each of these statics is shared by all callers.
 */
public class JsonParser {
    /**
     * The external command serializer passes these names to c on every call. The array holds only
     * stateData.
     */
    static String[] mCommandResponseIgnoreItems = {"stateData"};
    /*
     * Default Gson object.
     */
    public static Gson gGson =
            new GsonBuilder()
                    .b()
                    .c()
                    .d()
                    .create();

    /*
     * Gson objects with custom serializers for policy and command responses.
     */
    public static Gson gPolicyResponseGson =
            new GsonBuilder()
                    .b()
                    .a(new JsonParser$serializationExclusionStrategy())
                    .a(PolicyResponse.class, new JsonParser$SerializerForPolicyResponseClass())
                    .c()
                    .d()
                    .create();


    /**
     * The policy-response serializer also uses this instance, so the command responses nested
     * inside a policy go through this command serializer.
     */
    public static Gson gCommandResponseGson =
            new GsonBuilder()
                    .b()
                    .a(new JsonParser$serializationExclusionStrategy())
                    .a(CommandResponse.class, new JsonParser$SerializerForCommandResponseClass())
                    .c()
                    .d()
                    .create();

    /**
     * Each external instance differs from its internal twin only in the serializer given to its
     * builder.
     */
    public static Gson gPolicyResponseExternalGson =
            new GsonBuilder()
                    .b()
                    .a(new JsonParser$serializationExclusionStrategy())
                    .a(PolicyResponse.class, new JsonParser$SerializerForPolicyResponseExternalClass())
                    .c()
                    .d()
                    .create();

    /**
     * SerializerForPolicyResponseExternalClass builds the whole policy tree with this instance.
     */
    public static Gson gCommandResponseExternalGson =
            new GsonBuilder()
                    .b()
                    .a(new JsonParser$serializationExclusionStrategy())
                    .a(CommandResponse.class, new JsonParser$SerializerForCommandResponseExternalClass())
                    .c()
                    .d()
                    .create();
}

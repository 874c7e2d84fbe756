/*
 * Static helpers for the server layer: JSON binding and logging through one shared Jackson
 * ObjectMapper, asset loading, HTTP status mapping, hashing, random hex, reflective field dumps
 * and keystore alias lookup. parseJson, parseJsonWithType and logJson log the raw text first, and
 * hand it to printLongString once it reaches maxLogLength characters. loadJsonAsset chains a tree
 * read, parseJson and toJson. resolveKeyAlias builds a combined alias with combineAliasName,
 * probes the keystore through hasPrivateKey, and falls back to the bare alias.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Properties;

public class ServerUtils {

	/**
	 * The tag carries the user id and process suffix, so log lines from different users or
	 * processes can be told apart.
	 */
	private static final String NAME_TAG = "[" + UserHandle.myUserId() + "]["
			+ UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:ServerUtils";
	public static boolean enabled = false;
	/**
	 * Defaults to true when ro.product_ship is unset.
	 */
	public static boolean isProductShip = SystemProperties.getBoolean(
			"ro.product_ship", true);
	public static boolean DEBUG = true;

	/**
	 * Text shorter than this is logged in one call; longer text goes to printLongString in chunks
	 * of this size.
	 */
	private static int maxLogLength = 4000;

	/**
	 * Shared by the JSON helpers. Once toJson sets INDENT_OUTPUT, it stays on for every later
	 * serialisation through this mapper.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String userAgent = "";

	public static <T> T parseJson(String json, Class<T> clazz)
			throws IOException {
		// Null is reported as a Jackson parse error naming the target, so callers handle it like
		// malformed JSON; real parse errors are logged and rethrown.
		if (json == null) {
			throw new JsonParseException("Cannot parse null json: " + clazz,
					JsonLocation.NA);
		}

		if (json.length() < maxLogLength) {
			Logger.system(NAME_TAG, "JSON response" + json);
		} else {
			printLongString(json);
		}

		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			Logger.debug(NAME_TAG, "JSON parse exception: " + e);
			Logger.error(NAME_TAG,
					"JSON parse exception: " + Logger.getStackTraceString(e));
			throw e;
		}
	}

	/**
	 * Takes a TypeReference so that generic targets such as List<T> can be bound.
	 */
	public static <T> T parseJsonWithType(String json, TypeReference<T> type)
			throws IOException {
		if (json == null) {
			throw new JsonParseException("Cannot parse null json: " + type,
					JsonLocation.NA);
		}

		if (json.length() < maxLogLength) {
			Logger.system(NAME_TAG, "JSON response" + json);
		} else {
			printLongString(json);
		}

		try {

			return mapper.readValue(json, type);
		} catch (IOException e) {
			Logger.debug(NAME_TAG, "JSON parse exception: " + e);
			Logger.error(NAME_TAG,
					"JSON parse exception: " + Logger.getStackTraceString(e));
			throw e;
		}
	}

	public static String toJson(Object entityInstance) throws IOException {
		try {
			mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

			return mapper.writeValueAsString(entityInstance);
		} catch (IOException e) {
			Logger.debug(NAME_TAG, "JSON parse exception " + e);
			throw e;
		}
	}

	public static void logJson(String json) {
		if (json.length() < maxLogLength) {
			Logger.system(NAME_TAG, "JSON response" + json);
		} else {
			printLongString(json);
		}
	}

	/**
	 * Returns null instead of throwing on parse or read errors.
	 */
	public static JsonNode parseTree(String json) {

		JsonFactory jacksonFactory = mapper.getFactory();
		JsonParser jp;
		try {

			jp = jacksonFactory.createJsonParser(json);
			JsonNode rootNode = mapper.readTree(jp);
			return rootNode;
		} catch (JsonParseException e) {
			Logger.error(NAME_TAG,
					"JSON parse exception: " + Logger.getStackTraceString(e));
		} catch (IOException e) {
			Logger.error(NAME_TAG,
					"IO exception: " + Logger.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Only 200 through 206 count as success: 204 gives SUCCESS, while 301 or 404 give FAILURE.
	 */
	public static ReturnCode toReturnCode(int httpStatusCode) {
		if (httpStatusCode >= HttpURLConnection.HTTP_OK
				&& httpStatusCode <= HttpURLConnection.HTTP_PARTIAL) {
			return ReturnCode.SUCCESS;
		} else {
			return ReturnCode.FAILURE;
		}

	}

	/**
	 * Reads the asset into a tree with a local mapper, re-serialises it, and binds the text
	 * through parseJson. Returns null if the asset cannot be opened or parsed. The later toJson
	 * call only logs, and its failure does not change the result.
	 */
	public static <T> T loadJsonAsset(Context context, String fileName,
			Class<T> clazz) {
		T server = null;
		ObjectMapper mapper = new ObjectMapper();

		AssetManager allasset = context.getAssets();
		JsonNode rootNode = null;

		try {

			rootNode = mapper.readTree(allasset.open(fileName));
			server = parseJson(rootNode.toString(), clazz);
			Logger.debug(NAME_TAG, "json: " + rootNode.toString());

		} catch (IOException e) {
			Logger.error(NAME_TAG, new StringBuilder().append(clazz.getSimpleName()).append(":")
					.append(e.getMessage()).toString());
		}

		if (server == null) {
			Logger.debug(NAME_TAG, "Null json to parse");
			server = null;
		} else {
			Logger.debug("<INPUT><" + clazz.getSimpleName() + ">",
					rootNode.toString());
			try {
				String output = toJson(server);
				Logger.debug("<OUTPUT><" + clazz.getSimpleName() + ">", output);
			} catch (IOException e) {
				Logger.error(NAME_TAG, new StringBuilder().append(clazz.getSimpleName()).append(":")
						.append(e.getMessage()).toString());
			}
		}

		return server;
	}

	/**
	 * A missing or unreadable server.properties yields an empty Properties, not null; the stream
	 * is closed on both paths.
	 */
	public static Properties loadServerProperties(Context context) {
		AssetManager am = context.getResources().getAssets();
		Properties props = new Properties();
		InputStream in = null;

		try {
			in = am.open("server.properties");
			props.load(in);
			Logger.debug(NAME_TAG, "Properties loaded");
			Logger.debug(NAME_TAG, "properties: " + props);
		} catch (IOException e) {
			Logger.error(NAME_TAG, "Failed to open server.properties property file");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(NAME_TAG,
							"IOexception: " + Logger.getStackTraceString(e));
				}
			}
		}
		return props;
	}

	/**
	 * toHexString drops leading zeros and prints negatives in two's complement, so the result has
	 * 1 to 16 digits: 255 gives "ff", and -1 gives sixteen f's.
	 */
	public static String generateRandomHex() {
		String result = null;
		SecureRandom random = new SecureRandom();
		if (random != null) {
			result = Long.toHexString(random.nextLong());
		}
		return result;
	}

	/**
	 * The input is encoded with the platform default charset, and the 32-byte digest becomes 44
	 * Base64 characters with no line breaks. Any failure, including a NullPointerException from a
	 * null str, yields null.
	 */
	public static String sha256Base64(String str) {
		String hashed = null;

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			digest.update(str.getBytes());
			hashed = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			Logger.debug(NAME_TAG, "error - NoSuchAlgorithmException");
		} catch (Exception e) {
			Logger.debug(NAME_TAG, "getHash() failed");
		}

		return hashed;
	}

	/**
	 * Lists "name: value" lines for fields declared on the object's own class, not inherited ones,
	 * then appends "END" and logs the text. Non-String values fail the cast and print as empty;
	 * null Strings print "null". For example, fields id="a" and int count=3 give "id: a\ncount:
	 * \nEND".
	 */
	public static String toString(Object obj) {
		StringBuffer sb = new StringBuffer();
		for (Field field : obj.getClass()
				.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				String key = field.getName();
				String value = null;
				try {
					value = (String) field.get(obj);
				} catch (ClassCastException ex) {
					value = "";
				}
				sb.append(key);
				sb.append(": ");
				sb.append(value).append("\n");
			} catch (IllegalArgumentException e) {
				Logger.error(NAME_TAG,
						"IllegalArgumentException: "
								+ Logger.getStackTraceString(e));
			} catch (SecurityException e) {
				Logger.error(NAME_TAG,
						"SecurityException: " + Logger.getStackTraceString(e));
			} catch (IllegalAccessException e) {
				Logger.error(NAME_TAG,
						"IllegalAccessException: "
								+ Logger.getStackTraceString(e));
			}
		}
		sb.append("END");
		Logger.debug(NAME_TAG, new StringBuilder().append(obj.getClass().getSimpleName()).append(":").append(sb).toString());
		return sb.toString();
	}

	/**
	 * Runs length/4000 + 1 passes. A 9000-character string logs as 0-4000, 4000-8000 and
	 * 8000-9000, and a length that is an exact multiple of 4000 ends with an empty chunk.
	 */
	public static void printLongString(String str) {
		int maxLogSize = maxLogLength;
		Logger.system(NAME_TAG, "PrintLongString");

		for (int i = 0; i <= str.length() / maxLogSize; i++) {
			int start = i * maxLogSize;
			int end = (i + 1) * maxLogSize;
			end = end > str.length() ? str.length() : end;
			Logger.system(NAME_TAG, str.substring(start, end));
		}
	}

	/**
	 * "u1" and "ca" give "u1__ca"; the result is null if either part is null.
	 */
	public static String combineAliasName(String aliasName, String alias) {
		if (aliasName != null && alias != null) {
			return aliasName + "__" + alias;
		}
		return null;
	}

	/**
	 * True only if a key exists under the alias and is readable with the keystore password;
	 * keystore errors are printed and count as no key.
	 */
	private static boolean hasPrivateKey(Context context, String keyAlias) {
		PrivateKey privatekey = null;
		CloudMDMSecurity security = CloudMDMSecurity.getInstance(context);

		try {
			KeyStore keyStore = security.getKeyStore();

			privatekey = (PrivateKey) keyStore.getKey(keyAlias,
					security.getKeyStorePassword().toCharArray());
		} catch (UnrecoverableKeyException e2) {

			e2.printStackTrace();
		} catch (KeyStoreException e2) {

			e2.printStackTrace();
		} catch (NoSuchAlgorithmException e2) {

			e2.printStackTrace();
		}

		if (privatekey != null) {
			return true;
		}
		return false;
	}

	/**
	 * Tries uuid__caalias first, then caalias alone: uuid "u1" and caalias "ca" try "u1__ca", then
	 * "ca". Returns null if either argument is null or neither alias holds a key.
	 */
	public static String resolveKeyAlias(Context context, String uuid,
			String caalias) {
		String resolvedAlias = null;

		String aliasName = combineAliasName(uuid, caalias);

		if (aliasName == null) {
			resolvedAlias = null;
		} else if (hasPrivateKey(context, aliasName)) {
			resolvedAlias = aliasName;
		} else if (hasPrivateKey(context, caalias)) {
			resolvedAlias = caalias; // default keyalias
		} else {
			resolvedAlias = null;
		}

		return resolvedAlias;
	}
}

/*
 * Jackson mapper shared by all callers; failures in either direction are logged and turned into
 * null, so callers must check for null.
 */
package cn.calbefen.common.util;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.io.IOException;

public class JsonUtil {
	/**
	 * Fields of any visibility are used, so model classes need no getters or setters for JSON, and
	 * unknown properties in answers are skipped instead of failing.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(JsonMethod.FIELD, Visibility.ANY)
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String Object2Json(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			Logger.debug("to json: " + e);
			return null;
		}
	}

	public static <T> T Json2Object(String json, TypeReference<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			Logger.debug("from json: " + e);
			return null;
		}
	}
}

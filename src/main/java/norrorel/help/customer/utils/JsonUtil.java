package norrorel.help.customer.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * JSON <-> plain Java: objects become HashMap<String,Object>, arrays ArrayList, scalars String.
 */
public class JsonUtil {

	/** The response envelope as a map; an empty map when the text is not a JSON object. */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> parseJsonFinal(String json) {
		try {
			Object o = toJava(JsonParser.parseString(json));
			if (o instanceof HashMap)
				return (HashMap<String, Object>) o;
		} catch (RuntimeException e) {
			// bad input: fall through
		}
		return new HashMap<String, Object>();
	}

	private static Object toJava(JsonElement e) {
		if (e.isJsonObject()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
				map.put(en.getKey(), toJava(en.getValue()));
			return map;
		}
		if (e.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : e.getAsJsonArray())
				list.add(toJava(item));
			return list;
		}
		return e.isJsonNull() ? null : e.getAsString();
	}

	/** JSON array text of the given maps. */
	public static String fromList(List<HashMap<String, String>> list) {
		return new Gson().toJson(list);
	}
}

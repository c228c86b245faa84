// Stand-in for the UC game SDK: the named values that a call hands to the SDK.
package cn.uc.gamesdk.param;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		return values.containsKey(key) ? (T) values.get(key) : defaultValue;
	}
}

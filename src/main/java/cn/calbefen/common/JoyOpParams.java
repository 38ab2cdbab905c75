/*
 * add and getValue only alias HashMap's put and get, so adding a key again replaces its value.
 */
package cn.calbefen.common;

import java.util.HashMap;

// 调用参数，以键值对保存
public class JoyOpParams extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public void add(String key, String value) {
		put(key, value);
	}

	public String getValue(String key) {
		return get(key);
	}
}

/*
 * Static holders shared by every thread; volatile makes a new ticket or map reference visible at
 * once to request and heartbeat threads.
 */
package cn.calbefen.common.util;

import cn.calbefen.common.JoyOpParams;

// 登录票据和当前调用的参数
public class ClientUtil {
	private static volatile String ticket;
	private static volatile JoyOpParams configMap = new JoyOpParams();

	public static String getTicket() {
		return ticket;
	}

	public static void setTicket(String ticket) {
		ClientUtil.ticket = ticket;
	}

	public static JoyOpParams getConfigMap() {
		return configMap;
	}

	public static void setConfigMap(JoyOpParams configMap) {
		ClientUtil.configMap = configMap;
	}
}

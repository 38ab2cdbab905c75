/*
 * Constants naming the app id, key, secret and payment item description for the game-center SDK.
 */
package cn.calbefen.middleware.platform;

public class config {

	//小米 appid
	public static final String XIAOMI_ID = "";
	//小米appkey
	public static final String XIAOMI_KEY = "";
	//小米secret
	public static final String XIAOMI_SECRET = "";
	//小米商店支付的道具描述
	public static final String GAME_COIN_DESC = "";
}

/*
 * Order body for createOtherOrder; JsonUtil reads and writes private fields directly, so all five
 * fields are serialised whether or not they have setters.
 */
package cn.calbefen.common.model;

// 渠道支付的订单
public class OtherOrderTO {
	private long gameServerId;
	private String extInfo;
	private long spId;
	private String orderId;
	private long gameId;

	public void setGameServerId(long gameServerId) {
		this.gameServerId = gameServerId;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public void setSpId(long spId) {
		this.spId = spId;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getGameId() {
		return gameId;
	}
}

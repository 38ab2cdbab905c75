/*
 * Generic answer envelope; JsonUtil fills its private fields directly and skips unknown JSON
 * properties.
 */
package cn.calbefen.common.model;

// 平台服务器的应答
public class ResponseTO<T> {
	private boolean success;
	private String ticket;
	private T businessResult;

	public boolean isSuccess() {
		return success;
	}

	public String getTicket() {
		return ticket;
	}

	public T getBusinessResult() {
		return businessResult;
	}
}

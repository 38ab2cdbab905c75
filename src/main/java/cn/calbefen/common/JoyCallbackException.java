/*
 * Checked wrapper that carries the cause of a failed request to onFailure.
 */
package cn.calbefen.common;

public class JoyCallbackException extends Exception {
	private static final long serialVersionUID = 1L;

	public JoyCallbackException(Throwable cause) {
		super(cause);
	}
}

/*
 * Callback pair for asynchronous requests; OpenApiService invokes exactly one of them, on the main
 * thread.
 */
package cn.calbefen.common;

public interface JoyCallbackHandler {
	void onSuccess(String rspContent, int statusCode);

	void onFailure(JoyCallbackException exp);
}

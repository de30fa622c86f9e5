/*
 * Receives a request's outcome; failures carry a code and message.
 */
package app.report.http;

public interface HttpCallback {
	
	public void onSuccess(HttpResponse resp);
	
	public void onFailure(HttpResponse resp, int code, String msg);
	
}

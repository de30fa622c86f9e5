/*
 * Result of a send; the defaults mean HTTP 200, no server error (-1) and no body.
 */
package app.report.http;

import java.net.HttpURLConnection;

public class HttpResponse {

	public int code = HttpURLConnection.HTTP_OK;
	
	public int serverCode = -1;
	
	public String serverMessage = null;
	
	public byte[] body = null;
	
}

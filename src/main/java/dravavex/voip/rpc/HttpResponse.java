/*
 * Holds the status code, declared content length and body text of an HTTP reply; RpcManager
 * accepts a reply only when its code equals OK.
 */
package dravavex.voip.rpc;

public class HttpResponse {
	/**
	 * HTTP 200, the only status the callers treat as success.
	 */
	public static final int OK = 200;

	private String body;
	private int code;
	private int contentLength;

	public String getBody() {
		return body;
	}

	public int getCode() {
		return code;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	@Override
	public String toString() {
		return "HttpResponse{" +
			"code=" + code +
			", contentLength=" + contentLength +
			", body='" + body + '\'' +
			'}';
	}
}

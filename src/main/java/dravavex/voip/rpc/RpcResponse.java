/*
 * Mirrors the members of a JSON-RPC 2.0 reply: protocol version, request id, and a result or error
 * object, each held as given behind plain accessors.
 */
package dravavex.voip.rpc;

import org.json.JSONObject;

public class RpcResponse {
	private JSONObject error;
	private int id;
	private String jsonrpc;
	private JSONObject result;

	public JSONObject getError() {
		return error;
	}

	public int getId() {
		return id;
	}

	public String getJsonrpc() {
		return jsonrpc;
	}

	public JSONObject getResult() {
		return result;
	}

	public void setError(JSONObject error) {
		this.error = error;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setJsonrpc(String jsonrpc) {
		this.jsonrpc = jsonrpc;
	}

	public void setResult(JSONObject result) {
		this.result = result;
	}
}

/*
 * Callbacks for call signalling, each keyed by call id cid; most carry SDP text, and onCallIn
 * returns a String.
 */
package dravavex.voip.basic;

public interface UserAgentCallListener {

	String onCallIn(String cid, String from, String to, String sdp);

	void onRinging(String cid, String sdp);

	void onAccept(String cid, String sdp);

	void onBye(String cid);

	void onCancel(String cid);

	void onReject(String cid);
	
	void onUpdate(String cid, String sdp);

}

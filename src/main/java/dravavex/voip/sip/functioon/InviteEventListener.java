/*
 * Callbacks through which InviteFunction reports call events to the application. onCallin gets the
 * caller, the callee and the offer SDP; each of the others gets the Call-ID and, where one
 * applies, the SDP.
 */
package dravavex.voip.sip.functioon;

import dravavex.voip.basic.ModuleEventListener;

public interface InviteEventListener extends ModuleEventListener {

	public String onCallin(String callId, String fromNumber, String toNumber, String sdp);

	public void onRinging(String callId, String sdp);

	public void onAccept(String callId, String sdp);

	public void onReject(String callId);

	public void onUpdate(String callId, String sdp);

	public void onBye(String callId);

	public void onCancel(String callId);

}

/*
 * Holds one call's SIP state: the client transaction of an outgoing INVITE, or the server
 * transaction of an incoming one, together with the dialog that setSrvTransaction takes from that
 * server transaction.
 */
package dravavex.voip.sip.functioon;

import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.ServerTransaction;

public class CallStatus {
	public ClientTransaction cliTransaction;
	public ServerTransaction srvTransaction;

	public Dialog sipDialog;

	public void setCliTransaction(ClientTransaction tran) {
		this.cliTransaction = tran;
	}

	public void setSrvTransaction(ServerTransaction tran) {
		this.srvTransaction = tran;

		this.sipDialog = tran.getDialog();
	}
}

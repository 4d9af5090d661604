/*
 * Runs the INVITE side of SIP calls on the user agent's provider: it builds and sends outgoing
 * INVITEs, answers incoming ones, and sends BYE, CANCEL, UPDATE and responses by Call-ID.
 * initialize registers it as a SIP listener. From then on, processRequest and processResponse
 * route each message by method to a handle method, which replies and reports to the
 * InviteEventListener when one is set. Per-call transactions and dialogs are shared through the
 * static StatusCache, keyed by Call-ID. They are stored when an INVITE is sent or received,
 * updated on a 407 or a 2xx, read by the send methods, and removed when the dialog terminates.
 * sendBye, sendCancel, sendResponse and sendUpdate do nothing for a Call-ID that has no cached
 * state.
 */
package dravavex.voip.sip.functioon;

import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.address.AddressImpl;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipException;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.Transaction;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.address.TelURL;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.MaxForwardsHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import dravavex.voip.basic.BasicModule;
import dravavex.voip.basic.UserAgent;
import dravavex.voip.basic.UserAgentException;
import dravavex.voip.sip.CallUserAgent;

public class InviteFunction extends BasicModule implements SipListener {

	/**
	 * Tag put on the From header of every INVITE that createRequest builds; all calls use this
	 * same value.
	 */
	private static final String FROM_HEADER_TAG = "8181303034";

	public InviteFunction() {
		super("Invite Function");
	}

	/**
	 * Adds a User-Agent header carrying the UA string and, for REGISTER requests only, an Allow
	 * header listing the UA's allowed methods. A ParseException is swallowed, so the request can
	 * go out without these headers.
	 */
	private void addCommonHeader(Request msg) {
		List<String> viaHeaders = new ArrayList<String>(2);
		viaHeaders.add(getUAInfo().getUAString());

		boolean isRegister = Request.REGISTER.equals(msg.getMethod());

		HeaderFactory headerFactory = CallUserAgent.sipHeaderFactory;

		try {
			msg.addHeader(CallUserAgent.sipHeaderFactory.createUserAgentHeader(viaHeaders));
			if (isRegister) {
				msg.addHeader(headerFactory.createAllowHeader(getUAInfo().getAllowMethods()));
			}
		} catch (ParseException ex) {

		}
	}

	/**
	 * Builds a Contact header whose address is the UA's contact address for the given account. It
	 * is used on outgoing INVITEs and on responses when an account name is given.
	 */
	private ContactHeader createContactHeader(String accountName) {
		HeaderFactory headerFactory = CallUserAgent.sipHeaderFactory;

		Address address = getUAInfo().getContactAddress(accountName);

		ContactHeader contactHeader = headerFactory.createContactHeader();
		contactHeader.setAddress(address);
		return contactHeader;
	}

	/**
	 * Returns the listener only when it is an InviteEventListener and null otherwise, so every
	 * caller checks for null before reporting.
	 */
	private InviteEventListener getListener() {
		if (this.eventListener != null && this.eventListener instanceof InviteEventListener) {
			return (InviteEventListener) this.eventListener;
		}
		return null;
	}

	private CallUserAgent.UAInfo getUAInfo() {
		return getUserAgent().getUAInfo();
	}

	private SipProvider sipProvider() {
		return getUserAgent().getSipProvider();
	}

	/**
	 * Builds an INVITE through createRequest and attaches the SDP as an application/sdp body. It
	 * sends and caches nothing, so the result is meant for sendInvite(Request).
	 */
	public Request createInviteRequest(String fromNumber, String toNumber, String sdp) {
		try {
			ContentTypeHeader contentTypeHeader = CallUserAgent.sipHeaderFactory.createContentTypeHeader("application",
					"sdp");
			Request invite = createRequest(fromNumber, toNumber);
			invite.setContent(sdp, contentTypeHeader);
			return invite;
		} catch (ParseException | InvalidArgumentException e) {
			throw new UserAgentException("failed to create request", e);
		}
	}

	/**
	 * Builds a bare INVITE. The request URI and the To address are sip:toNumber@realm, so toNumber
	 * 1002 gives sip:1002@<realm>. The From address comes from the UA info for fromNumber and
	 * carries the fixed tag, and the To tag is left empty. CSeq starts at 1 and Max-Forwards is
	 * 70.
	 */
	protected Request createRequest(String fromNumber, String toNumber) throws ParseException, InvalidArgumentException {
		HeaderFactory headerFactory = CallUserAgent.sipHeaderFactory;
		MessageFactory messageFactory = CallUserAgent.sipMessageFactory;
		AddressFactory addressFactory = CallUserAgent.sipAddressFactory;
		SipProvider sipProvider = sipProvider();

		SipURI requestURI = addressFactory.createSipURI(toNumber, getUAInfo().getRealm());
		Address toAddress = new AddressImpl();
		toAddress.setURI(requestURI);

		Address fromAddress = getUAInfo().getFromAddress(fromNumber);

		FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, FROM_HEADER_TAG);
		ToHeader toHeader = headerFactory.createToHeader(toAddress, null);
		List<ViaHeader> viaHeaders = new LinkedList<>();
		// A fresh Call-ID from the provider; it becomes this call's key in StatusCache and in
		// every listener callback.
		CallIdHeader callIdHeader = sipProvider.getNewCallId();
		CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(1L, Request.INVITE);

		MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);

		Request request = messageFactory.createRequest(requestURI, Request.INVITE, callIdHeader, cSeqHeader, fromHeader,
				toHeader, viaHeaders, maxForwardsHeader);

		request.addHeader(createContactHeader(fromNumber));

		addCommonHeader(request);
		return request;
	}

	public String getCallId(Request request) {
		CallIdHeader callIdHeader = CallIdHeader.class.cast(request.getHeader(CallIdHeader.NAME));
		return callIdHeader.getCallId();
	}

	/**
	 * The message's body as text, or null when it has none.
	 */
	private static String sdpOf(Message message) {
		// The bytes are decoded with the platform default charset.
		return message.getRawContent() == null ? null : new String(message.getRawContent());
	}

	/**
	 * Answers the request with 200 on its server transaction; a failure to send is dropped.
	 */
	private void sendOk(RequestEvent event) {
		try {
			Response response = CallUserAgent.sipMessageFactory.createResponse(200, event.getRequest());
			event.getServerTransaction().sendResponse(response);
		} catch (SipException | InvalidArgumentException | ParseException e) {
		}
	}

	/**
	 * Confirms the BYE with 200 before telling the listener, so the far end gets its answer even
	 * if the listener throws. The cached CallStatus stays until the dialog terminates.
	 */
	protected void handleBye(RequestEvent event) {
		Request request = event.getRequest();
		sendOk(event);
		String callId = getCallId(request);
		if (getListener() != null) {
			getListener().onBye(callId);
		}
	}

	protected void handleByeResp(ResponseEvent responseEvent) {
	}

	/**
	 * Answers the CANCEL request itself with 200, then reports onCancel with the Call-ID.
	 */
	protected void handleCancel(RequestEvent event) {
		Request request = event.getRequest();
		sendOk(event);
		String callId = getCallId(request);
		if (getListener() != null) {
			getListener().onCancel(callId);
		}
	}

	/**
	 * Answers an incoming INVITE with 100 Trying, first creating a server transaction if the stack
	 * delivered none. It then caches that transaction under the Call-ID and reports onCallin. The
	 * final answer goes out later through sendResponse, which looks the transaction up in
	 * StatusCache. Any failure is rethrown as UserAgentException.
	 */
	protected void handleInvite(RequestEvent event) {
		try {
			ServerTransaction st = event.getServerTransaction();
			if (st == null) {
				st = sipProvider().getNewServerTransaction(event.getRequest());
			}
			Response response = CallUserAgent.sipMessageFactory.createResponse(100, event.getRequest());
			st.sendResponse(response);

			// handle invite
			Request request = event.getRequest();
			Address fromAddress = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
			// The number is the user part of a sip URI or the number of a tel URL; for example,
			// From sip:1001@host gives 1001.
			String fromNumber = fromAddress.getURI().isSipURI() ? ((SipURI) fromAddress.getURI()).getUser()
					: ((TelURL) fromAddress.getURI()).getPhoneNumber();

			Address toAddress = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
			String toNumber = toAddress.getURI().isSipURI() ? ((SipURI) toAddress.getURI()).getUser()
					: ((TelURL) toAddress.getURI()).getPhoneNumber();

			String callId = getCallId(request);
			String sdp = new String(request.getRawContent());
			// The status must be cached before onCallin runs, so that a sendResponse made from
			// inside the callback finds it. setSrvTransaction also stores the dialog that sendBye
			// and sendUpdate later use.
			CallStatus status = new CallStatus();
			status.setSrvTransaction(st);

			StatusCache.put(callId, status);

			if (getListener() != null) {
				getListener().onCallin(callId, fromNumber, toNumber, sdp);
			}

		} catch (Exception e) {
			throw new UserAgentException(e);
		}
	}

	/**
	 * Handles each response to an outgoing INVITE by status code. A 100 is ignored. A 407 resends
	 * the INVITE with credentials. A 200 or 202 stores the dialog, sends ACK and reports onAccept.
	 * A 180 or 183 reports onRinging. Every other code reports onReject.
	 */
	protected void handleInviteResp(ResponseEvent responseEvent) {
		ClientTransaction clientTransaction = responseEvent.getClientTransaction();
		Response response = responseEvent.getResponse();
		int status = response.getStatusCode();

		// The response carries the same Call-ID as the request, so this finds the CallStatus that
		// sendInvite cached.
		CallIdHeader callIdHeader = CallIdHeader.class.cast(response.getHeader(CallIdHeader.NAME));
		String callId = callIdHeader.getCallId();

		switch (status) {
		case Response.TRYING:// 100
			break;
		case Response.PROXY_AUTHENTICATION_REQUIRED:// 407
			try {
				SipProvider sipProvider = sipProvider();
				SipStackExt sipStack = (SipStackExt) sipProvider.getSipStack();
				// The helper takes credentials from the UA's account manager and returns a new
				// client transaction for the resent INVITE, which has to be sent explicitly.
				AuthenticationHelper authenticationHelper = sipStack
						.getAuthenticationHelper(getUAInfo().getAccountManager(), CallUserAgent.sipHeaderFactory);

				ClientTransaction inviteTid = authenticationHelper.handleChallenge(response, clientTransaction,
						sipProvider, 5);
				inviteTid.sendRequest();

				// The new transaction replaces the challenged one in the cache, so that sendCancel
				// cancels the INVITE that is still pending.
				CallStatus st = StatusCache.get(callId);
				if (st != null) {
					st.cliTransaction = inviteTid;
				}
			} catch (NullPointerException | SipException e) {
				throw new UserAgentException(e);
			}
			break;
		case Response.OK: // 200
		case Response.ACCEPTED: { // 202
			// Caching the dialog from the 2xx is what lets sendBye and sendUpdate reach an
			// outgoing call.
			Dialog dialog = clientTransaction.getDialog();
			CallStatus st = StatusCache.get(callId);
			if (st != null) {
				st.sipDialog = dialog;
			}

			try {
				// The ACK for a 2xx is sent on the dialog, not the transaction, and must carry the
				// acknowledged INVITE's CSeq number, which is read here from the response.
				CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
				final Request ackRequest = dialog.createAck(cseqHeader.getSeqNumber());
				dialog.sendAck(ackRequest);
			} catch (Exception e) {
				throw new UserAgentException(e);
			}

			// The body, or null when the response has none, is passed to the listener as it is.
			String sdp = sdpOf(response);
			if (getListener() != null) {
				getListener().onAccept(callId, sdp);
			}
		}
			break;
		case Response.RINGING:// 180
		case Response.SESSION_PROGRESS: {// 183
			// A provisional response may carry early SDP or none; null is passed on unchanged.
			String sdp = sdpOf(response);
			if (getListener() != null) {
				getListener().onRinging(callId, sdp);
			}
		}
			break;
		default:
			if (getListener() != null) {
				getListener().onReject(callId);
			}
			break;
		}
	}

	protected void handlePrack(RequestEvent event) {
	}

	protected void handleReinviteResp(ResponseEvent event) {
	}

	/**
	 * Confirms an in-dialog UPDATE with a bare 200 that carries no SDP, then hands the request's
	 * SDP, or null, to onUpdate.
	 */
	protected void handleUpdate(RequestEvent event) {
		Request request = event.getRequest();
		sendOk(event);
		String callId = getCallId(request);
		String sdp = sdpOf(request);
		if (getListener() != null) {
			getListener().onUpdate(callId, sdp);
		}
	}

	protected void handleUpdateResp(ResponseEvent event) {
	}

	@Override
	public void initialize(UserAgent userAgent) {
		super.initialize(userAgent);
		getUserAgent().addSipListener(this);
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		String callId = dialogTerminatedEvent.getDialog().getCallId().getCallId();
		StatusCache.remove(callId);
	}

	@Override
	public void processIOException(IOExceptionEvent ioExceptionEvent) {
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {

		String method = requestEvent.getRequest().getMethod();

		if (Request.INVITE.equals(method)) {
			handleInvite(requestEvent);
		} else if (Request.UPDATE.equals(method)) {
			handleUpdate(requestEvent);
		} else if (Request.PRACK.equals(method)) {
			handlePrack(requestEvent);
		} else if (Request.CANCEL.equals(method)) {
			handleCancel(requestEvent);
		} else if (Request.BYE.equals(method)) {
			handleBye(requestEvent);
		}
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {
		String method = responseEvent.getClientTransaction().getRequest().getMethod();

		if (Request.INVITE.equals(method)) {
			handleInviteResp(responseEvent);
		} else if (Request.UPDATE.equals(method)) {
			handleUpdateResp(responseEvent);
		} else if (Request.BYE.equals(method)) {
			handleByeResp(responseEvent);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		boolean isSrv = transactionTerminatedEvent.isServerTransaction();
		String branchId = isSrv ? transactionTerminatedEvent.getServerTransaction().getBranchId()
				: transactionTerminatedEvent.getClientTransaction().getBranchId();
	}

	/**
	 * Sends BYE inside the cached dialog, which fills in the tags, the route and the next CSeq.
	 * Nothing is sent while no dialog is cached, for example for an outgoing call before its 2xx.
	 */
	public void sendBye(String callId) {
		try {
			CallStatus status = StatusCache.get(callId);
			if (status != null) {
				Dialog sipDialog = status.sipDialog;
				if (sipDialog != null) {
					Request request = status.sipDialog.createRequest(Request.BYE);
					ClientTransaction tran = sipProvider().getNewClientTransaction(request);
					status.sipDialog.sendRequest(tran);
				}
			}
		} catch (SipException e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}

	/**
	 * Cancels a pending outgoing INVITE: createCancel derives a CANCEL from it, and that CANCEL
	 * goes out on its own new client transaction. Incoming calls have no client transaction
	 * cached, so nothing is sent for them.
	 */
	public void sendCancel(String callId) {
		try {
			CallStatus status = StatusCache.get(callId);
			if (status != null) {
				ClientTransaction cliTransaction = status.cliTransaction;
				if (cliTransaction != null) {
					Request request = cliTransaction.createCancel();
					ClientTransaction tran = sipProvider().getNewClientTransaction(request);
					tran.sendRequest();
				}
			}
		} catch (SipException e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}

	/**
	 * Sends a prebuilt INVITE, such as one from createInviteRequest, and caches its client
	 * transaction under the request's Call-ID so that later responses and sendCancel find it.
	 */
	public void sendInvite(Request request) {
		String callId = getCallId(request);
		try {
			ClientTransaction tran = sipProvider().getNewClientTransaction(request);
			tran.sendRequest();

			CallStatus st = new CallStatus();
			st.setCliTransaction(tran);

			StatusCache.put(callId, st);
		} catch (SipException e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}
	
	/**
	 * Answers the cached incoming INVITE, for example with 180 and no SDP, then with 200, an
	 * account name and the answer SDP. A non-null accountName adds a Contact header, and a
	 * non-null sdp adds an application/sdp body. Any failure becomes an InviteException carrying
	 * the Call-ID.
	 */
	public void sendResponse(String callId, int code, String accountName, String sdp) {
		try {
			CallStatus status = StatusCache.get(callId);
			if (status != null) {
				Transaction tran = status.srvTransaction;
				if (tran != null) {
					Response response = CallUserAgent.sipMessageFactory.createResponse(code, tran.getRequest());
					if (accountName != null) {
						response.addHeader(createContactHeader(accountName));
					}
					if (sdp != null) {
						response.setContent(sdp, CallUserAgent.sipHeaderFactory.createContentTypeHeader("application",
								"sdp"));
					}
					status.srvTransaction.sendResponse(response);
				}
			}
		} catch (Exception e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}

	/**
	 * Sends UPDATE with the new SDP inside the cached dialog on a new client transaction; like
	 * sendBye, it does nothing until a dialog is cached.
	 */
	public void sendUpdate(String callId, String sdp) {
		try {
			CallStatus status = StatusCache.get(callId);
			if (status != null) {
				Dialog sipDialog = status.sipDialog;

				if (sipDialog != null) {
					Request request = sipDialog.createRequest(Request.UPDATE);
					request.setContent(sdp, CallUserAgent.sipHeaderFactory.createContentTypeHeader("application", "sdp"));
					ClientTransaction tran = sipProvider().getNewClientTransaction(request);
					tran.sendRequest();
				}
			}
		} catch (SipException | ParseException e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}

	
	@Override
	public CallUserAgent getUserAgent() {
		return (CallUserAgent) this.userAgent;
	}

	/**
	 * Builds, fills and sends an INVITE in one step and returns its Call-ID, the handle for
	 * sendCancel, sendBye and sendUpdate. Build errors become UserAgentException, and send errors
	 * become InviteException carrying the Call-ID.
	 */
	public String sendInvite(String fromNumber, String toNumber, String sdp) {
		String callId = null;
		Request request = null;
		try {
			request = createRequest(fromNumber, toNumber);
			callId = getCallId(request);
		} catch (ParseException | InvalidArgumentException e) {
			throw new UserAgentException("failed to create request", e);
		}

		try {
			request.setContent(sdp, CallUserAgent.sipHeaderFactory.createContentTypeHeader("application", "sdp"));
			ClientTransaction tran = sipProvider().getNewClientTransaction(request);
			tran.sendRequest();

			CallStatus st = new CallStatus();
			st.setCliTransaction(tran);

			StatusCache.put(callId, st);

			return callId;
		} catch (SipException | ParseException e) {
			throw new UserAgentException.InviteException("failed to send text message", callId, e);
		}
	}
}

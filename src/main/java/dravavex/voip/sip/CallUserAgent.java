/*
 * Builds and tears down one JAIN-SIP stack per agent and sits between that stack and the rest of
 * the program. The address, header and message factories are static and made once for all agents,
 * and bind refuses to run twice while a provider exists. Incoming stack events are screened first:
 * OPTIONS is answered, unknown methods are refused and responses without a transaction are
 * dropped. The remaining events are replayed to every added SipListener in a task on the agent's
 * thread. Call commands also run as tasks there and reach the INVITE module, whose events come
 * back through inviteEvents.
 */
package dravavex.voip.sip;

import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.text.ParseException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import dravavex.voip.ConfigConstants;
import dravavex.voip.Logger;
import dravavex.voip.basic.UserAgent;
import dravavex.voip.basic.UserAgentCallListener;
import dravavex.voip.basic.UserAgentConfig;
import dravavex.voip.basic.UserAgentException;
import dravavex.voip.basic.UserAgentListener;
import dravavex.voip.sip.functioon.InviteEventListener;
import dravavex.voip.sip.functioon.InviteFunction;

/**
 * A SIP user agent on the JAIN-SIP stack for calls through one server (the outbound proxy).
 * <p>
 * bind creates the stack, listening point and provider from the config keys fsAddr, fsPort and
 * fsTrans (the server), listeningIp and localPort (where this agent listens) and contactIp (the
 * address put in Contact headers), then loads the INVITE module. Stack events are handed to the
 * added SipListeners on the agent's thread. Call events of the INVITE module reach the
 * UserAgentCallListener; call commands (invite, accept, cancel, reject, bye) go to the module.
 */
public class CallUserAgent extends UserAgent implements SipListener {

    /**
     * Class name passed to loadModule; bind then looks the loaded module up by
     * InviteFunction.class.
     */
    private static final String INVITE_MODULE = "dravavex.voip.sip.functioon.InviteFunction";

    /**
     * Shared by every agent and by UAInfo; set once by initFactories and never reset.
     */
    public static AddressFactory sipAddressFactory;
    public static HeaderFactory sipHeaderFactory;
    public static MessageFactory sipMessageFactory;
    private static SipFactory sipFactory;

    private final UAInfo uaInfo = new UAInfo();
    /**
     * Copy-on-write, so dispatch can iterate while listeners are added or removed from other
     * threads; addSipListener refuses nulls and duplicates.
     */
    private final List<SipListener> sipListeners = new CopyOnWriteArrayList<>();
    /**
     * Each handler in inviteEvents reads this once into a local, so a concurrent change cannot
     * null it between the check and the call.
     */
    private volatile UserAgentCallListener callListener;

    private SipStack sipStack;
    private ListeningPoint listeningPoint;
    private SipProvider sipProvider;

    public CallUserAgent(String sid) {
        super(sid);
        initFactories();
    }

    private static synchronized void initFactories() {
        // Static and synchronized, so the first agent makes the factories and later ones return
        // here. On failure sipFactory stays null and the next constructor tries again.
        if (sipFactory != null) {
            return;
        }
        try {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("android.gov.nist");
            sipAddressFactory = factory.createAddressFactory();
            sipHeaderFactory = factory.createHeaderFactory();
            sipMessageFactory = factory.createMessageFactory();
            sipFactory = factory;
        } catch (Exception e) {
            throw new UserAgentException("failed to create the SIP factories", e);
        }
    }

    public void setCallUserAgentListener(UserAgentCallListener listener) {
        this.callListener = listener;
    }

    public UAInfo getUAInfo() {
        return uaInfo;
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public void addSipListener(SipListener listener) {
        if (listener != null && !sipListeners.contains(listener)) {
            sipListeners.add(listener);
        }
    }

    public void removeSipListener(SipListener listener) {
        sipListeners.remove(listener);
    }

    @Override
    public synchronized boolean bind(String bindSid, UserAgentConfig config) {
        // An already bound agent returns true without reading the config, so new settings need
        // unBind first.
        if (sipProvider != null) {
            return true;
        }
        try {
            String fsAddr = config.get("fsAddr");
            // A missing or non-numeric port throws here and ends in the catch below, which unbinds
            // and returns false.
            int fsPort = Integer.parseInt(config.get("fsPort"));
            // Example: with no fsTrans key the transport is UDP, and with no contactIp key the
            // Contact uses listeningIp.
            String transport = config.containsKey("fsTrans") ? config.get("fsTrans") : ListeningPoint.UDP;
            String listeningIp = config.get("listeningIp");
            int localPort = Integer.parseInt(config.get("localPort"));
            String contactIp = config.containsKey("contactIp") ? config.get("contactIp") : listeningIp;

            Properties properties = new Properties();
            // The stack name uses the bind sid when one is given, or the agent's own sid
            // otherwise.
            properties.setProperty("android.javax.sip.STACK_NAME", "dravavex-voip-" + (bindSid != null ? bindSid : sid));
            // Every request leaves through the server, whatever its Request-URI says.
            properties.setProperty("android.javax.sip.OUTBOUND_PROXY", fsAddr + ":" + fsPort + "/" + transport);
            properties.setProperty("android.gov.nist.javax.sip.STACK_LOGGER", SipStackLogger.class.getName());
            properties.setProperty("android.gov.nist.javax.sip.SERVER_LOGGER", SipStackLogger.class.getName());
            sipStack = sipFactory.createSipStack(properties);
            try {
                listeningPoint = sipStack.createListeningPoint(listeningIp, localPort, transport);
            } catch (Exception e) {
                // The port is taken (another SIP app on the device): listen on a free one; the
                // Contact header carries the port actually used.
                Logger.i("can't listen on " + localPort + ": " + e.getMessage());
                // uaInfo is bound only after this point, so Contact addresses carry the port that
                // was actually opened.
                localPort = freePort(listeningIp, transport);
                listeningPoint = sipStack.createListeningPoint(listeningIp, localPort, transport);
            }
            // The order is provider, then this agent as its listener, then start, so the agent is
            // registered before the stack delivers any event.
            sipProvider = sipStack.createSipProvider(listeningPoint);
            sipProvider.addSipListener(this);
            sipStack.start();

            uaInfo.bind(fsAddr, contactIp, localPort, transport);
            this.ip = contactIp;

            // initModules runs as a synchronous task, so the module can be looked up right after.
            // If it did not load, no listener is set and later call commands throw from
            // inviteModule.
            loadModule(INVITE_MODULE);
            syncTask(this::initModules);
            InviteFunction invite = getFunction(InviteFunction.class);
            if (invite != null) {
                invite.setListener(inviteEvents);
            }
            if (uaListener != null) {
                uaListener.onlineStatusChanged(true);
            }
            return true;
        } catch (Exception e) {
            Logger.w(e);
            // A failure part way through releases whatever was made, so a retry starts from
            // nothing.
            unBind();
            return false;
        }
    }

    private static int freePort(String ip, String transport) throws java.io.IOException {
        // Port 0 asks the OS for a free port. The socket is closed on return and only the number
        // is kept: a datagram socket for UDP, otherwise a server socket with backlog 1.
        java.net.InetAddress address = java.net.InetAddress.getByName(ip);
        if (ListeningPoint.UDP.equalsIgnoreCase(transport)) {
            try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0, address)) {
                return socket.getLocalPort();
            }
        }
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, address)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public synchronized void unBind() {
        // The provider and listening point are removed before the stack stops; a failure there is
        // logged and stopping still goes ahead.
        if (sipStack != null) {
            try {
                if (sipProvider != null) {
                    sipProvider.removeSipListener(this);
                    sipStack.deleteSipProvider(sipProvider);
                }
                if (listeningPoint != null) {
                    sipStack.deleteListeningPoint(listeningPoint);
                }
            } catch (Exception e) {
                Logger.w(e);
            }
            sipStack.stop();
            // Offline is reported only when a provider had been created, so calling unBind on an
            // unbound agent reports nothing.
            if (uaListener != null && sipProvider != null) {
                uaListener.onlineStatusChanged(false);
            }
        }
        // Cleared even when teardown failed, so bind can build a new stack.
        sipStack = null;
        listeningPoint = null;
        sipProvider = null;
    }

    private InviteFunction inviteModule() {
        // Throws UserAgentException when the module is absent, for example after a failed bind.
        InviteFunction invite = getFunction(InviteFunction.class);
        if (invite == null) {
            throw new UserAgentException("the INVITE module is not loaded", null);
        }
        return invite;
    }

    private void reportError(UserAgentException e) {
        Logger.w(e);
        if (uaListener != null) {
            uaListener.userAgentError(e);
        }
    }

    /**
     * Sends an INVITE with the SDP offer and returns its Call-ID, which names the call from then
     * on. If sending fails, the error goes to the UserAgentListener with that Call-ID, which is
     * still returned; null means no request could be built.
     */
    public String invite(String from, String to, String sdp) {
        try {
            // Runs on the agent's thread and waits for the result. An InviteException is reported
            // and its Call-ID still returned; any other failure, including a missing module, gives
            // null.
            return syncCall(() -> {
                try {
                    return inviteModule().sendInvite(from, to, sdp);
                } catch (UserAgentException.InviteException e) {
                    reportError(e);
                    return e.getCid();
                }
            });
        } catch (Exception e) {
            Logger.w(e);
            return null;
        }
    }

    /** Answers an incoming call with 200 and the SDP answer. */
    public void accept(String cid, String self, String sdp) {
        // Queued as a task on the agent's thread; the 200 OK carries the answer SDP.
        asyncTask(() -> inviteModule().sendResponse(cid, Response.OK, self, sdp));
    }

    /** Withdraws an outgoing call that is not answered yet. */
    public void cancel(String cid) {
        asyncTask(() -> inviteModule().sendCancel(cid));
    }

    /** Declines an incoming call that is not answered yet. */
    public void reject(String cid) {
        // Sends 603 Decline with no body.
        asyncTask(() -> inviteModule().sendResponse(cid, Response.DECLINE, null, null));
    }

    /** Ends an established call. */
    public void bye(String cid) {
        asyncTask(() -> inviteModule().sendBye(cid));
    }

    /**
     * INVITE module events to the call listener. An incoming call the listener doesn't take (it
     * returns null) is turned down with 486; a taken one rings until the listener accepts it.
     */
    private final InviteEventListener inviteEvents = new InviteEventListener() {
        @Override
        public String onCallin(String callId, String fromNumber, String toNumber, String sdp) {
            UserAgentCallListener listener = callListener;
            String taken = listener != null ? listener.onCallIn(callId, fromNumber, toNumber, sdp) : null;
            // Example: the listener returns null, so 486 Busy Here is sent and null is returned to
            // the module; a non-null value sends 180 Ringing and is returned. Having no listener
            // counts as not taking the call.
            inviteModule().sendResponse(callId, taken == null ? Response.BUSY_HERE : Response.RINGING, null, null);
            return taken;
        }

        @Override
        public void onRinging(String callId, String sdp) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onRinging(callId, sdp);
        }

        @Override
        public void onAccept(String callId, String sdp) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onAccept(callId, sdp);
        }

        @Override
        public void onReject(String callId) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onReject(callId);
        }

        @Override
        public void onUpdate(String callId, String sdp) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onUpdate(callId, sdp);
        }

        @Override
        public void onBye(String callId) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onBye(callId);
        }

        @Override
        public void onCancel(String callId) {
            UserAgentCallListener listener = callListener;
            if (listener != null) listener.onCancel(callId);
        }
    };

    // ---- SipListener: stack events go to the added listeners on the agent's thread ----

    private void dispatch(Consumer<SipListener> event) {
        // All listeners are called in order within one task. A runtime error in one is logged and
        // the rest still run, but a UserAgentException is rethrown and ends the loop.
        postTask(() -> {
            for (SipListener listener : sipListeners) {
                try {
                    event.accept(listener);
                } catch (UserAgentException e) {
                    throw e;
                } catch (RuntimeException e) {
                    Logger.w(e);
                }
            }
        });
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        RequestEvent event = requestEvent;
        Request request = requestEvent.getRequest();
        String method = request.getMethod();
        // In-dialog requests answered by the modules need a server transaction to answer on.
        if (requestEvent.getServerTransaction() == null
                && !Request.ACK.equals(method) && !Request.INVITE.equals(method)) {
            try {
                // If this fails, the original event is kept; answer then finds no server
                // transaction and sends nothing.
                ServerTransaction st = sipProvider.getNewServerTransaction(request);
                event = new RequestEvent(requestEvent.getSource(), st, st.getDialog(), request);
            } catch (Exception e) {
                Logger.w(e);
            }
        }
        // OPTIONS gets 200 here and never reaches the listeners.
        if (Request.OPTIONS.equals(method)) {
            answer(event, Response.OK);
            return;
        }
        // Any method other than ACK, INVITE, BYE, CANCEL, UPDATE and PRACK gets 405; everything
        // that passes goes to the listeners.
        if (!Request.ACK.equals(method) && !Request.INVITE.equals(method) && !Request.BYE.equals(method)
                && !Request.CANCEL.equals(method) && !Request.UPDATE.equals(method) && !Request.PRACK.equals(method)) {
            answer(event, Response.METHOD_NOT_ALLOWED);
            return;
        }
        final RequestEvent e = event;
        dispatch(listener -> listener.processRequest(e));
    }

    private void answer(RequestEvent event, int code) {
        try {
            // With no server transaction no response is sent; errors in building or sending the
            // response are only logged.
            if (event.getServerTransaction() != null) {
                event.getServerTransaction().sendResponse(sipMessageFactory.createResponse(code, event.getRequest()));
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        // Retransmitted 2xx answers come without a transaction; the stack has acknowledged them.
        if (responseEvent.getClientTransaction() == null) {
            return;
        }
        dispatch(listener -> listener.processResponse(responseEvent));
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        dispatch(listener -> listener.processTimeout(timeoutEvent));
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        // The agent listener hears of the I/O error first, on the stack's thread, before the
        // listeners' task runs.
        if (uaListener != null) {
            uaListener.streamError(UserAgentListener.UserAgentError.CONNECTION_ERROR);
        }
        dispatch(listener -> listener.processIOException(exceptionEvent));
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        dispatch(listener -> listener.processTransactionTerminated(transactionTerminatedEvent));
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        dispatch(listener -> listener.processDialogTerminated(dialogTerminatedEvent));
    }

    /**
     * Who this agent is: the server's domain (realm), its own contact address and transport, and
     * the credentials it answers challenges with.
     */
    public static class UAInfo {

        /**
         * Written by bind on the binding thread and read by modules building messages on other
         * threads.
         */
        private volatile String realm;
        private volatile String contactIp;
        private volatile int contactPort;
        private volatile String transport;
        private volatile UserCredentials credentials;

        void bind(String realm, String contactIp, int contactPort, String transport) {
            this.realm = realm;
            this.contactIp = contactIp;
            this.contactPort = contactPort;
            this.transport = transport;
        }

        public String getUAString() {
            return "dravavex-voip/" + ConfigConstants.VERSION;
        }

        public String getAllowMethods() {
            return "INVITE, ACK, CANCEL, BYE, UPDATE, OPTIONS";
        }

        public String getRealm() {
            return realm;
        }

        public String getTransport() {
            return transport;
        }

        /** sip:number@realm */
        public Address getFromAddress(String number) {
            try {
                // Example: with the realm bound from fsAddr, number 1001 gives sip:1001 at that
                // host, with no port or transport.
                return sipAddressFactory.createAddress(sipAddressFactory.createSipURI(number, realm));
            } catch (ParseException e) {
                throw new UserAgentException("bad from address", e);
            }
        }

        /** sip:accountName@contactIp:port;transport=... */
        public Address getContactAddress(String accountName) {
            try {
                // Uses the contact IP and the port actually listened on from bind, with the
                // transport added as a URI parameter.
                SipURI uri = sipAddressFactory.createSipURI(accountName, contactIp);
                uri.setPort(contactPort);
                uri.setTransportParam(transport);
                return sipAddressFactory.createAddress(uri);
            } catch (ParseException e) {
                throw new UserAgentException("bad contact address", e);
            }
        }

        public void setUserCredentials(UserCredentials credentials) {
            this.credentials = credentials;
        }

        /** Answers every challenge with the current credentials, whatever its realm. */
        public AccountManager getAccountManager() {
            // The field is read when a challenge arrives, not now, so credentials set after this
            // call are used; until some are set the answer is null.
            return (challengedTransaction, challengeRealm) -> credentials;
        }
    }
}

/*
 * Stand-in for the SIP server the VoIP engine calls (a FreeSWITCH-style server behind SipConfig's
 * fixed endpoints, TLS on 5061), which can't be had. It runs on the same JAIN-SIP stack as the
 * client, on loopback, and answers as that server does:
 *   INVITE  -> 407 with a digest challenge while the request carries no valid Proxy-Authorization
 *              (403 for wrong credentials), then 100 Trying, 180 Ringing, and 200 with an SDP
 *              answer (or the final code set with refuse(number, code));
 *   ACK     -> the call is up;   BYE -> 200;   CANCEL -> 200, and 487 for the pending INVITE;
 *   INFO    -> 200, keypad digits read from application/dtmf-relay bodies;
 *   UPDATE, OPTIONS -> 200; anything else -> 405.
 * Keypad tones sent in the media path (RFC 4733 telephone-event packets, as the WebRTC engine
 * sends them) are read on the UDP port named in each call's SDP answer.
 * Tests start it with new SipServer("127.0.0.1", port, "tcp").start() and point the client at it
 * through SipConfig.KEY_SERVER_ENDPOINTS / KEY_SERVER_TRANSPORT. As a program:
 *   java -cp <classes>:<android-jain-sip-ri.jar> sipserver.SipServer [port] [transport] [user:password]
 */
package sipserver;

import android.gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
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
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.ProxyAuthorizationHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Answers the SIP client's calls in-process on a JAIN-SIP stack so tests can watch the signalling
 * without a real server. processRequest sends each method to a handler that keeps one Call record
 * per Call-ID. The timer thread moves that record from trying to ringing, then to answered or
 * refused. ACK, CANCEL, BYE and the RTP reader thread change the same record. Every step is
 * appended to one shared events list, which tests copy with events() or poll with awaitEvent.
 * start must run before any call, and stop closes every call's RTP socket before deleting the
 * stack.
 */
public class SipServer implements SipListener {

    /** One call through the server, keyed by Call-ID. */
    public static class Call {
        public final String callId;
        public final String from;
        public final String to;
        public final String offer;
        public final boolean incoming;
        /** trying, ringing, answered, confirmed, refused, cancelled, ended */
        public volatile String state = "trying";
        public volatile String answer;
        final String toTag = UUID.randomUUID().toString().substring(0, 8);
        final StringBuffer digits = new StringBuffer();
        final Set<Long> seenEvents = Collections.synchronizedSet(new HashSet<>());
        volatile ServerTransaction inviteTransaction;
        volatile Dialog dialog;
        volatile DatagramSocket rtp;

        Call(String callId, String from, String to, String offer, boolean incoming) {
            this.callId = callId;
            this.from = from;
            this.to = to;
            this.offer = offer;
            this.incoming = incoming;
        }

        /** Keypad digits received on this call, by INFO or telephone-event packets. */
        public String digits() {
            return digits.toString();
        }
    }

    private final String host;
    private final int port;
    private final String transport;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> refused = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile Call lastCall;
    private volatile boolean requireAuth = true;
    private volatile boolean autoAnswer = true;
    private volatile long ringDelayMs = 200;
    private volatile long answerDelayMs = 600;

    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    private DigestServerAuthenticationHelper auth;
    private ScheduledExecutorService timer;

    public SipServer(String host, int port, String transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    /** Accepts this account; with none added, any user name with any password is let in after the challenge. */
    public SipServer addUser(String username, String password) {
        users.put(username, password);
        return this;
    }

    /** Whether INVITEs are challenged (407) first; on by default. */
    public SipServer setRequireAuth(boolean requireAuth) {
        this.requireAuth = requireAuth;
        return this;
    }

    /** Calls to this number ring, then end with this final code (e.g. 486 Busy Here, 603 Decline). */
    public SipServer refuse(String number, int code) {
        refused.put(number, code);
        return this;
    }

    /** Whether calls are answered answerDelay after ringing; when off, answer(callId) does it. */
    public SipServer setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
        return this;
    }

    public SipServer setDelays(long ringDelayMs, long answerDelayMs) {
        this.ringDelayMs = ringDelayMs;
        this.answerDelayMs = answerDelayMs;
        return this;
    }

    public int getPort() {
        return port;
    }

    public synchronized SipServer start() throws Exception {
        if (stack != null) {
            return this;
        }
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("android.gov.nist");
        Properties properties = new Properties();
        properties.setProperty("android.javax.sip.STACK_NAME", "sipserver-" + port);
        properties.setProperty("android.gov.nist.javax.sip.STACK_LOGGER", QuietLogger.class.getName());
        properties.setProperty("android.gov.nist.javax.sip.SERVER_LOGGER", QuietLogger.class.getName());
        stack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        auth = new DigestServerAuthenticationHelper();
        ListeningPoint lp = stack.createListeningPoint(host, port, transport);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sipserver-timer");
            t.setDaemon(true);
            return t;
        });
        return this;
    }

    public synchronized void stop() {
        if (stack == null) {
            return;
        }
        timer.shutdownNow();
        for (Call call : calls.values()) {
            closeRtp(call);
        }
        try {
            provider.removeSipListener(this);
            stack.deleteSipProvider(provider);
            for (ListeningPoint lp : provider.getListeningPoints()) {
                stack.deleteListeningPoint(lp);
            }
        } catch (Exception ignored) {
        }
        stack.stop();
        stack = null;
    }

    /** What the server saw and did, in order: "INVITE 1001", "407", "100", "180", "200", "ACK", "DTMF 5", "BYE", ... */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    /** Waits until an event equal to or starting with prefix is logged. */
    public boolean awaitEvent(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    public Call call(String callId) {
        return calls.get(callId);
    }

    /** The most recent call, or null. */
    public Call lastCall() {
        return lastCall;
    }

    private void log(String event) {
        events.add(event);
    }

    // ---- incoming requests ----

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null && !Request.ACK.equals(method)) {
                st = provider.getNewServerTransaction(request);
            }
            switch (method) {
                case Request.INVITE:
                    onInvite(request, st);
                    break;
                case Request.ACK:
                    onAck(request);
                    break;
                // A BYE whose Call-ID matches no call still gets 200 in this stub, unlike a user
                // agent following the SIP standard, which answers 481 Call/Transaction Does Not
                // Exist to a BYE that matches no dialog.
                case Request.BYE:
                    log("BYE");
                    st.sendResponse(messageFactory.createResponse(Response.OK, request));
                    endCall(callId(request), "ended");
                    break;
                case Request.CANCEL:
                    onCancel(request, st);
                    break;
                case Request.INFO:
                    onInfo(request, st);
                    break;
                case Request.UPDATE:
                case Request.OPTIONS:
                    log(method);
                    st.sendResponse(messageFactory.createResponse(Response.OK, request));
                    break;
                default:
                    log(method);
                    st.sendResponse(messageFactory.createResponse(Response.METHOD_NOT_ALLOWED, request));
                    break;
            }
        } catch (Exception e) {
            log("ERROR " + e);
        }
    }

    private static String callId(android.javax.sip.message.Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String user(Address address) {
        return address.getURI().isSipURI() ? ((SipURI) address.getURI()).getUser() : address.getURI().toString();
    }

    private Response response(int code, Request request, Call call) throws Exception {
        Response response = messageFactory.createResponse(code, request);
        if (call != null && code > 100) {
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.toTag);
        }
        return response;
    }

    private void onInvite(Request request, ServerTransaction st) throws Exception {
        String from = user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        String to = user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
        String callId = callId(request);
        log("INVITE " + to);

        if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
            // a re-INVITE keeps the session as it is
            Call call = calls.get(callId);
            Response ok = response(Response.OK, request, call);
            if (call != null && call.answer != null) {
                ok.setContent(call.answer, headerFactory.createContentTypeHeader("application", "sdp"));
            }
            ok.addHeader(contact());
            st.sendResponse(ok);
            return;
        }

        if (requireAuth) {
            ProxyAuthorizationHeader credentials = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
            if (credentials == null) {
                Response challenge = messageFactory.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
                ((ToHeader) challenge.getHeader(ToHeader.NAME)).setTag(UUID.randomUUID().toString().substring(0, 8));
                auth.generateChallenge(headerFactory, challenge, host);
                log("407");
                st.sendResponse(challenge);
                return;
            }
            String password = users.isEmpty() ? null : users.get(credentials.getUsername());
            if (!users.isEmpty() && (password == null || !auth.doAuthenticatePlainTextPassword(request, password))) {
                Response forbidden = messageFactory.createResponse(Response.FORBIDDEN, request);
                ((ToHeader) forbidden.getHeader(ToHeader.NAME)).setTag(UUID.randomUUID().toString().substring(0, 8));
                log("403");
                st.sendResponse(forbidden);
                return;
            }
            log("AUTH " + credentials.getUsername());
        }

        byte[] body = request.getRawContent();
        Call call = new Call(callId, from, to, body == null ? "" : new String(body), false);
        call.inviteTransaction = st;
        calls.put(callId, call);
        lastCall = call;
        log("100");
        st.sendResponse(messageFactory.createResponse(Response.TRYING, request));

        timer.schedule(() -> {
            if (!"trying".equals(call.state)) {
                return;
            }
            try {
                call.state = "ringing";
                log("180");
                st.sendResponse(response(Response.RINGING, request, call));
            } catch (Exception e) {
                log("ERROR " + e);
                return;
            }
            Integer refuseCode = refused.get(to);
            if (refuseCode != null) {
                timer.schedule(() -> finalResponse(call, refuseCode), answerDelayMs, TimeUnit.MILLISECONDS);
            } else if (autoAnswer) {
                timer.schedule(() -> answer(callId), answerDelayMs, TimeUnit.MILLISECONDS);
            }
        }, ringDelayMs, TimeUnit.MILLISECONDS);
    }

    private void finalResponse(Call call, int code) {
        if (!"ringing".equals(call.state)) {
            return;
        }
        try {
            call.state = "refused";
            log(String.valueOf(code));
            call.inviteTransaction.sendResponse(response(code, call.inviteTransaction.getRequest(), call));
        } catch (Exception e) {
            log("ERROR " + e);
        }
    }

    private ContactHeader contact() throws Exception {
        SipURI uri = addressFactory.createSipURI("sipserver", host);
        uri.setPort(port);
        uri.setTransportParam(transport);
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    /** Answers a ringing call with 200 and an SDP answer. */
    public void answer(String callId) {
        Call call = calls.get(callId);
        if (call == null || !"ringing".equals(call.state)) {
            return;
        }
        try {
            DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(host, 0));
            call.rtp = rtp;
            startRtpReader(call);
            call.answer = answerFor(call.offer, rtp.getLocalPort());
            Response ok = response(Response.OK, call.inviteTransaction.getRequest(), call);
            ok.addHeader(contact());
            ok.setContent(call.answer, headerFactory.createContentTypeHeader("application", "sdp"));
            call.state = "answered";
            log("200");
            call.inviteTransaction.sendResponse(ok);
            call.dialog = call.inviteTransaction.getDialog();
        } catch (Exception e) {
            log("ERROR " + e);
        }
    }

    private void onAck(Request request) {
        Call call = calls.get(callId(request));
        if (call != null && "answered".equals(call.state)) {
            call.state = "confirmed";
        }
        log("ACK");
    }

    /**
     * A CANCEL that matches no pending INVITE still gets 200 here, where a SIP server following
     * the standard answers 481 when it finds no matching transaction.
     */
    private void onCancel(Request request, ServerTransaction st) throws Exception {
        log("CANCEL");
        st.sendResponse(messageFactory.createResponse(Response.OK, request));
        Call call = calls.get(callId(request));
        if (call != null && ("trying".equals(call.state) || "ringing".equals(call.state))) {
            call.state = "cancelled";
            log("487");
            call.inviteTransaction.sendResponse(response(Response.REQUEST_TERMINATED, call.inviteTransaction.getRequest(), call));
        }
    }

    /**
     * INFO is answered 200 even when its Call-ID matches no call, unlike a standard SIP endpoint,
     * which gives 481 to an INFO outside any dialog.
     */
    private void onInfo(Request request, ServerTransaction st) throws Exception {
        log("INFO");
        Call call = calls.get(callId(request));
        ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        byte[] body = request.getRawContent();
        if (call != null && type != null && body != null && "dtmf-relay".equalsIgnoreCase(type.getContentSubType())) {
            for (String line : new String(body).split("\r?\n")) {
                if (line.trim().toLowerCase().startsWith("signal=")) {
                    String digit = line.trim().substring("signal=".length()).trim();
                    call.digits.append(digit);
                    log("DTMF " + digit);
                }
            }
        }
        st.sendResponse(messageFactory.createResponse(Response.OK, request));
    }

    /** Hangs up an established call from the server's side. */
    public void hangUp(String callId) throws Exception {
        Call call = calls.get(callId);
        if (call == null || call.dialog == null) {
            return;
        }
        Request bye = call.dialog.createRequest(Request.BYE);
        ClientTransaction ct = provider.getNewClientTransaction(bye);
        call.dialog.sendRequest(ct);
        log("SEND BYE");
        endCall(callId, "ended");
    }

    /** Sends an in-dialog UPDATE with the call's SDP answer (a session refresh); its answer is logged as "RESP <code> UPDATE". */
    public void update(String callId) throws Exception {
        Call call = calls.get(callId);
        if (call == null || call.dialog == null) {
            return;
        }
        Request update = call.dialog.createRequest(Request.UPDATE);
        if (call.answer != null) {
            update.setContent(call.answer, headerFactory.createContentTypeHeader("application", "sdp"));
        }
        call.dialog.sendRequest(provider.getNewClientTransaction(update));
        log("SEND UPDATE");
    }

    /**
     * Calls an agent listening at agentHost:agentPort (an incoming call on its side), with an SDP
     * offer; its answers are logged as "RESP <code>", and a 200 is acknowledged.
     */
    public String callAgent(String from, String toUser, String agentHost, int agentPort) throws Exception {
        SipURI target = addressFactory.createSipURI(toUser, agentHost);
        target.setPort(agentPort);
        target.setTransportParam(transport);
        Address fromAddress = addressFactory.createAddress(addressFactory.createSipURI(from, host));
        CallIdHeader callIdHeader = provider.getNewCallId();
        List<ViaHeader> vias = new ArrayList<>();
        vias.add(headerFactory.createViaHeader(host, port, transport, null));
        Request invite = messageFactory.createRequest(target, Request.INVITE, callIdHeader,
                headerFactory.createCSeqHeader(1L, Request.INVITE),
                headerFactory.createFromHeader(fromAddress, UUID.randomUUID().toString().substring(0, 8)),
                headerFactory.createToHeader(addressFactory.createAddress(target), null),
                vias, headerFactory.createMaxForwardsHeader(70));
        invite.addHeader(contact());
        DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(host, 0));
        String offer = "v=0\r\no=sipserver 1 1 IN IP4 " + host + "\r\ns=sipserver\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 8 0 101\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
        invite.setContent(offer, headerFactory.createContentTypeHeader("application", "sdp"));
        Call call = new Call(callIdHeader.getCallId(), from, toUser, offer, true);
        call.rtp = rtp;
        startRtpReader(call);
        calls.put(call.callId, call);
        lastCall = call;
        ClientTransaction ct = provider.getNewClientTransaction(invite);
        ct.sendRequest();
        log("SEND INVITE " + toUser);
        return call.callId;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction ct = event.getClientTransaction();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        log("RESP " + response.getStatusCode() + " " + method);
        if (ct == null || !Request.INVITE.equals(method)) {
            return;
        }
        Call call = calls.get(callId(response));
        try {
            if (response.getStatusCode() / 100 == 2) {
                Dialog dialog = ct.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                if (call != null) {
                    call.dialog = dialog;
                    call.answer = response.getRawContent() == null ? null : new String(response.getRawContent());
                    call.state = "confirmed";
                }
                log("SEND ACK");
            } else if (response.getStatusCode() >= 300 && call != null) {
                endCall(call.callId, "refused");
            }
        } catch (Exception e) {
            log("ERROR " + e);
        }
    }

    private void endCall(String callId, String state) {
        Call call = calls.get(callId);
        if (call != null) {
            call.state = state;
            closeRtp(call);
        }
    }

    // ---- media path: keypad tones only ----

    private void startRtpReader(Call call) {
        DatagramSocket socket = call.rtp;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    readTelephoneEvent(call, buffer, packet.getLength());
                } catch (Exception e) {
                    return;
                }
            }
        }, "sipserver-rtp-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    /** RFC 4733: a 12-byte RTP header, then event, E bit, volume, duration; one digit per event end. */
    private void readTelephoneEvent(Call call, byte[] p, int length) {
        // Any RTP packet of at least 16 bytes with version 2 and the end bit set counts as a
        // keypad event. The payload type in byte 1 is never compared with the telephone-event type
        // put in the SDP answer, as a standard receiver would compare it.
        if (length < 16 || (p[0] & 0xc0) != 0x80 || (p[13] & 0x80) == 0) {
            return;
        }
        long timestamp = ((p[4] & 0xffL) << 24) | ((p[5] & 0xffL) << 16) | ((p[6] & 0xffL) << 8) | (p[7] & 0xffL);
        if (!call.seenEvents.add(timestamp)) {
            return;
        }
        int event = p[12] & 0xff;
        String digit = event <= 9 ? String.valueOf(event) : event == 10 ? "*" : event == 11 ? "#"
                : event <= 15 ? String.valueOf((char) ('A' + event - 12)) : null;
        if (digit != null) {
            call.digits.append(digit);
            log("DTMF " + digit);
        }
    }

    private static void closeRtp(Call call) {
        if (call.rtp != null) {
            call.rtp.close();
        }
    }

    /** Answers with the first offered codec this server speaks, plus telephone-event when offered. */
    static String answerFor(String offer, int rtpPort) {
        String codecPt = null;
        String codecMap = null;
        String dtmfPt = null;
        List<String> payloads = new ArrayList<>();
        Map<String, String> maps = new java.util.HashMap<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=audio ") && payloads.isEmpty()) {
                String[] f = line.split(" ");
                for (int i = 3; i < f.length; i++) {
                    payloads.add(f[i]);
                }
            } else if (line.startsWith("a=rtpmap:")) {
                String[] f = line.substring("a=rtpmap:".length()).split(" ", 2);
                if (f.length == 2) {
                    maps.put(f[0], f[1].trim());
                }
            }
        }
        for (String pt : payloads) {
            String map = maps.get(pt);
            if (map == null && ("0".equals(pt) || "8".equals(pt))) {
                map = "0".equals(pt) ? "PCMU/8000" : "PCMA/8000";
            }
            if (map == null) {
                continue;
            }
            String name = map.split("/")[0].toLowerCase();
            if (name.equals("telephone-event")) {
                dtmfPt = pt;
            } else if (codecPt == null && (name.equals("opus") || name.equals("pcma") || name.equals("pcmu")
                    || name.equals("g722") || name.equals("isac"))) {
                codecPt = pt;
                codecMap = map;
            }
        }
        // When no offered payload maps to one of these codecs, the answer still names PCMA on type
        // 8. A standard answerer with no codec in common would instead reject the stream or the
        // call.
        if (codecPt == null) {
            codecPt = "8";
            codecMap = "PCMA/8000";
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=sipserver ").append(System.currentTimeMillis()).append(" 1 IN IP4 127.0.0.1\r\n")
                .append("s=sipserver\r\n")
                .append("c=IN IP4 127.0.0.1\r\n")
                .append("t=0 0\r\n")
                .append("m=audio ").append(rtpPort).append(" RTP/AVP ").append(codecPt)
                .append(dtmfPt != null ? " " + dtmfPt : "").append("\r\n")
                .append("a=rtpmap:").append(codecPt).append(' ').append(codecMap).append("\r\n");
        if (dtmfPt != null) {
            sdp.append("a=rtpmap:").append(dtmfPt).append(" telephone-event/8000\r\n")
                    .append("a=fmtp:").append(dtmfPt).append(" 0-16\r\n");
        }
        sdp.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(rtpPort).append(" typ host\r\n")
                .append("a=sendrecv\r\n");
        return sdp.toString();
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        log("TIMEOUT");
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        log("IOEXCEPTION " + exceptionEvent.getHost() + ":" + exceptionEvent.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    /** The stack's default logger needs log4j; this one drops everything. */
    public static class QuietLogger implements android.gov.nist.core.StackLogger, android.gov.nist.core.ServerLogger {
        public QuietLogger() {
        }

        public void logStackTrace() {
        }

        public void logStackTrace(int traceLevel) {
        }

        public int getLineCount() {
            return 0;
        }

        public void logException(Throwable ex) {
        }

        public void logDebug(String message) {
        }

        public void logDebug(String message, Exception ex) {
        }

        public void logTrace(String message) {
        }

        public void logFatalError(String message) {
        }

        public void logError(String message) {
        }

        public boolean isLoggingEnabled() {
            return false;
        }

        public boolean isLoggingEnabled(int logLevel) {
            return false;
        }

        public void logError(String message, Exception ex) {
        }

        public void logWarning(String message) {
        }

        public void logInfo(String message) {
        }

        public void disableLogging() {
        }

        public void enableLogging() {
        }

        public void setBuildTimeStamp(String buildTimeStamp) {
        }

        public void setStackProperties(Properties stackProperties) {
        }

        public String getLoggerName() {
            return "sipserver";
        }

        public void closeLogFile() {
        }

        public void logMessage(android.gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                               boolean sender, long time) {
        }

        public void logMessage(android.gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                               String status, boolean sender, long time) {
        }

        public void logMessage(android.gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                               String status, boolean sender) {
        }

        public void logException(Exception ex) {
        }

        public void setSipStack(SipStack sipStack) {
        }
    }

    /** Runs the server on loopback until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15061;
        String transport = args.length > 1 ? args[1] : "tcp";
        SipServer server = new SipServer("127.0.0.1", port, transport);
        if (args.length > 2 && args[2].contains(":")) {
            server.addUser(args[2].substring(0, args[2].indexOf(':')), args[2].substring(args[2].indexOf(':') + 1));
        }
        server.start();
        System.out.println("SIP stand-in listening on 127.0.0.1:" + port + "/" + transport
                + "; point the app at it with the setting " + "dravavex.voip.sip_endpoints=127.0.0.1:" + port
                + " and dravavex.voip.sip_transport=" + transport);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}

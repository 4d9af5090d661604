/*
 * Supplies the SIP account and server settings. Two server endpoints come from a setting or a
 * system property, or a fixed pair when neither is set. The endpoint last saved by
 * rememberPreferedEndpoint becomes preferred and the other becomes secondary. Every server getter,
 * and the credentials' domain, read the current endpoint, which is the secondary one only while
 * setUsingSecondaryEndpoint(true) is in effect.
 */
package dravavex.voip.core;

import android.content.Context;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;

import dravavex.voip.Logger;
import dravavex.voip.util.SettingUtils;

public class SipConfig {


    private static final String DEFAULT_USERNAME = "000000";
    private static final String DEFAULT_PASSWORD = "123456";
    private static final String DEFAULT_TRANSPORT = "tls"; //for SIP, use "udp" or "tcp"; for SIP TLS, use "tls"

    private static final String KEY_PREFERED_ENDPOINT = "prefered_endpoint";
    /**
     * Setting that points the client at other SIP servers (such as the loopback stand-in) instead
     * of the fixed ones: "host:port" or "host:port,host:port" (first, second). When unset, the
     * system property of the same name is read.
     */
    public static final String KEY_SERVER_ENDPOINTS = "dravavex.voip.sip_endpoints";
    /** Setting for the transport to those servers: "udp", "tcp" or "tls". */
    public static final String KEY_SERVER_TRANSPORT = "dravavex.voip.sip_transport";
    /**
     * Fixed for the object's lifetime; the preferred and secondary endpoints always point at these
     * two.
     */
    private final Endpoint FIRST_ENDPOINT;
    private final Endpoint SECOND_ENDPOINT;

    static class Endpoint {
        /**
         * ip address
         */
        private String ip;

        /**
         * ip or hostname + ":" + port, for example: 192.168.0.1:5060
         */
        private String endpoint;

        /**
         * port
         */
        private int port;

        public Endpoint(String ip, int port) {
            this.ip = ip;
            this.port = port;
            this.endpoint = ip + ":" + port;
        }

        /** "host:port"; without a port, 5061. */
        static Endpoint parse(String hostPort) {
            int colon = hostPort.lastIndexOf(':');
            return colon < 0 ? new Endpoint(hostPort, 5061)
                    : new Endpoint(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
        }
    }

    private Context mContext;
    private String mSipUserName;
    private String mSipPassword;
    private String mTransport;
    private Endpoint mPreferedEndpoint; //当前首选的服务器
    private Endpoint mSecondaryEndpoint; //另一个服务器
    /**
     * When true, the secondary endpoint is current; rememberPreferedEndpoint resets it.
     */
    private boolean mIsUsingSecondaryEndpoint;
    private boolean mShouldCheckServerTrusted;

    private SipConfig(Context context) {
        mIsUsingSecondaryEndpoint = false;
        mShouldCheckServerTrusted = false;
        mContext = context;
        mSipUserName = DEFAULT_USERNAME;
        mSipPassword = DEFAULT_PASSWORD;
        mTransport = DEFAULT_TRANSPORT;
        // The system property is passed as the fallback value for the setting lookup.
        String servers = SettingUtils.get(context, KEY_SERVER_ENDPOINTS, System.getProperty(KEY_SERVER_ENDPOINTS));
        if (servers != null && !servers.trim().isEmpty()) {
            // Whitespace around commas is dropped, so " a:5060 , b " gives a:5060 and b:5061. A
            // single host fills both endpoints. The transport is read only in this branch, and it
            // defaults to tls.
            String[] hosts = servers.trim().split("\\s*,\\s*");
            FIRST_ENDPOINT = Endpoint.parse(hosts[0]);
            SECOND_ENDPOINT = Endpoint.parse(hosts[hosts.length > 1 ? 1 : 0]);
            mTransport = SettingUtils.get(context, KEY_SERVER_TRANSPORT, System.getProperty(KEY_SERVER_TRANSPORT, DEFAULT_TRANSPORT));
        } else {
            FIRST_ENDPOINT = new Endpoint("sip.example", 5061);
            SECOND_ENDPOINT = new Endpoint("203.0.113.10", 5061);
        }
        // FIRST_ENDPOINT must already be assigned here, because the lookup's default is its
        // string. On first run the first server is preferred, and any saved value other than the
        // first server's string, including a stale one, makes the second server preferred.
        String lastEnpoint = getPreferedEndpoint();
        if (lastEnpoint.equals(FIRST_ENDPOINT.endpoint)) { //最后取的是第一个服务器
            mPreferedEndpoint = FIRST_ENDPOINT;
            mSecondaryEndpoint = SECOND_ENDPOINT;
        } else {
            mPreferedEndpoint = SECOND_ENDPOINT;
            mSecondaryEndpoint = FIRST_ENDPOINT;
        }
        Logger.d("preferedEndpoint=" + mPreferedEndpoint.endpoint + "\nsecondaryEndpoint=" + mSecondaryEndpoint.endpoint);
    }

    /**
     * 获得当前应使用的SIP服务器
     */
    private Endpoint getCurrentEndpoint() {
        return mIsUsingSecondaryEndpoint ? mSecondaryEndpoint : mPreferedEndpoint;
    }

    public static SipConfig getDefault(Context context) {
        SipConfig self = new SipConfig(context);
        return self;
    }

    /**
     * 读取持久数据中上次记录的最后使用的SIP服务器
     */
    private String getPreferedEndpoint() {
        return SettingUtils.get(mContext, KEY_PREFERED_ENDPOINT, FIRST_ENDPOINT.endpoint);
    }

    public String getRemoteEndpoint() {
        Logger.d("getRemoteEndpoint return: " + getCurrentEndpoint().endpoint);
        return getCurrentEndpoint().endpoint;
    }

    public String getRemoteIp() {
        Logger.d("getRemoteIp return: " + getCurrentEndpoint().ip);
        return getCurrentEndpoint().ip;
    }

    public int getRemotePort() {
        return getCurrentEndpoint().port;
    }

    public String getSipPassword() {
        return mSipPassword;
    }

    public String getSipUserName() {
        return mSipUserName;
    }

    public String getTransport() {
        return mTransport;
    }

    public UserCredentials getSipUserCred() {
        return mSipUser;
    }

    public boolean isUsingSecondaryEndpoint() {
        return mIsUsingSecondaryEndpoint;
    }

    public void rememberPreferedEndpoint() {
        // Saves whichever endpoint is current, reorders the pair around it, then clears the
        // secondary flag so the current server stays the same. For example, if the second server
        // was in use as the secondary, it becomes the preferred one and remains current.
        String remotePrefered = mIsUsingSecondaryEndpoint ? mSecondaryEndpoint.endpoint : mPreferedEndpoint.endpoint;
        SettingUtils.set(mContext, KEY_PREFERED_ENDPOINT, remotePrefered);
        if (remotePrefered.equals(FIRST_ENDPOINT.endpoint)) { //第一个作主服务器，二作备用
            mPreferedEndpoint = FIRST_ENDPOINT;
            mSecondaryEndpoint = SECOND_ENDPOINT;
        } else {
            mPreferedEndpoint = SECOND_ENDPOINT;
            mSecondaryEndpoint = FIRST_ENDPOINT;
        }
        Logger.d("preferedEndpoint=" + mPreferedEndpoint.endpoint + "\nsecondaryEndpoint=" + mSecondaryEndpoint.endpoint);
        mIsUsingSecondaryEndpoint = false;
    }

    public void setShouldCheckServerTrusted(boolean should) {
        mShouldCheckServerTrusted = should;
    }

    public void setSipPassword(String password) {
        mSipPassword = password;
    }

    public void setSipUserName(String name) {
        mSipUserName = name;
    }

    public void setTransport(String transport) {
        mTransport = transport;
    }

    public void setUsingSecondaryEndpoint(boolean yesno) {
        mIsUsingSecondaryEndpoint = yesno;
    }

    public boolean shouldCheckServerTrusted() {
        return mShouldCheckServerTrusted;
    }

    /**
     * Reads the live fields, so setSipUserName, setSipPassword and endpoint switches change what
     * holders of this object see without replacing it; the domain is the current endpoint's host.
     */
    private UserCredentials mSipUser = new UserCredentials() {
        @Override
        public String getPassword() {
            return mSipPassword;
        }

        @Override
        public String getSipDomain() {
            return getCurrentEndpoint().ip;
        }

        @Override
        public String getUserName() {
            return mSipUserName;
        }
    };

}

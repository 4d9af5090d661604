/*
 * Holds only static constants; the private constructor prevents instances.
 */
package dravavex.voip;

public final class ConfigConstants {

    /** SDK version, sent with the user registration and in the SIP User-Agent header. */
    public static final String VERSION = "1.0.0";

    private ConfigConstants() {
    }
}

/*
 * Adapts the JAIN-SIP (android.gov.nist) StackLogger and ServerLogger interfaces to the SDK's
 * Logger. Exceptions go to Logger.w, and fatal, error and warning text goes to Logger.i with a
 * prefix naming its kind. Every other hook is an empty body, including enabling, disabling,
 * properties, build stamp and per-message logging. So the class holds no state, and the stack may
 * call its methods in any order.
 */
package dravavex.voip.sip;

import android.gov.nist.core.ServerLogger;
import android.gov.nist.core.StackLogger;
import android.gov.nist.javax.sip.message.SIPMessage;
import android.javax.sip.SipStack;

import java.util.Properties;

import dravavex.voip.Logger;

/**
 * The SIP stack's logger. The stack's default one needs log4j, which the app doesn't carry; this
 * one passes errors and warnings to the SDK log and drops message traces.
 */
public class SipStackLogger implements StackLogger, ServerLogger {

    public SipStackLogger() {
    }

    @Override
    public void logStackTrace() {
    }

    @Override
    public void logStackTrace(int traceLevel) {
    }

    @Override
    public int getLineCount() {
        // Nothing is written to a file here, so the count stays zero.
        return 0;
    }

    @Override
    public void logException(Throwable ex) {
        // Only the throwable is passed on; the stack adds no message text on this path.
        Logger.w(ex);
    }

    @Override
    public void logDebug(String message) {
    }

    @Override
    public void logDebug(String message, Exception ex) {
    }

    @Override
    public void logTrace(String message) {
    }

    @Override
    public void logFatalError(String message) {
        // Fatal text gets its own prefix so it can be told apart from plain errors in the SDK log.
        Logger.i("sip stack fatal: " + message);
    }

    @Override
    public void logError(String message) {
        Logger.i("sip stack error: " + message);
    }

    @Override
    public boolean isLoggingEnabled() {
        // With no level given, the stack is told logging is off, while the per-level check below
        // can still answer true.
        return false;
    }

    @Override
    public boolean isLoggingEnabled(int logLevel) {
        // Reports enabled only for levels numbered no higher than TRACE_WARN, the ones whose
        // methods here forward text; the info, debug and trace methods drop their text anyway.
        return logLevel <= TRACE_WARN;
    }

    @Override
    public void logError(String message, Exception ex) {
        Logger.i("sip stack error: " + message);
        // The message goes first and the exception follows, so the two read together in the log.
        Logger.w(ex);
    }

    @Override
    public void logWarning(String message) {
        Logger.i("sip stack warning: " + message);
    }

    @Override
    public void logInfo(String message) {
    }

    @Override
    public void disableLogging() {
    }

    @Override
    public void enableLogging() {
    }

    @Override
    public void setBuildTimeStamp(String buildTimeStamp) {
    }

    @Override
    public void setStackProperties(Properties stackProperties) {
    }

    @Override
    public String getLoggerName() {
        // A fixed name, not tied to any stack property, because setStackProperties ignores what it
        // is given.
        return "dravavex.voip.sip";
    }

    @Override
    public void closeLogFile() {
    }

    @Override
    public void logMessage(SIPMessage message, String from, String to, boolean sender, long time) {
    }

    @Override
    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender, long time) {
    }

    @Override
    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender) {
    }

    @Override
    public void logException(Exception ex) {
        Logger.w(ex);
    }

    @Override
    public void setSipStack(SipStack sipStack) {
    }
}

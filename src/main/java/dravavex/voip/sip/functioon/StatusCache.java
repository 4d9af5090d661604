/*
 * Maps Call-ID to CallStatus in one static ConcurrentHashMap, so get, put and remove may run from
 * several threads without outside locking; a null Call-ID throws.
 */
package dravavex.voip.sip.functioon;

import java.util.concurrent.ConcurrentHashMap;

public class StatusCache {

	static ConcurrentHashMap<String, CallStatus> resourceCache = new ConcurrentHashMap<String, CallStatus>();

	public static CallStatus get(String callId) {
		return resourceCache.get(callId);
	}

	public static void put(String callId, CallStatus status) {
		resourceCache.put(callId, status);
	}

	public static CallStatus remove(String callId) {
		return resourceCache.remove(callId);
	}
}

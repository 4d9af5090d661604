/*
 * Receives online status changes, UserAgentException failures from tasks, and stream errors of a
 * fixed kind.
 */
package dravavex.voip.basic;

public interface UserAgentListener {

	enum UserAgentError {

		NOT_AUTHORIZED,CONFLICT,CONNECTION_ERROR,UNKNOWN;

	}

	void onlineStatusChanged(boolean onlineStatus);
	
	void userAgentError(UserAgentException error);

	void streamError(UserAgentError error);

}

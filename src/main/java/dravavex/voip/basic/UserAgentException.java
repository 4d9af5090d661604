/*
 * Unchecked exception that wraps a cause; UserAgent's task wrapper catches it, logs it and hands
 * it to the UserAgentListener. InviteException also carries the call id cid it concerns.
 */
package dravavex.voip.basic;

public class UserAgentException extends RuntimeException {

	private static final long serialVersionUID = -1891354239812559138L;

	public UserAgentException(Exception e) {
		super(e);
	}

	public UserAgentException(String m, Exception e) {
		super(m, e);
	}

	public static class InviteException extends UserAgentException {

		private String cid;

		public InviteException(Exception e, String cid) {
			super(e);
			this.cid = cid;
		}

		/**
		 * @return the callId
		 */
		public String getCid() {
			return cid;
		}

		public InviteException(String m, String cid, Exception e) {
			super(m, e);
			this.cid = cid;
		}

	}

}

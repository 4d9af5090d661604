/*
 * String-to-string settings map used by UserAgentFactory and UserAgent.bind; it only adds
 * constructors to HashMap.
 */
package dravavex.voip.basic;

import java.util.HashMap;
import java.util.Map;

public class UserAgentConfig extends HashMap<String,String>{
	
	private static final long serialVersionUID = 474587999031778059L;

	public UserAgentConfig() {
		super();
	}

	public UserAgentConfig(Map<String, String> m) {
		super(m);
	}
	
	
}

/*
 * Builds a UserAgent from a prefix and a UserAgentConfig.
 */
package dravavex.voip.basic;

public interface UserAgentFactory {

	UserAgent createUserAgent(String prefix, UserAgentConfig config);
	
}

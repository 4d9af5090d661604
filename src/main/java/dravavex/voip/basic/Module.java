/*
 * Contract that a UserAgent calls on each module it has loaded.
 */
package dravavex.voip.basic;

public interface Module {

	String getName();

	void onError();

	void destroy();

	void initialize(UserAgent userAgent);

}

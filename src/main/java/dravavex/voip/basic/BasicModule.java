/*
 * Base Module that keeps the name given at construction and the UserAgent passed to initialize.
 * destroy and onError do nothing, and setListener only stores a listener for subclasses to use.
 */
package dravavex.voip.basic;

public class BasicModule implements Module {

	protected ModuleEventListener eventListener;
	
	protected UserAgent userAgent;

	private final String name;

	public BasicModule(String name) {
		this.name = name;
	}

	@Override
	public void destroy() {

	}

	@Override
	public String getName() {
		return name;
	}

	public UserAgent getUserAgent() {
		return userAgent;
	}

	@Override
	public void initialize(UserAgent userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void onError() {

	}
	
	/**
	 * @param eventListener the eventListener to set
	 */
	public void setListener(ModuleEventListener eventListener) {
		this.eventListener = eventListener;
	}

}

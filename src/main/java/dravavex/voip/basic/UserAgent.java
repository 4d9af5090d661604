/*
 * Runs all work for one agent, identified by sid, on a single named executor thread, and holds
 * that agent's modules. asyncTask, syncTask and syncCall run work inline when called on that
 * thread and queue it otherwise, so a task can call them without deadlocking itself; postTask
 * always queues. Modules are loaded by class name, keyed by their class, and get initialize,
 * onError and destroy in load order. destory queues module teardown and then shuts the executor
 * down.
 */
package dravavex.voip.basic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import dravavex.voip.Logger;

public abstract class UserAgent {

	protected final String sid;

	protected UserAgentListener uaListener;

	protected ExecutorService executor;

	private Map<Class<?>, Module> modules = new LinkedHashMap<>();

	/**
	 * Set on the executor thread inside destory; volatile so other threads read the current value.
	 */
	protected volatile boolean isDestroied = false;

	/**
	 * Stays 0, which matches no thread, until the startup task in the constructor runs.
	 */
	protected long executorThreadId;

	protected String ip;

	public UserAgent(String sid) {
		this.sid = sid;
		// One thread keeps tasks in submission order; its name carries the sid, and uncaught
		// exceptions are only logged.
		executor = Executors.newSingleThreadExecutor(
				r -> {
					Thread t = new Thread(r, "UserAgent [ " + sid + " ] Thread");
					t.setUncaughtExceptionHandler((t1, e) -> Logger.w(e));
					return t;
				});

		// Record the executor thread id so callers can detect re-entrant calls
		CountDownLatch countDownLatch = new CountDownLatch(1);
		executor.execute(() -> {
			executorThreadId = Thread.currentThread().getId();
			countDownLatch.countDown();
		});

		try {
			// Waits at most one second; on timeout or interrupt the constructor returns anyway,
			// and isExecutorThread is false everywhere until the id is recorded.
			countDownLatch.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * On the executor thread the task runs at once, before the caller continues; from any other
	 * thread it is queued and this returns immediately.
	 */
	public void asyncTask(Runnable runnable) {
		Runnable r = taskWrapper(runnable);
		if (isExecutorThread()) {
			r.run();
		} else {
			executor.execute(r);
		}
	}

	/**
	 * This base version binds nothing and reports false.
	 */
	public boolean bind(String bindSid, UserAgentConfig config) {
		return false;
	}

	/**
	 * A wait on the executor thread for a result queued behind the current task would never end,
	 * so this throws instead.
	 */
	protected void checkCurrentThread() {
		if (executorThreadId == Thread.currentThread().getId()) {
			throw new RuntimeException("Invalid thread, could not wait response in Callback thread");
		}
	}

	public void destory() {
		// Queued like other work, so tasks posted earlier still run first; once the executor is
		// shut down it rejects further execute calls.
		asyncTask(() -> {
			destroyModules();
			isDestroied = true;

			if (executor != null) {
				executor.shutdown();
			}
		});
	}

	protected void destroyModules() {
		// A module whose destroy throws is logged and the remaining modules are still destroyed.
		for (Module module : modules.values()) {
			try {
				module.destroy();
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}

	/**
	 * Looks up by the exact class that loadModule stored; the cast to M is unchecked, so a
	 * mismatched target type fails where the caller assigns the result.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <M extends Module> M getFunction(Class<?> moduleClass) {
		return (M) modules.get(moduleClass);
	}

	public String getSid() {
		return this.sid;
	}

	protected void initModules() {
		for (Module module : modules.values()) {
			try {
				module.initialize(this);
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}

	protected boolean isExecutorThread() {
		return this.executorThreadId == Thread.currentThread().getId();
	}

	@SuppressWarnings("unchecked")
	protected void loadModule(String function) {
		Module module;
		try {
			// The class needs a public no-argument constructor; any failure, such as a missing
			// class or one that is not a Module, is logged and nothing is added. Loading the same
			// class again replaces the earlier instance but keeps its original place in the order.
			Class<?> clazz = getClass().getClassLoader().loadClass(function);
			module = (Module) clazz.newInstance();
			modules.put(clazz, module);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Every module hears about the error, even if an earlier one throws.
	 */
	protected void passUAError() {

		for (Module module : modules.values()) {
			try {
				module.onError();
			} catch (Exception e) {
				Logger.w(e);
			}
		}

	}

	/**
	 * Always queues, even from the executor thread, so the task runs after the current one
	 * finishes.
	 */
	public void postTask(Runnable runnable) {
		executor.execute(taskWrapper(runnable));
	}

	public void setListener(UserAgentListener uaListener) {
		this.uaListener = uaListener;
	}

	/**
	 * Exceptions from the callable are logged and turn into a null result; get can still throw,
	 * for example on interrupt or cancellation.
	 */
	public <T> T syncCall(Callable<T> callable) throws Exception {
		Callable<T> c = () -> {
			try {
				return callable.call();
			} catch (Exception e) {
				Logger.w(e);
			}
			return null;
		};

		if (isExecutorThread()) {
			return c.call();
		} else {
			Future<T> future = executor.submit(c);
			return future.get();
		}
	}

	/**
	 * Blocks until the task has run; the finally releases the latch even if the task throws. An
	 * interrupt ends the wait early without rethrowing.
	 */
	public void syncTask(Runnable runnable) {
		Runnable r = taskWrapper(runnable);
		if (isExecutorThread()) {
			r.run();
		} else {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			executor.execute(() -> {
				try {
					r.run();
				} finally {
					countDownLatch.countDown();
				}
			});
			try {
				countDownLatch.await();
			} catch (InterruptedException e) {

			}
		}
	}

	public void unBind() {

	}

	/**
	 * Wraps a task so that a UserAgentException is logged and reported to the listener.
	 */
	private Runnable taskWrapper(Runnable runnable) {
		// Only UserAgentException is caught here; other runtime exceptions reach the caller when
		// run inline, or the thread's logging handler when run on the executor.
		return () -> {
			try {
				runnable.run();
			} catch (UserAgentException e) {
				Logger.w(e);
				if (uaListener != null) {
					uaListener.userAgentError(e);
				}
			}
		};
	}

}

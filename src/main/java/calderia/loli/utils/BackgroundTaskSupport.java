package calderia.loli.utils;

public final class BackgroundTaskSupport {
	private BackgroundTaskSupport() {}

	/**
	 * Starts the task on a named daemon thread and returns that thread.
	 */
	public static Thread startDaemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}

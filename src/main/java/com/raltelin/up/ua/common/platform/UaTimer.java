/*
 * Schedules tagged Runnables at given times, returning tasks that can be cancelled before running.
 */
package com.raltelin.up.ua.common.platform;

public interface UaTimer {
	public static interface Task {
		public long getNextRunTime();
		public boolean cancelIfNotAlreadyRun();
	}
	public Task scheduleTask(Runnable runnable, String tag, long runtime);
	public void startShutdown();
}

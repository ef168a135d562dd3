/*
 * Gives access to a shared timer and a way to queue a Runnable for later execution along with a
 * thread name.
 */
package com.raltelin.up.ua.common.platform;

public interface EventThreadManager {

	UaTimer getTimer();
	
	void invokeLater(Runnable runnable, String thread_name);

}

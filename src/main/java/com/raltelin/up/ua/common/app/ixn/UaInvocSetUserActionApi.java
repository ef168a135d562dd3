/*
 * Declares user actions for selecting and invoking tasks, and for selecting and dismissing
 * interactions.
 */
package com.raltelin.up.ua.common.app.ixn;

import com.raltelin.up.ua.common.interaction.UaIxn;

public interface UaInvocSetUserActionApi
{
	boolean selectInteraction(UaIxn interaction);
	
	void selectTask(String taskId);
	void invokeTask(String taskId);
	
	void dismissIxn(UaIxn interaction);
}

/*
 * Schedules periodic background syncups and also requests one whenever the application UI model is
 * activated. The constructor registers for option changes and reads the options, and a change in
 * the enabled flag or interval reschedules a one-shot timer task whose run posts a syncup request
 * to the event thread and then schedules the next task. Every request goes through
 * SyncupTriggerRunnable, which skips the syncup unless more than the polling interval has passed
 * since the last one it started.
 */
package com.raltelin.up.ua.common.platform.startup;

import com.raltelin.up.ua.common.app.UaApplicationUiModelLifecycleListener;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.util.j2me.J2meTimer;

/**
 * This class implements the logic for performing background traffic checks
 * at regular intervals.
 */
public final class PollingUpdateChecker implements Runnable
{
    
    /**
     * Polling interval in minutes, used when the options give no "maxPolling" value.
     */
    private static final long MAX_DEFAULT_POLL_INTERVAL = 60;
    
    private final UaRequestManager requestManager;
    private final J2meTimer timer;

    private long lastPollTime = 0;
    /**
     * Held in milliseconds; it is both the timer delay and the minimum gap between syncups.
     */
    private long maxPollingInterval = 0;
    private boolean enabled = false;
    private J2meTimer.Task timerTaskIfAny = null;
    private final AppLifecycleListener appLifecycleListener;
    private final OptionsListener optionsListener;
    /**
     * Set while one caller is cancelling and rescheduling; a second caller arriving meanwhile
     * returns at once.
     */
    private boolean updatingTimer = false;
    
    
    public PollingUpdateChecker(UaRequestManager requestManager)
    {
        if (requestManager == null)
        {
            throw new IllegalArgumentException();
        }
        this.requestManager = requestManager;
        this.appLifecycleListener = new AppLifecycleListener();
        this.optionsListener = new OptionsListener();
        timer = J2mePlatformBase.getJ2meTimer();
        
        Platform.getInstance().getOptions().addListener(optionsListener);
        // Because maxPollingInterval starts at 0, the first read always differs (the default gives
        // 3,600,000 ms), so updateTimer runs here even when polling is disabled.
        initFromOptions();
    }
    
    public void run()
    {
        // The syncup is only posted before the next task is scheduled, so the interval is measured
        // from this run and not from when the syncup finishes.
        triggerSyncup();
        updateTimer();
    }
    
    public UaApplicationUiModelLifecycleListener getAppLifecycleListener()
    {
        return appLifecycleListener;
    }
    
    private void initFromOptions()
    {
        Options opt = Platform.getInstance().getOptions();
        long oldMaxPollingInterval = maxPollingInterval;
        boolean oldEnabled = enabled;
        
        enabled = opt.getBooleanOption("pollingEnabled");
        // Minutes to milliseconds: the default 60 gives 60 * 60 * 1000 = 3,600,000 ms.
        maxPollingInterval = opt.getLongOption("maxPolling", MAX_DEFAULT_POLL_INTERVAL) * 60 * 1000;

        // Only a real change reschedules, so repeated option notifications do not keep restarting
        // the countdown.
        if (maxPollingInterval != oldMaxPollingInterval || enabled != oldEnabled) 
        {
            updateTimer();
        }
    }
    
    private void updateTimer()
    {
        synchronized (this)
        {
            if (updatingTimer)
            {
                return;
            }
            // Guards against this method re-entering.
            updatingTimer = true;
        }
        try 
        {
            // The old task is cancelled first, so a changed interval or disabling never leaves an
            // earlier task firing alongside the new one.
            if (timerTaskIfAny != null) 
            {
                timerTaskIfAny.cancelIfNotAlreadyRun();
                timerTaskIfAny = null;
            }
            Log.debug("Scheduling polling update timer for " + maxPollingInterval + "ms.");       
            // When disabled, no task is scheduled and the cycle stops until the options enable it
            // again.
            if (enabled)
            {
                timerTaskIfAny = timer.scheduleTask(this, "Polling Timeout Check", maxPollingInterval);
            }
        }
        finally
        {
            synchronized (this)
            {
                updatingTimer = false;
            }
        }
    }

    private void triggerSyncup()
    {
        // The syncup itself is started as a queued event thread operation.
        if (enabled)
        {
            Platform.getInstance().getEventThreadManager().invokeLater(new SyncupTriggerRunnable(), "BackgroundPolling");       
        }
    }
    
    private final class OptionsListener implements Options.Listener
    {
        public void optionsChanged()
        {
            initFromOptions();
        }
    }
    
    private final class AppLifecycleListener implements UaApplicationUiModelLifecycleListener
    {
        public void activated()
        {
            triggerSyncup();
        }
    }

    
    private final class SyncupTriggerRunnable implements Runnable
    {
        public void run()
        {
        	long sinceLastPoll = (System.currentTimeMillis() - lastPollTime);
        	// lastPollTime starts at 0, so the first request always syncs; later ones, whether
        	// from the timer or from activation, are dropped unless strictly more than
        	// maxPollingInterval has elapsed.
        	if (sinceLastPoll > maxPollingInterval)
            {
           		lastPollTime = System.currentTimeMillis();
                requestManager.performSyncup(false);
            }
        }
    }
    
}

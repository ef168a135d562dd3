/*
 * Groups the interaction, invocation, frame definition, main menu and interaction settings
 * managers into one holder, so they can be passed around together. All five are required and
 * cannot be replaced after construction. clear releases the state of each, while the holder keeps
 * its references so the same managers can be used again.
 */
package com.raltelin.up.ua.common.invocation;

import com.raltelin.up.ua.common.app.home.MainMenuProvider;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxnSettingsMap;

public final class UaDomainMetadata
{
    public UaDomainMetadata(IxManager ixMgr, 
                          InvocationManager invMgr,
                          FrameDefinitionManager frameDefMgr,
                          MainMenuProvider mainMenuProvider,
                          UaIxnSettingsMap ixnSettingsMap)
    {
        // Rejecting nulls here means the getters and clear never meet a missing manager.
        if ( ixMgr == null            ||
             invMgr == null           ||
             frameDefMgr == null      ||
             mainMenuProvider == null ||
             ixnSettingsMap == null)
        {
            throw new IllegalArgumentException();
        }

        this.ixMgr = ixMgr;
        this.invMgr = invMgr;
        this.frameDefMgr = frameDefMgr;
        this.mainMenuProvider = mainMenuProvider;
        this.ixnSettingsMap = ixnSettingsMap;
    }

    public IxManager getIxMgr()
    {
        return ixMgr;
    }

    public InvocationManager getInvMgr()
    {
        return invMgr;
    }

    public FrameDefinitionManager getFrameDefMgr()
    {
        return frameDefMgr;
    }

    public MainMenuProvider getMenuProvider()
    {
        return mainMenuProvider;
    }

    public UaIxnSettingsMap getIxnSettingsMap()
    {
        return ixnSettingsMap;
    }

    /**
     *  Memory management
     */
    public void clear()
    {
        // Each manager's state is released in turn; a failure in one stops the remaining ones from
        // being cleared.
        invMgr.clearAllState();
        mainMenuProvider.clearAllState();
        ixMgr.clearAllState();
        frameDefMgr.clearAllState();
        ixnSettingsMap.clear();
    }

    private final IxManager ixMgr;
    private final InvocationManager invMgr;
    private final FrameDefinitionManager frameDefMgr;
    private final MainMenuProvider mainMenuProvider;
    private final UaIxnSettingsMap ixnSettingsMap;
}

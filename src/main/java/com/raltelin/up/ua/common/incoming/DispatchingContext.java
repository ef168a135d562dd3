/*
 * Routes decoded incoming messages to the client-side managers that act on them. Message objects
 * either call the dispatch methods here or fetch the frame, invocation and interaction managers
 * through the getters. The context holds three collaborators that are fixed at construction: the
 * domain metadata, the request manager and the admin account privilege holder. The domain metadata
 * supplies the menu provider, invocation manager, interaction manager, settings map and frame
 * manager. No state of the context itself changes after construction.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.invocation.UaDomainMetadata;
import com.raltelin.up.ua.common.request.UaRequestManager;

public final class DispatchingContext {
    private final UaRequestManager requestMgr;

    private final UaDomainMetadata domainMetadata;

    private final UaAdminAccountPriv adminAccountPriv;

    public DispatchingContext(UaDomainMetadata domainMetadata, UaRequestManager reqMgr, UaAdminAccountPriv adminAccountPriv) {
        // All three collaborators are required, and a null one fails here, so every method below
        // can dereference the fields without null checks.
        if (domainMetadata == null || reqMgr == null || adminAccountPriv == null) {
            throw new IllegalArgumentException();
        }
        this.requestMgr = reqMgr;
        this.domainMetadata = domainMetadata;
        this.adminAccountPriv = adminAccountPriv;
    }

    // ============== Incoming Message Dispatch Methods ===============

    public void dispatchMenuDefinition(MenuDefinitionMessage message) {
        domainMetadata.getMenuProvider().handleNewMenuDef(message.getDocument(), message.getMenuDefinitionNodeId());
    }

    public void dispatchSyncLost(SyncLostMessage syncLostMessage) {
        // Losing sync starts a fresh syncup through the request manager, with false passed as its
        // only argument.
        requestMgr.performSyncup(false);
    }

    /**
     * A completed syncup needs no action here, so the message is accepted and ignored.
     */
    public void dispatchSyncupComplete(SyncupCompleteMessage syncupCompleteMessage) {
    }

    public void dispatchRequestFulfilled(long requestId, int code, String serverErrorMessageIfAny) {
        requestMgr.handleRequestFulfilledMessage(requestId, code, serverErrorMessageIfAny);

    }

    public void dispatchModalIxnChanged(ModalIxnChangedMessage message) {
        String invocationId = message.getInvocationId();
        String modalIxnId = message.getModalIxnId();
        domainMetadata.getInvMgr().setModalIxn(invocationId, modalIxnId);
    }

    public void dispatchIxnAttrsChanged(String ixId, String newName, String newIconIdIfAny, String newModeIdIfAny,
            FieldPathParams newContextPathIfAny) {
        Interaction ix = domainMetadata.getIxMgr().getInteractionById(ixId);
        // An id with no known interaction is dropped silently, so an attribute change that arrives
        // for an interaction that is already gone does nothing.
        if (ix != null) {
            ix.updateIxnAttributes(newName, newIconIdIfAny, newModeIdIfAny, newContextPathIfAny);
        }
    }

    public void dispatchUserInfoUpdated(UserInfoIncomingMessage message) {
        // The admin status and the effective-right flag replace the account's privilege level
        // together in one call.
        adminAccountPriv.setAdminPrivilegeLevel(message.getAdminStatus(), message.getIsEffectiveRightRaltelinCloud());
    }

    public void dispatchDefaultSettingsUpdated(DefaultSettingsIncomingMessage message) {
        domainMetadata.getIxnSettingsMap().handleDefaultChartSetReceived(message.getInteractionKey(), message.getChartSet());
    }

    public void dispatchServerPropertiesChanged(ServerPropertiesIncomingMessage message) {
        adminAccountPriv.handleServerPropertiesReceived(message.getServerRevisionNumber());
    }

    /**
     * Each getter looks up its manager on the domain metadata on every call rather than caching
     * it.
     */
    public FrameDefinitionManager getFrameManager() {
        return domainMetadata.getFrameDefMgr();
    }

    public InvocationManager getInvocationManager() {
        return domainMetadata.getInvMgr();
    }

    public IxManager getInteractionManager() {
        return domainMetadata.getIxMgr();
    }

}

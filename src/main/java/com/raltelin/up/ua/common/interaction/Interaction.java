package com.raltelin.up.ua.common.interaction;

import com.raltelin.up.interaction.api.ClientRequestRefId;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;

/**
 * UA representation of an interaction.
 *
 */
public final class Interaction implements UaIxn {
	
	private static final String HR_STATE__NEW = "New";
	private static final String HR_STATE__VIEWED = "";
	
	/*- Ixn lifecycle states -*/
	public static final int LC_STATE_PENDING		= 0;	//- Pending: Has neither been commenced or canceled.
	public static final int LC_STATE_COMMENCED		= 1;	//- Commenced: Has been commenced, but not yet completed.
	public static final int LC_STATE_HANDLED		= 2;	//- Handled: Has been commenced and completed, but has not been disposed.
	public static final int LC_STATE_DISPOSED		= 3;	//- Disposed: Has been commenced, completed, and disposed.
	public static final int LC_STATE_BEING_COMMENCED	= -1;	//- Transitional state: Being commenced, result pending.
	public static final int LC_STATE_BEING_HANDLED	= -2;	//- Transitional state: Being handled, result pending.
	public static final int LC_STATE_BEING_DISMISSED	= -3;	//- Transitional state: Being dismissed, result pending.
	
	private static final String NAME_SUFFIX__INPUT = "Input";
	private static final String NAME_SUFFIX__REQUEST = "Request";
	
	/**
	 * Listener interface that Interactions will send events to.
	 *
	 */
	public static interface Listener {
		public void interactionAdded( Interaction newIxn );
		public void interactionDisposed( Interaction disposedIxn );
		public void interactionStateChanged( Interaction changedIxn );
		public void ixIconIdChanged( Interaction changedIxn );
		public void ixViewModeChanged( Interaction changedIxn );
		public void ixNameChanged( Interaction changedIxn );
		public void ixDataUpdated( Interaction ixnWithUpdatedData, boolean updateIsDynamic );
	}

	/*- IDs -*/
	private final String		interactionId;		//- Set at creation.
	private final String		invocationId;		//- Set at creation.
	private final ClientRequestRefId clientRefIdIfAny;	//- Set at creation.
	private final String		taskIdIfAny;		//- Set at creation.  *If this interaction belongs to a task*, then this is its task ID; otherwise, null.
	
	/*- Immutable facets (except where noted) -*/
	private final String		classId;			//- Set at creation.
	private String			name;			//- Updateable.  Never null.
	private String			iconIdIfAny;		//- Updateable.
	private final long			startTime;			//- Set at creation.
	private final long			kpiChangeIntervalIfAny;	//- Set at creation.
	private final boolean		ixOwnsFrames;		//- Set at creation.
	private final Invocation.Provider invocationProvider;	//- Injected at creation.
	private final boolean		isError;			//- Set at creation.
	private final UaIxn.Nature	nature;			//- Set at creation.
	
	/* State */
	private int				lcState;			//- Lifecycle state (set at creation, updateable).
	private boolean			currentStateNotYetSeen = true;	//- Updateable.
	private long			lastViewedTime = -1L;	//- Updateable.
	
	/*- Mode data -*/
	private String			currentModeIfAny;		//- Updateable.
	private FieldPathParams	contextParamsForModeIfAny;	//- Updateable.
	private final Listener		listener;			//- Injected at creation.
	private final FrameWidgetAdapter.Provider frameAdapterProvider;//- Injected at creation.
	
	/*- Data -*/
	private IxData			ixData;			//- This immutable-except-for-updates field is updated after creation.
	
	/**
	 * Constructor to create a new ixn.
	 * 
	 * @param interactionId - mandatory
	 * @param invocationId - mandatory
	 * @param ixClassId - The ID of the interaction class, or null if the ixn's class is unknown.
	 * @param name - The user-visible name of the interaction.  Mandatory.
	 * @param iconIdIfAny - The ID of the ixn's icon, if known.
	 * @param startTime
	 * @param kpiChgInterval - The KPI change interval, if known.
	 * @param lcState
	 * @param ixOwnsFrames
	 * @param modeContextParamsIfAny
	 * @param modeIdIfAny
	 * @param listener - mandatory
	 * @param invocationProvider - mandatory
	 * @param frameAdapterProvider - mandatory
	 * @param isError
	 */
	public Interaction(
			final String interactionId,						//- a.k.a. 'interaction ID'
			final String invocationId,
			final ClientRequestRefId clientRefIdIfAny,
			final String ixClassId,
			final String name,
			final String iconIdIfAny,
			final long startTime,
			final long kpiChgInterval,
			final int lcState,
			final boolean ixOwnsFrames,
			final FieldPathParams modeContextParamsIfAny,
			final String modeIdIfAny,
			final Listener listener,
			final Invocation.Provider invocationProvider,
			final FrameWidgetAdapter.Provider frameAdapterProvider,
			final boolean isError ) {
		
		// The name must be non-null because the nature is derived from it below.
		if ( interactionId == null || invocationId == null || name == null
			|| listener == null || invocationProvider == null || frameAdapterProvider == null ) {
			throw new IllegalArgumentException();
		}
		
		this.interactionId			= interactionId;
		this.invocationId				= invocationId;
		this.clientRefIdIfAny			= clientRefIdIfAny;
		this.classId				= ixClassId;
		this.name						= name;
		this.iconIdIfAny				= iconIdIfAny;
		this.startTime					= startTime;
		this.kpiChangeIntervalIfAny	= kpiChgInterval;
		this.lcState					= lcState;
		this.ixOwnsFrames				= ixOwnsFrames;
		this.contextParamsForModeIfAny	= modeContextParamsIfAny;
		this.currentModeIfAny 			= modeIdIfAny;
		this.listener					= listener;
		this.invocationProvider			= invocationProvider;
		this.frameAdapterProvider		= frameAdapterProvider;
		this.isError					= isError;
		
		// The task ID is resolved once here. If the invocation is not known yet, the field stays
		// null and getTaskIdIfAny repeats the lookup on every call.
		final Invocation inv = invocationProvider.getInvocationById( invocationId );
		this.taskIdIfAny = (inv != null) ? inv.getTaskId() : null;
		
		//- Determine this ixn's nature.
		int lastSpaceIx = name.lastIndexOf( ' ' );
		String ixnNameType;
		if ( lastSpaceIx < 0 ) {
			ixnNameType = "";
		}
		else {
			ixnNameType = name.substring( lastSpaceIx + 1 );
		}
		// The nature comes from the last space-separated word of the name, matched
		// case-sensitively. For example, "Expense Request" ends in "Request" and gives INPUT. A
		// name with no space, such as "Report", gives "" and so OUTPUT. isError overrides both.
		// The nature is final, so a later rename through updateIxnAttributes never changes it.
		final boolean isInputIxnName = "Input".equals( ixnNameType ) || "Request".equals( ixnNameType );
		this.nature = isError ? UaIxn.Nature.ERROR :
						isInputIxnName ? UaIxn.Nature.INPUT : UaIxn.Nature.OUTPUT;
	}
	
	/*- UaIxn impl -*/
	
	public final String				getId() {
		return interactionId;
	}
	
	public final ClientRequestRefId		getClientRefId() {
		return clientRefIdIfAny;
	}
	
	public final String				getInteractionClassId() {
		return classId;
	}
	
	public final String				getInvocationId() {
		return invocationId;
	}
	
	public final IxData				getIxData() {
		return ixData;
	}
	
	public final String				getCurrentModeIfAny() {
		return currentModeIfAny;
	}
	
	public final FieldPathParams 		getModeContextParamsIfAny() {
		return contextParamsForModeIfAny;
	}
	
	public final boolean				getIxOwnsFrames() {
		return ixOwnsFrames;
	}
	
	public final String				getName() {
		return name;
	}
	
	public final UaIxn.Nature			getNature() {
		return nature;
	}
	
	public final String				getIconIdIfAny() {
		return iconIdIfAny;
	}
	
	public final int					getState() {
		return lcState;
	}
	
	public final boolean				isCurrentStateNotYetSeen() {
		// A pending interaction always counts as unseen, whatever the flag says, so resetting the
		// flag alone does not clear its "new" status.
		return currentStateNotYetSeen || hasNotBeenCommenced();
	}
	
	public final long					getLastViewTime() {
		return lastViewedTime;
	}
	
	/**
	 * Report interactions are never dismissible, whatever their state.
	 */
	public final boolean				getIsDismissible() {
		return ! getIsReportIxn()
			&& lcState != LC_STATE_BEING_DISMISSED && lcState != LC_STATE_DISPOSED;
	}
	
	/**
	 * Submit and cancel stay allowed while pending, being commenced or commenced.
	 */
	public final boolean				getAllowsSubmitOrCancel() {
		return lcState != LC_STATE_HANDLED && lcState != LC_STATE_BEING_HANDLED
			&& lcState != LC_STATE_DISPOSED && lcState != LC_STATE_BEING_DISMISSED;
	}
	
	public final boolean				getIsReportIxn() {
		return Invocation.isReportInvocationId( invocationId );
	}
	
	public final FrameWidgetAdapter		getRootFrameAdapterIfAny() {
		return frameAdapterProvider.getRootFrameAdapterIfAnyForIxn( this );
	}
	
	public final String				getTaskIdIfAny() {
		final String taskId;
		if ( this.taskIdIfAny != null ) {
			//- The ixn's task ID has already been resolved, so use its cached value.
			taskId = this.taskIdIfAny;
		}
		else {
			//- Otherwise, resolve it now from the invocation.
			final Invocation inv = invocationProvider.getInvocationById( invocationId );
			taskId = (inv != null) ? inv.getTaskId() : null;
		}
		return taskId;
	}
	
	
	public final boolean getIsSelectable() {
		boolean isSelectable = false;
		
		final Invocation inv = invocationProvider.getInvocationById( invocationId );
		if ( inv != null ) {
			final String modalIxnId = inv.getModalIxnIdIfAny();
			// When the invocation has a modal interaction, only that interaction is selectable. If
			// the invocation cannot be found, nothing is selectable.
			isSelectable = (modalIxnId == null) || modalIxnId.equals( this.interactionId );
		}
		
		return isSelectable;
	}
	
	public final boolean getIsError() {
		return isError;
	}
	
	public final boolean				sameIdAs( final Interaction otherIx ) {
		// An identical reference matches immediately; otherwise the IDs are compared with
		// refEquals.
		return otherIx != null &&
			( otherIx == this || ObjectUtil.refEquals( interactionId, otherIx.getId() ) );
	}
	
	public final boolean				hasIxClass() {
		return classId != null;
	}
	
	public final long					getStartTime() {
		return startTime;
	}
	
	public final boolean				hasNotBeenCommenced() {
		return lcState == LC_STATE_PENDING;
	}
	
	public final boolean				getIsInTransitionalState() {
		return ( lcState == LC_STATE_BEING_HANDLED
				|| lcState == LC_STATE_BEING_COMMENCED
				|| lcState == LC_STATE_BEING_DISMISSED );
	}
	
	public final ClientRequestRefId		getUaRequestIdIfAny() {
		return clientRefIdIfAny;
	}
	
	public final void				updateIxnAttributes(
			final String newName,
			final String newIconIdIfAny,
			final String newCurrentModeIfAny,
			final FieldPathParams newContextPathIfAny ) {
		
		if ( newName == null ) {
			throw new IllegalArgumentException();
		}
		
		final String oldName = this.name;
		final String oldIconIdIfAny = this.iconIdIfAny;
		final String oldModeId = this.currentModeIfAny;
		
		this.name = newName;
		this.iconIdIfAny = newIconIdIfAny;
		this.currentModeIfAny = newCurrentModeIfAny;
		this.contextParamsForModeIfAny = newContextPathIfAny;
		
		// Listeners run only after every field has been assigned, so each one sees the complete
		// new attributes. A change to the context params alone raises no event.
		if ( ! ObjectUtil.refEquals( oldName, this.name ) ) {
			listener.ixNameChanged( this );
		}
		if ( ! ObjectUtil.refEquals( oldIconIdIfAny, this.iconIdIfAny) ) {
			listener.ixIconIdChanged( this );
		}
		if ( ! ObjectUtil.refEquals( oldModeId, this.currentModeIfAny ) ) {
			listener.ixViewModeChanged( this );
		}
	}
	
	/**
	 * Updates the current data of this Interaction, unless the given data is older.
	 * 
	 * @param newData mandatory
	 * @throws IllegalArgumentException if newData is null
	 */
	public final void updateData( final IxData newData ) {
		if ( newData == null ) {
			throw new IllegalArgumentException();
		}
		
		final boolean alreadyHadData = ( ixData != null );
		Log.debug( new StringBuffer( "Ixn ").append( interactionId ).append( " data updated " )
				   .append( "from " ).append( ixData == null ? "NONE" : String.valueOf( ixData.getSeqNum() ) )
				   .append( " to " ).append( newData.getSeqNum() ).toString() );
		
		// Data older than the current data is dropped without notifying anyone. Data with an equal
		// sequence number still replaces the current data and notifies, but it does not mark the
		// state unseen. Only strictly newer data does that.
		if ( newData.notOlderThan( ixData ) ) {
			if ( newData.isNewerThan( ixData ) ) {
				this.currentStateNotYetSeen = true;
			}
			if ( alreadyHadData ) {
				// Transient values from the old data are carried into the new object before it
				// replaces the old one; after the assignment they would be lost.
				newData.copyTransientValuesFrom( ixData );
			}
			ixData = newData;

			// The second argument is true only when this replaced earlier data, so the first load
			// is always reported as non-dynamic.
			listener.ixDataUpdated( this, alreadyHadData );
		}
	}
	
	/**
	 * Updates this interaction's properties from those of the given interaction.
	 * These should always be interactions with the same interaction ID and a more
	 * recent state, and as such this should be used ONLY when two interactions with
	 * the same ID are discovered.
	 * 
	 * Currently this method copies:
	 *   - State (i.e. commenced, completed, dismissed)
	 *   
	 * @param otherIxn mandatory
	 */
	public final void updateFrom( final Interaction otherIxn ) {
		Log.debug( new StringBuffer( "Updating from another interaction: " ).append( interactionId ).toString() );
		if ( otherIxn == null ) {
			throw new IllegalArgumentException();
		}
		
		// The state is assigned directly rather than through changeState. The listener and the
		// frame adapter are therefore not notified, even if the state differs.
		lcState = otherIxn.getState();
		
		//- Sanity-check our interactions.
		if ( ! ObjectUtil.refEquals( otherIxn.getClientRefId(), getClientRefId() ) ) {
			Log.warn( new StringBuffer( "Non-matching client ref ID for ixn (" ).append( interactionId ).append( ")." ).toString() );
		}
	}
	
	public final void				setIxViewed() {
		// The view time is set before any listener runs, so callbacks already see getHrState as
		// viewed. Only a pending interaction moves to BEING_COMMENCED; other states are left
		// alone.
		lastViewedTime = System.currentTimeMillis();
		if ( hasNotBeenCommenced() ) {
			changeState( LC_STATE_BEING_COMMENCED );
		}
		resetCurrentStateNotYetSeen();
	}
	
	public final String				getHrState() {
		// -1 is the initial value and marks an interaction that has never been viewed.
		return ( lastViewedTime == -1 ) ? HR_STATE__NEW : HR_STATE__VIEWED;
	}
	
	/*- Interaction-specific methods -*/
	
	/**
	 * Resets the status `state new` for this interaction.
	 */
	final void  resetCurrentStateNotYetSeen() {
		final boolean oldState = this.currentStateNotYetSeen;
		this.currentStateNotYetSeen = false;
		// Listeners are notified only on the true-to-false transition, so repeated resets stay
		// silent.
		if ( oldState ) {
			//- Notify listeners of the state change.
			listener.interactionStateChanged( this );
		}
	}
	

	/**
	 * Sets the lifecycle state; if it changed, notifies the listener and the
	 * root frame adapter (if any).
	 */
	final void changeState( final int newState ) {
		final int oldState = lcState;
		// The new state is stored before anyone is notified, so listeners read it. Disposal raises
		// interactionDisposed instead of interactionStateChanged. The root frame adapter is told
		// about either kind of change.
		lcState = newState;
		
		if ( newState != oldState ) {
			Log.debug( new StringBuffer( "Ixn (" ).append( interactionId ).append( ") state change to (" ).append( lcState ).append( ")." ).toString() );
			if ( newState == Interaction.LC_STATE_DISPOSED ) {
				listener.interactionDisposed( this );
			} else {
				listener.interactionStateChanged( this );
			}

			FrameWidgetAdapter frameAdapterIfAny = getRootFrameAdapterIfAny();
			if ( frameAdapterIfAny != null ) {
				frameAdapterIfAny.handleIxnStateChanged( this );
			}
		}
	}
	
}

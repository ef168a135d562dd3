package com.raltelin.up.ua.common.interaction;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.ixn.UaCombinedIxnSet;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.frame.FrameDefinition;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.frame.UaFrameRef;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.collection.WlIntArrayList;

public final class IxFrameStack {
	
	private final FrameDefinitionManager frameMgr;
	private final UaFrameRef.List frames;
	
	public IxFrameStack( final FrameDefinitionManager frameMgr ) {
		if ( frameMgr == null ) {
			throw new IllegalArgumentException();
		}
		
		this.frameMgr = frameMgr;
		frames = new UaFrameRef.List();
		frameMgr.setListener( new FrameDefinitionChangeListener() );
	}
	
	public final boolean  empty() {
		return frames.getIsEmpty();
	}
	
	public final UaFrameRef  getTopFrameIfAny() {
		// The top of the stack is the last element of the list.
		return ( empty() ) ? null : getFrameAt( frames.getSize() - 1);
	}
	
	public final UaUiPlatformFrame  getPlatformFrameForTopIxFrameIfAny() {
		final UaFrameRef topFrame = getTopFrameIfAny();
		return ( topFrame != null ) ? topFrame.getPlatformFrame() : null;
	}
	
	public final void  pushFrameRef( final UaFrameRef frameRef ) {
		frames.add( frameRef );
	}
	
	public final UaFrameRef  popTopmostFrameIfAny() {
		// Only this path disposes the frame ref. The other removal methods, and clear, drop refs
		// without calling dispose.
		final UaFrameRef frameRef = ( empty() ) ? null : frames.remove( frames.getSize() - 1 );
		if ( frameRef != null ) {
			frameRef.dispose();
		}
		return frameRef;
	}
	
	public final void popFrameRefOfType( final String frameRefType ) {
		final int numFrames = frames.getSize();
		// Only the first match from the bottom is removed, and it is not disposed.
		for ( int i = 0; i < numFrames; i ++ ) {
			final UaFrameRef frameRef = frames.get( i );
			if ( frameRef.getType().equals( frameRefType ) ) {
				frames.remove( i );
				break;
			}
		}
	}
	
	/**
	 * For any given interaction the frame stack needs to display the frame definition
	 * corresponding to the current interaction mode (if exists).
	 */
	public final void bringRootFrameToTop( final UaIxn ix ) throws Exception {
		final FrameDefinition rootFrameDef = frameMgr.getRootFrameDefIfAnyFor( ix );
		
		if ( rootFrameDef != null ) {
			
			// An existing frame of the same type and interaction is moved to the top instead of being duplicated.
			Frame frame = removeFrameOfType( rootFrameDef.getFrameTypeId(), ix );
			if ( frame == null ) {
				frame = new Frame( rootFrameDef, ix );
			}
			
			bringFrameToTop( frame, ix, ix.getModeContextParamsIfAny() );
		} else {
			throw new RuntimeException( new StringBuffer( "Root def not found for " ).append( ix ).toString() );
		}
	}
	
	/**
	 * Bring the frame to the top of the stack.
	 * If we already have a chart frame from the same interaction, remove it.
	 * 
	 * @param chartFrame
	 */
	public final void bringGraphicsFrameToTop( final UaFrameRef.ForChart chartFrame ) {
		//- Remove the existing chart frame for this ixn (if any).
		final int numFrames = frames.getSize();
		// At most one chart frame per interaction is kept: the old one is removed and the new one
		// is pushed on top. Unlike bringFrameToTop, this does not mark the interaction viewed.
		for ( int i = 0; i < numFrames; i ++ ) {
			final UaFrameRef frameRef = frames.get( i );
			if ( frameRef instanceof UaFrameRef.ForChart ) {
				final UaFrameRef.ForChart existing = (UaFrameRef.ForChart) frameRef;
				
				if ( UaIxn.Util.haveSameId( existing.getInteraction(), chartFrame.getInteraction() ) ) {
					frames.remove( i );
					break;
				}
			}
		}
		
		frames.add( chartFrame );
	}
	
	/**
	 * Updates frame stack with a new frame.
	 * 
	 * @param frameDisplaySpec Target frame type, interaction and frame parameters
	 */
	public final void showFrame( final Action.FrameDisplaySpec frameDisplaySpec ) throws Exception {
		final String frameTypeId = frameDisplaySpec.getTargetFrameTypeId();
		final Interaction receivedIx = frameDisplaySpec.getIxn();
		final FieldPathParams params = frameDisplaySpec.getFrameParams();
		final boolean createNewFrame = frameDisplaySpec.isCreateNewFrame();
		
		Frame frame = null;
		
		//- If this is not explicitly requested, check for the same frame-type of the same interaction.
		if ( ! createNewFrame ) {
			// When a new frame is explicitly requested, reuse is skipped, so two frames of the
			// same type can be stacked.
			frame = removeFrameOfType( frameTypeId, receivedIx );
		}
		
		if ( frame == null ) {
			final FrameDefinition frameTypeDef = frameMgr.getFrameDefinitionById( frameTypeId );
			if ( frameTypeDef != null ) {
				frame = new Frame( frameTypeDef, receivedIx );
			}
		}
		
		if ( frame != null ) {
			bringFrameToTop( frame, receivedIx, params );
		} else {
			throw new RuntimeException( "Frame definition not found." );
		}
	}
	
	/**
	 * Removes from the stack all the frames belonging to interactions that are no longer in the given set.
	 * 
	 * @param ixnSet
	 * @return true if the stack has changed.
	 */
	public final boolean  removeAllFramesForDisposedIx( final UaCombinedIxnSet ixnSet ) {
		boolean	stackChanged = false;
		// Iterating from the top down means a removal never shifts the index of a frame that has
		// not been visited yet.
		for ( int numFrames = frames.getSize(), i = numFrames - 1; i >= 0; i -- ) {
			final UaFrameRef frame = getFrameAt( i );
			if ( frame instanceof UaFrameRef.ForIxn ) {
				
				final String ixId = ((UaFrameRef.ForIxn) frame).getInteraction().getId();
				if ( ixnSet.getInteractionById( ixId ) == null ) {
					frames.remove( i );
					stackChanged = true;
				}
			}
		}
		return stackChanged;
	}
	
	public final void  removeFramesNotMatchingIxMode( final Interaction ix ) {
		final String currentIxnModeIfAny = ix.getCurrentModeIfAny();
		
		for ( int i = frames.getSize() - 1; i >= 0; i -- ) {
			final UaFrameRef frame = frames.get( i );
			if ( frameBelongsToIxn( frame, ix ) ) {
				if ( frame instanceof Frame ) {
					final String frameModeIfAny = ((Frame) frame).getDefinition().getIxnModeIfAny();
					if ( ! ObjectUtil.refEquals( frameModeIfAny, currentIxnModeIfAny ) ) {
						frames.remove( i );
					}
				}
			}
		}
	}
	
	/**
	 * Refresh the widget data for the frames of the given interaction
	 * 
	 * @param ix
	 * @param isDynamicUpdate
	 */
	public final void fireDataUpdated( final Interaction ix, final boolean isDynamicUpdate ) throws Exception {
		FieldPathParams firstParams = null;
		boolean					hasFramesWithDifferentParams = false;
		final WlIntArrayList        framesToRemove = new WlIntArrayList( 4 );
		
		for ( int i = 0; i < frames.getSize(); i ++ ) {
			final UaFrameRef frameRef = frames.get( i );
			if ( frameBelongsToIxn( frameRef, ix ) ) {
				
				if ( frameRef instanceof UaFrameRef.ForIxnNoDef ) {
					// Definition-less frames of this interaction are dropped on every data update.
					framesToRemove.add( i );
				}
				
				if ( frameRef instanceof Frame ) {
					final Frame frame = (Frame) frameRef;
					
					// A frame whose params are null does not fix the reference value, so the next
					// frame's params become the reference instead.
					if ( firstParams == null ) {
						firstParams = frame.getFpParams();
					} else if ( ! ObjectUtil.refEquals( firstParams, frame.getFpParams() ) )
					{
						hasFramesWithDifferentParams = true;
					}
					
					frame.refreshData( isDynamicUpdate );
				}
			}
		}
		
		//- Remove any frame refs that need removal.
		for ( int i = framesToRemove.getSize() - 1; i >= 0; i -- ) {
			frames.remove( framesToRemove.get( i ) );
		}
		
		if ( hasFramesWithDifferentParams ) {
			// This removes the frames of every interaction, not just ix, and then rebuilds the
			// stack from ix's root frame. It throws if ix has no root definition.
			clear();
			bringRootFrameToTop( ix );
		}
	}
	
	public final void  clear() {
		frames.clear();
	}
	
	//- Private methods:
	
	private final UaFrameRef  getFrameAt( final int frameIx ) {
		return frames.get( frameIx );
	}
	
	private Frame  removeFrameOfType( final String frameTypeId, final UaIxn ix ) {
		Frame frame = null;
		// The search runs from the top, so the topmost frame of the type and interaction is the one taken.
		for ( int i = frames.getSize() - 1; i >= 0; i -- ) {
			final UaFrameRef frameRef = getFrameAt( i );
			if ( frameRef instanceof Frame ) {
				final Frame chkFrame = (Frame) frameRef;
				
				if ( frameTypeId.equals( chkFrame.getDefinition().getFrameTypeId() )
					&& UaIxn.Util.haveSameId( chkFrame.getInteraction(), ix ) ) {
					frame = (Frame) frames.remove( i );
					break;
				}
			}
		}
		return frame;
	}
	
	private final void  bringFrameToTop( final Frame frame, final UaIxn ix, final FieldPathParams pathIfAny ) throws Exception {
		// The frame is pushed before the interaction is marked viewed and before it is prepared.
		// Null params are replaced with NULL_PARAMS.
		frames.add( frame );
		if ( ix != null ) {
			ix.setIxViewed();
		}
		frame.prepareForDisplay( ( pathIfAny != null ) ? pathIfAny : FieldPathParams.NULL_PARAMS );
	}
	
	private final boolean  frameBelongsToIxn( final UaFrameRef frameRef, final Interaction ixn ) {
		return frameRef instanceof UaFrameRef.ForIxn
		&& UaIxn.Util.haveSameId( ((UaFrameRef.ForIxn) frameRef).getInteraction(), ixn );
	}
	
	//- Inner classes:

	private final class FrameDefinitionChangeListener implements FrameDefinitionManager.Listener {
		public final void frameDefinitionUpdated( final FrameDefinition newDef, final FrameDefinition oldDefIfAny ) {
			for ( int i = frames.getSize() - 1; i >= 0; i -- ) {
				final UaFrameRef frame = frames.get( i );
				if ( frame instanceof Frame ) {
					final Frame dataFrame = (Frame) frame;
					// Frames are matched by identity with the old definition. When oldDefIfAny is
					// null, only frames whose definition is null would be updated.
					if ( dataFrame.getDefinition() == oldDefIfAny ) {
						dataFrame.updateDefinition( newDef );
					}
				}
			}
		}
	}
	
}

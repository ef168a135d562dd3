/*
 * Bookmarks a frame view: besides the common fields it keeps the frame's field path parameters and
 * a list of MDD node bookmarks gathered by visiting the frame's widget adapter. createFor captures
 * these from a live frame. writeUserBookmarkSubtypePropsTo and readFrom move them to and from a
 * persistence record after the common fields. createFrameDisplaySpec turns a stored bookmark back
 * into a display request by finding the matching live interaction and frame.
 */
package com.raltelin.up.ua.common.bookmark;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.frame.FrameSet;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.mdd.MddNodeBookmark;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.visitor.BookmarkBuilderVisitor;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class FrameUserBookmark extends UserBookmark
{
  private final FieldPathParams params;
  /**
   * Holds MddNodeBookmark elements only; the write loop casts every element to that type.
   */
  private final WlArrayList mddBookmarkList;


  /**
   * Both extra arguments must be non-null or IllegalArgumentException is thrown.
   */
  private FrameUserBookmark(final UserBookmark.Initializer superclassProps,
                            final FieldPathParams params,
                            final WlArrayList mddBookmarkList)
  {
    super(superclassProps);
    if ((params == null) || (mddBookmarkList == null))
    {
      throw new IllegalArgumentException();
    }
    this.params = params;
    this.mddBookmarkList = mddBookmarkList;
  }


  public static FrameUserBookmark createFor(final Frame frame,
                                            final String name,
                                            final InvocationManager invMgr)
  {
    final FieldPathParams params = frame.getFpParams();

    // The visitor walks the frame's widget adapter, and the MDD bookmarks it collects become this
    // bookmark's list.
    final BookmarkBuilderVisitor builder = new BookmarkBuilderVisitor(3);
    final FrameWidgetAdapter frameCtrl = frame.getFrameAdapter();
    frameCtrl.accept(builder);

    return new FrameUserBookmark(UserBookmark.Initializer.createFor(frame, name, invMgr),
                                 params,
                                 builder.getMddBookmarks());
  }


  /**
   * Returns the internal list itself, so changes made through it alter what
   * writeUserBookmarkSubtypePropsTo later writes.
   */
  public WlArrayList getMddBookmarks()
  {
    return mddBookmarkList;
  }


  public Action.FrameDisplaySpec createFrameDisplaySpec(final IxManager ixMgr,
                                                        final FrameDefinitionManager frameDefMgr,
                                                        final InvocationManager invMgr)
    throws Exception
  {
    // Looks up the interaction by the stored name and task id; when none matches, a warning is
    // logged and a RuntimeException is thrown instead of returning null.
    final Interaction ix = findInteractionIfAny(ixMgr, invMgr);
    if (ix == null)
    {
      Log.warn("Could not locate bookmark.");
      throw new RuntimeException("Could not find interaction");
    }
    else
    {
      final FrameSet frameSet = frameDefMgr.getFrameSetFor(ix);
      // The frame id is found by the stored title within the interaction's frame set, and the spec
      // is given this bookmark itself.
      final String frameTypeId = frameSet.getFrameIdForTitle(getFrameTitle());
      return new Action.FrameDisplaySpec(frameTypeId, null, ix, params, false, this);
    }
  }


  public void writeUserBookmarkSubtypePropsTo(final PersistenceRecordWriter recordWriter) throws Exception
  {
    params.writeTo(recordWriter);
    // Layout after the common fields: the field path params, a count, then that many MDD
    // bookmarks. readFrom reads them back in the same order.
    recordWriter.writeInt(mddBookmarkList.getSize());
    for (int i = 0; i < mddBookmarkList.getSize(); i++)
    {
      ((MddNodeBookmark)mddBookmarkList.get(i)).writeTo(recordWriter);
    }
  }


  public static FrameUserBookmark readFrom(final PersistenceRecordReader recordReader) throws Exception
  {
    final UserBookmark.Initializer superclassProps = UserBookmark.Initializer.readFrom(recordReader);
    final FieldPathParams params = FieldPathParams.readFrom(recordReader);
    final WlArrayList mddBookmarkList = new WlArrayList(3);
    // The count is read once; entries for which readBookmarkIfAnyFrom returns null are dropped, so
    // the list can be shorter than the count, e.g. a count of 3 with one null entry yields two
    // bookmarks.
    for (int numMdd = recordReader.readInt(), i = 0; i < numMdd; i++)
    {
      final MddNodeBookmark bookmarkIfAny = MddNodeBookmark.readBookmarkIfAnyFrom(recordReader);
      if (bookmarkIfAny != null)
      {
        mddBookmarkList.add(bookmarkIfAny);
      }
    }
    return new FrameUserBookmark(superclassProps, params, mddBookmarkList);
  }
}

/*
 * Base of persisted user bookmarks: holds a name, frame title, task id and interaction name, all
 * required non-null. It writes them as four strings, then asks the subclass to append its own
 * fields. The nested Initializer is a concrete UserBookmark with no extra fields; subclasses use
 * it to gather or read the common fields and pass it to the copy constructor. findInteractionIfAny
 * uses the stored interaction name and task id to locate a live interaction again.
 */
package com.raltelin.up.ua.common.bookmark;

import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class UserBookmark
{
  //=========================================================================
  //
  // Bookmark API
  //
  //=========================================================================
  private final String name;
  private final String frameTitle;
  private final String taskId;
  private final String ixnName;


  /**
   * Any null argument gives IllegalArgumentException, so none of the getters ever return null.
   */
  protected UserBookmark(final String name, final String frameTitle, final String taskId, final String ixnName)
  {
    if ((name == null) || (frameTitle == null) || (taskId == null) || (ixnName == null))
    {
      throw new IllegalArgumentException();
    }
    this.name = name;
    this.frameTitle = frameTitle;
    this.taskId = taskId;
    this.ixnName = ixnName;
  }


  /**
   * Copies the four fields from another bookmark, such as an Initializer, and sends them through
   * the same null check.
   */
  protected UserBookmark(final UserBookmark other)
  {
    this(other.name, other.frameTitle, other.taskId, other.ixnName);
  }


  public final String getName()
  {
    return name;
  }


  public abstract void writeUserBookmarkSubtypePropsTo(PersistenceRecordWriter recordWriter) throws Exception;


  /**
   * Final so every record starts with the same four strings. The written order is name, frame
   * title, interaction name, task id, which differs from the constructor's parameter order and
   * must stay in step with Initializer.readFrom.
   */
  public final void writeTo(final PersistenceRecordWriter recordWriter) throws Exception
  {
    recordWriter.writeString(name);
    recordWriter.writeString(frameTitle);
    recordWriter.writeString(ixnName);
    recordWriter.writeString(taskId);
    writeUserBookmarkSubtypePropsTo(recordWriter);
  }

  //-------------------------------------------------------------------------
  //
  // Internal helpers
  //
  //-------------------------------------------------------------------------
  protected final String getFrameTitle()
  {
    return frameTitle;
  }


  protected final String getTaskId()
  {
    return taskId;
  }


  protected final String getInteractionName()
  {
    return ixnName;
  }


  protected final Interaction findInteractionIfAny(final IxManager ixnMgr, final InvocationManager invMgr)
  {
    // Returns the first interaction with the stored name whose invocation exists and has the
    // stored task id. Interactions with no invocation are skipped, and null is returned when none
    // match or the name list is empty.
    final WlArrayList interactionList = ixnMgr.getInteractionsByName(ixnName);
    for (int numIxns = interactionList.getSize(), i = 0; i < numIxns; i++)
    {
      final Interaction ixn = (Interaction)interactionList.get(i);
      final Invocation inv = invMgr.getInvocationById(ixn.getInvocationId());
      if ((inv != null) && taskId.equals(inv.getTaskId()))
      {
        return ixn;
      }
    }
    return null;
  }

  //=========================================================================
  //
  // Initializer
  //
  //=========================================================================
  protected static final class Initializer extends UserBookmark
  {
    /**
     * Package-private; code outside the package obtains instances through createFor or readFrom.
     */
    Initializer(final String bookmarkName,
                final String frameTitle,
                final String taskId,
                final String ixnName)
    {
      super(bookmarkName, frameTitle, taskId, ixnName);
    }


    public static UserBookmark.Initializer createFor(final Frame frame,
                                                     final String name,
                                                     final InvocationManager invMgr)
    {
      // Only an Interaction carries the invocation id needed to reach the task id; any other UaIxn
      // type is rejected with IllegalArgumentException.
      final UaIxn ix = frame.getInteraction();
      if ((ix instanceof Interaction) == false)
      {
        throw new IllegalArgumentException();
      }
      final Interaction ixn = (Interaction)ix;
      final String invocationId = ixn.getInvocationId();
      final Invocation inv = invMgr.getInvocationById(invocationId);
      final String taskId = inv.getTaskId();
      final String frameTitle = frame.getTitle();
      return new UserBookmark.Initializer(name, frameTitle, taskId, ixn.getName());
    }


    public void writeUserBookmarkSubtypePropsTo(final PersistenceRecordWriter recordWriter) throws Exception
    {
      // There are no subtype properties.
    }


    public static UserBookmark.Initializer readFrom(final PersistenceRecordReader recordReader) throws Exception
    {
      final String name = recordReader.readString();
      final String frameTitle = recordReader.readString();
      // Reads the interaction name before the task id to match writeTo, then passes them in the
      // constructor's order, task id first.
      final String ixnName = recordReader.readString();
      final String taskId = recordReader.readString();
      return new UserBookmark.Initializer(name, frameTitle, taskId, ixnName);
    }
  }
}

/*
 * Walks the whole widget tree and gathers, in visit order, a bookmark from each mdd widget that
 * can create one. Widgets that return no bookmark are skipped.
 */
package com.raltelin.up.ua.common.widget.visitor;

import com.raltelin.up.ua.common.mdd.MddNodeBookmark;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * A helper class that can visit the widget tree to collect bookmarks
 */
public final class BookmarkBuilderVisitor extends AbstractUniformWidgetVisitor
{
    private final WlArrayList mdsBookmarks;

    public BookmarkBuilderVisitor (int initSize)
    {
        this.mdsBookmarks = new WlArrayList (initSize);
    }

    /**
     * Returns the collecting list itself, so any later walk with this visitor keeps appending to
     * what the caller holds.
     */
    public final WlArrayList getMddBookmarks ()
    {
        return mdsBookmarks;
    }

    protected boolean performOperation (WidgetAdapter widget)
    {
        if (widget instanceof MddWidgetController)
        {
            MddWidgetController mdd = (MddWidgetController) widget;
            MddNodeBookmark nodeBookmark = mdd.createBookmarkIfPossible ();
            if (nodeBookmark != null)
                mdsBookmarks.add (nodeBookmark);
        }
        // Always false, so every container and choice is descended into and no mdd widget is
        // missed.
        return false;
    }
}

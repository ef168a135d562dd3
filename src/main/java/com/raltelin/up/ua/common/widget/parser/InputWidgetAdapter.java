package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;

/**
 * Base class for input widgets, which have no dynamic actions.
 */
public abstract class InputWidgetAdapter extends SimpleWidgetAdapter
{
   public InputWidgetAdapter(Toolkit.Widget delegate, CreationContext context, FrameWidgetAdapter frameWidgetAdapter)
   {
      super(delegate, context, frameWidgetAdapter);
   }

   /**
    * Will not attempt to add actions.
    *
    * @see com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter#getHasDynamicActions()
    */
   protected final boolean getHasDynamicActions()
   {
      // Final, so no input subclass can turn dynamic actions back on.
      return false;
   }

   /**
    * Will not add dynamic actions
    * @see com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter#addDynamicActionsToList(com.raltelin.up.ua.common.action.UaMenuActionList, com.raltelin.up.ua.common.platform.Toolkit.Widget)
    */
   protected final void addDynamicActionsToList(UaMenuActionList actionList, Toolkit.Widget widgetWithFocus)
   {
      // Nothing to do.
   }
}

/*
 * Adapts a platform image widget to the frame's data. When populated, it looks up the value at its
 * field path under the given params and, if one is found, loads the image from that value's string
 * form as a URL. It reports itself to visitors through visitImage and offers no dynamic actions.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

public final class ImageWidgetAdapter extends WidgetAdapter
{
   /**
    * This is the same object passed to the superclass, kept with its image type so
    * loadImageFromUrl needs no cast.
    */
   private final Toolkit.Image delegate;

   public ImageWidgetAdapter(Toolkit.Image delegate, CreationContext context, FrameWidgetAdapter frameWidgetAdapter)
   {
      super(delegate, context, frameWidgetAdapter);
      this.delegate = delegate;
   }

   /**
    * @see com.raltelin.up.ua.common.widget.parser.WidgetAdapter#populateDataForSubtype(com.raltelin.up.ua.common.interaction.data.IxData, com.raltelin.up.ua.common.interaction.data.FieldPathParams, boolean)
    */
   public void populateDataForSubtype(IxData ixData, FieldPathParams fieldPathParams, boolean isDynamicUpdate)
   {
      this.ixData = ixData;
      this.fieldPathParams = fieldPathParams;

      Object imageData = null;

      // Without a field path, or with no value found, nothing is loaded and the image already
      // shown is left unchanged.
      if (hasFieldPath())
      {
         // The key pairs the field path with the params, so different params can resolve to
         // different images.
         FieldValueKey key = new FieldValueKey(fieldPath, fieldPathParams);
         imageData = ixData.lookup(key);
      }

      if (imageData != null)
      {
         // Any non-null value is used through its toString form.
         delegate.loadImageFromUrl(imageData.toString());
      }
   }

   public void accept(WidgetAdapterVisitor visitor)
   {
      visitor.visitImage(this);
   }

   /**
    * @see com.raltelin.up.ua.common.widget.parser.WidgetAdapter#getHasDynamicActions()
    */
   public boolean getHasDynamicActions()
   {
      return false;
   }

   /**
    * @see com.raltelin.up.ua.common.widget.parser.WidgetAdapter#addDynamicActionsToList(com.raltelin.up.ua.common.action.UaMenuActionList, com.raltelin.up.ua.common.platform.Toolkit.Widget)
    */
   public void addDynamicActionsToList(UaMenuActionList actionList, Toolkit.Widget widgetWithFocus)
   {
      // Nothing to do.
   }

   public final String toDebugString()
   {
      return toString();
   }

   public boolean handleBackGesture()
   {
      // Returns false, so the back gesture is left for other handlers.
      return false;
   }

   public String toDebugString(int indentLevel)
   {
      return toDebugStringDefault(indentLevel);
   }
}

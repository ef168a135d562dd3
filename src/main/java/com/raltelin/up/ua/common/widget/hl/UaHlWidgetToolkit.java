/*
 * Builds each kind of high-level widget. Create methods check the spec's editable, interactive or
 * label flags where a widget type needs them. Every widget receives the toolkit's current theme,
 * and some also receive the low-level platform, the 3D factory provider or the low-level widget
 * toolkit. The theme is read at creation time, so setTheme must be called before creating the
 * widgets meant to use it; before that, null is passed. RootContainerImpl wraps a container widget
 * and forwards the root-container interface to it, managing its on-screen state with no parent. A
 * static helper turns a spec's label into a trimmed label, or null.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.hl.layout.VerticalLayout;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

final class UaHlWidgetToolkit {


  private final UaLlUiPlatform lowLevelUiPlatform;
  private final Ll3dFactoryProvider ll3dFactoryProvider;
  private final UaLlWidgetToolkit llWidgetToolkit;
  /**
   * Theme handed to each widget this toolkit creates. It is set in
   * setTheme() and used by every widget created from that point on.
   */
  private UaTheme themeIfAny;




  
  UaHlWidgetToolkit(UaLlUiPlatform lowLevelUiPlatform,
                    Ll3dFactoryProvider ll3dFactoryProvider,
                    UaLlWidgetToolkit llWidgetToolkit)
  {
    this.lowLevelUiPlatform  = lowLevelUiPlatform;
    this.ll3dFactoryProvider = ll3dFactoryProvider;
    this.llWidgetToolkit     = llWidgetToolkit;
  }
  
  UaLlWidgetToolkit getUaLlWidgetToolkit() {
    return llWidgetToolkit;
  }
  
  ButtonUaHlWidget createButton(Toolkit.ButtonWidgetSpec spec) {
      return new ButtonUaHlWidget(spec, themeIfAny);
  }
  
  WebViewUaHlWidget createWebView(Toolkit.WebViewWidgetSpec spec) {
      return new WebViewUaHlWidget(spec, themeIfAny);
  }
  
  /**
   * This is the only create method that uses the 3D factory provider.
   */
  UaHl3dWidget createLl3d(Toolkit.Hl3dWidgetSpec spec) {
      return new UaHl3dWidget(spec, themeIfAny, ll3dFactoryProvider, lowLevelUiPlatform);
  }
  
  
  CalendarUaHlWidget createCalendar(Toolkit.DateWidgetSpec spec,
                                    boolean useDeviceDateFormat)
  {
    return new CalendarUaHlWidget(spec, themeIfAny, useDeviceDateFormat);
  }

  
  
  BooleanUaHlWidget createCheckbox(Toolkit.BooleanWidgetSpec spec) {
    return new BooleanUaHlWidget(spec, themeIfAny);
  }
  
  /**
   * Accepts only specs whose label is null or empty, since labeled containers go through
   * createLabeledContainer. Without a layout algorithm in the spec, a default VerticalLayout is
   * built. Its third flag depends only on whether the label is non-null, so an empty label that
   * passed the check sets it and a null label does not.
   */
  ContainerUaHlWidget createContainer(Toolkit.ContainerWidgetSpec spec) {
    if (spec == null || !ObjectUtil.isNullOrEmpty(spec.getLabel())) {
      throw new IllegalArgumentException();
    }
    return new ContainerUaHlWidget(spec, themeIfAny,
      spec.getLayoutAlgorithmIfAny() == null
      ? new VerticalLayout(false, false, spec.getLabel() != null)
      : spec.getLayoutAlgorithmIfAny(),
      getUaLlWidgetToolkit());
  }
  
  /**
   * The null-spec check happens inside the RootContainerImpl constructor.
   */
  Toolkit.RootContainer createRootContainer(Toolkit.ContainerWidgetSpec spec) {
      return new RootContainerImpl(spec);
  }

  /**
   * The inverse of createContainer's label check. This widget receives the toolkit itself instead
   * of a theme.
   */
  LabeledContainerUaHlWidget createLabeledContainer(Toolkit.ContainerWidgetSpec spec) {
      if (spec == null || ObjectUtil.isNullOrEmpty(spec.getLabel())) {
        throw new IllegalArgumentException();
      }
      return new LabeledContainerUaHlWidget(spec, this);
  }
  
  EnumUaHlWidget createEnum(Toolkit.EnumWidgetSpec spec) {
    return new EnumUaHlWidget(spec, themeIfAny, true);
  }
  
  UrlImageUaHlWidget createImage(Toolkit.ImageWidgetSpec spec) {
      return new UrlImageUaHlWidget(spec, themeIfAny, lowLevelUiPlatform);
  }
  
  
  
  CanvasUaHlWidget createCanvasWidget(Toolkit.WidgetSpec spec)
  {
    return new CanvasUaHlWidget(spec, themeIfAny);
  }
  
  /**
   * Needs at least one of the editable or interactive flags. A spec with neither flag throws.
   */
  EditableIntUaHlWidget createEditableIntWidget(Toolkit.IntWidgetSpec spec) {
      if (spec.getIsEditable() || spec.getIsInteractive()) {
          return new EditableIntUaHlWidget(spec, themeIfAny);
      }
      throw new IllegalArgumentException();
  }
  
  Toolkit.Text createEditableStringWidget(Toolkit.StringWidgetSpec spec) {
      if (spec.getIsEditable() || spec.getIsInteractive()) {
          return new EditableStringUaHlWidget(spec, themeIfAny);
      } else {
          throw new IllegalArgumentException();
      }
  }
  
  public Toolkit.Text createPngImageWidget(Toolkit.StringWidgetSpec spec) {
      return new DataImageUaHlWidget(spec, themeIfAny, lowLevelUiPlatform);
  }
  
  /**
   * Only the editable flag counts here; an interactive but non-editable spec throws.
   */
  Toolkit.Text createSignatureWidget(Toolkit.WidgetSpec spec) {
      if (spec.getIsEditable()) {
          return new SignatureCaptureUaHlWidget(spec, themeIfAny, lowLevelUiPlatform);
      } else {
          throw new IllegalArgumentException();
      }
  }
  
  /**
   * The mirror of the editable widgets. Either flag being set throws, so each spec fits exactly
   * one of the two kinds.
   */
  ReadOnlyStringUaHlWidget createReadOnlyStringWidget(Toolkit.StringWidgetSpec spec) {
      if (spec.getIsEditable() || spec.getIsInteractive()) {
        throw new IllegalArgumentException();
      }
      return new ReadOnlyStringUaHlWidget(spec, themeIfAny);
  }
  
  TextUaHlWidget createString(Toolkit.StringWidgetSpec spec) {
      return new TextUaHlWidget(spec, themeIfAny);
  }
  
  /**
   * Like createLabeledContainer, this passes the toolkit itself rather than a theme.
   */
  LabeledTableUaHlWidget createLabeledTable(Toolkit.TableWidgetSpec spec) {
      return new LabeledTableUaHlWidget(spec, this);
  }
  
  TableUaHlWidget createTable(Toolkit.TableWidgetSpec spec) {
      return new TableUaHlWidget(spec, themeIfAny);
  }
  
  UaLlUiPlatform getLowLevelUiPlatform() {
    return lowLevelUiPlatform;
  }
  
  UaTheme getThemeIfSet() {
      return themeIfAny;
  }
  
  void setTheme(UaTheme theme) {
      this.themeIfAny = theme;
  }
  
  
  
  
  
  /*************************************************************************
   * 
   * 
   * 
   * 
   * Helpers
   * 
   * 
   * 
   *************************************************************************/

  
  static final String getWidgetSpecLabelIfNonEmpty(Toolkit.WidgetSpec spec) {
      // Trims the raw label and turns null or empty into null. For example, "  Name " gives
      // "Name", while a label of only spaces trims down to empty and gives null. A null spec
      // throws NullPointerException from getLabel.
      String label;
      {
          String rawLabelIfAny = spec.getLabel();
          label = (rawLabelIfAny == null)
              ? null
              : rawLabelIfAny.trim();
      }
      return (ObjectUtil.isNullOrEmpty(label))
          ? null
          : label;
  }
  
  
  
  
  
  /**
   * Wraps a container widget and forwards every root-container call to it. The wrapper itself
   * holds no other state.
   */
  public final class RootContainerImpl implements Toolkit.RootContainer {
  
    final UaHlWidgetToolkit owner = UaHlWidgetToolkit.this;

    private final ContainerUaHlWidget rootContainer;

    /**
     * The layout is always a fixed VerticalLayout, whatever layout algorithm the spec names. The
     * label is not checked, unlike in createContainer.
     */
    public RootContainerImpl(Toolkit.ContainerWidgetSpec spec) {
      if (spec == null) {
        throw new IllegalArgumentException();
      }
      rootContainer = new ContainerUaHlWidget(spec, themeIfAny,
        new VerticalLayout(false, true, false), owner.getUaLlWidgetToolkit());
    }
  
    /**
     * Going on screen passes a null parent because a root has no container above it. Going off
     * screen acts only if there is a current on-screen component.
     */
    public void setOnScreen(boolean isOnScreen) {
        if (isOnScreen) {
            rootContainer.setOnScreen(null);
        } else if (rootContainer.getOnScreenComponentIfAny() != null) {
            rootContainer.getOnScreenComponentIfAny().setOffScreen();
        }
    }
    
    /**
     * Ignored while off screen. The height is passed for both of the last two arguments.
     */
    public void setBounds(int x, int y, int width, int height) {
        AbstractUaHlWidget.WidgetOnScreenComponent onScreenComponentIfAny
            = rootContainer.getOnScreenComponentIfAny()
            ;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setBounds(x, y, width, height, height);
        }
    }
    
    public ContainerUaLlWidget getLlContainerWidget() {
        return rootContainer.getLlContainerWidget();
    }
  
    public void focusFirstTextField() {
        rootContainer.focusFirstTextField();
    }
  
    public void addWidget(Toolkit.Widget widget) {
        rootContainer.addWidget(widget);
    }

    public void clear() {
        rootContainer.clear();
    }

    public int getNumChildren() {
        return rootContainer.getNumChildren();
    }

    public Toolkit.Widget getChild(int index) {
        return rootContainer.getChild(index);
    }
    
    public final void resetStyles() {
        rootContainer.resetStyles();
    }
    
    public final void setEmphasized(boolean emphasized) {
        rootContainer.setEmphasized(emphasized);
    }
    
    public final boolean handleBackGesture() {
        return rootContainer.handleBackGesture();
    }
    
    public final void setIsVisible(boolean isVisible) {
        rootContainer.setIsVisible(isVisible);
    }
    
    public final void setColor(int rgb) {
        rootContainer.setColor(rgb);
    }
    
    public void addActionsToList(UaMenuActionList actionList,
                                 Toolkit.Widget descendantWithFocus)
    {
        rootContainer.addActionsToList(actionList, descendantWithFocus);
    }
    
    public final Toolkit.Container getParentContainerIfAny() {
        return rootContainer.getParentContainerIfAny();
    }
    
    public final void setDataChangedListener(DataChangeListener listener) {
        rootContainer.setDataChangedListener(listener);
    }
    
    /**
     * Delegates to the wrapped container so that hashCode stays consistent with equals.
     */
    public boolean equals(Object obj) {
        return rootContainer.equals(obj);
    }
    
    public int hashCode() {
        return rootContainer.hashCode();
    }

    public final String toString() {
      return rootContainer.toString();
    }
    
  }
  
  
}

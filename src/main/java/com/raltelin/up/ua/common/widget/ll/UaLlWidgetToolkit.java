package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.util.j2me.J2meCalendar;

/**
 * Interface to a factory for low-level widgets on top of a low level UI platform.
 */
public interface UaLlWidgetToolkit {
    /**
     * Gets the associated low level UI platform.
     */
    public UaLlUiPlatform getUiPlatform();
    
    /**
     * Constucts and returns a text component.
     */
    public TextUaLlWidget createText();
    
    /**
     * Constucts and returns a canvas display component.
     */
    public CanvasUaLlWidget createCanvas();

    /**
     * The given container is used as the dialog for the enum's option choice.
     */
    public EnumUaLlWidget createEnum(ContainerUaLlWidget enumDialog);
    
    /**
     * The given calendar, name, readability flag and listener are fixed when the widget is built.
     */
    public CalendarUaLlWidget createCalendar(ContainerUaLlWidget posDialog, J2meCalendar cal, String name,
        boolean isThisReadable, CalendarUaLlWidget.ChangeListener changeListener);
    
    /**
     * Builds a container of the given type, optionally as a dialog.
     */
    public ContainerUaLlWidget createContainer(String threadName, int whichContainerType, boolean createDialog);
    
    public Ll3dWidget createLl3d();
    
    public WebViewUaLlWidget createWebView();
}

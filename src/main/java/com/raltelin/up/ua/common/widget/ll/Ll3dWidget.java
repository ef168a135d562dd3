package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.llui.UaInputSource;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * Interface which 3-D rendering layers can implement, and which clients can expect to receive from a 
 * higher-level Toolkit (or the low-level UI platform) if they prepare and provide a renderer of their 
 * own to manage.
 */
public interface Ll3dWidget extends UaLlWidget, UaInputSource {
    
    /**
     * Sets the renderer that will query this canvas when it paints. The renderer is responsible for deciding 
     * how the scene is to render itself.
     * 
     * @param hlRenderer Rendering instructions. Note that {@code null} will unset the renderer; this canvas is 
     * then considered to not yet be managed by 3-D rendering layers.
     */
    public void setRenderer(Ll3dRenderer hlRenderer);
    
    /**
     * Provides access to the low-level UI platform. Clients typically provide certain common non-3-D UA 
     * common funtionality via the underlying UI platform, even when rendering using a platform-specific 
     * 3-D library.
     * @return A {@link UaLlUiPlatform} object.
     */
    public UaLlUiPlatform getLowLevelUiPlatform();
    
    /**
     * Requests the scene to be rendered.
     */
    public void requestRender();
}

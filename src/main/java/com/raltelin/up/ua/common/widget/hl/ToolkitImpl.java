/*
 * Maps the Toolkit interface onto a UaHlWidgetToolkit that it builds from the low-level platform,
 * the 3D factory provider and the low-level widget toolkit. Most methods forward one-to-one, and
 * the theme is kept by that delegate. A few methods pick a widget variant from the spec: editable
 * or read-only strings, signature capture or PNG image, and labeled or plain containers. A
 * non-editable int is wrapped as a string spec so it is shown by the read-only string widget.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

public abstract class ToolkitImpl implements Toolkit {
    private final UaHlWidgetToolkit hlWidgetToolkit;

    public ToolkitImpl(UaLlUiPlatform llUiPlatform, Ll3dFactoryProvider ll3dFactoryProvider, UaLlWidgetToolkit llWidgetToolkit) {
        super();
        // All widget creation goes through this single delegate, which is fixed at construction.
        this.hlWidgetToolkit = new UaHlWidgetToolkit(llUiPlatform, ll3dFactoryProvider, llWidgetToolkit);
    }

    public final void setTheme(UaTheme uaTheme) {
        hlWidgetToolkit.setTheme(uaTheme);
    }

    public final UaTheme getThemeIfSet() {
        return hlWidgetToolkit.getThemeIfSet();
    }

    public final Text createString(final StringWidgetSpec spec) {
        return hlWidgetToolkit.createString(spec);
    }

    public final Text createLabeledString(final StringWidgetSpec spec) {
        // An interactive field gets the editable widget even when the spec says it is not
        // editable.
        final boolean isEditable = spec.getIsEditable() || spec.getIsInteractive();
        return isEditable ? hlWidgetToolkit.createEditableStringWidget(spec) : hlWidgetToolkit.createReadOnlyStringWidget(spec);
    }

    public final Text createSignature(final StringWidgetSpec spec) {
        // An editable signature gets a signature widget; otherwise a PNG image widget is created
        // from the same spec.
        return spec.getIsEditable() ? hlWidgetToolkit.createSignatureWidget(spec) : hlWidgetToolkit.createPngImageWidget(spec);
    }

    public final Text createInt(final IntWidgetSpec spec) {
        final boolean isEditable = spec.getIsEditable() || spec.getIsInteractive();
        // Same rule as for strings: editable or interactive selects the editable int widget.
        if (isEditable) {
            return hlWidgetToolkit.createEditableIntWidget(spec);
        } else {
            // The wrapper forces editable, interactive, email, password and
            // disable-automatic-input to false and single-line to true. It forwards the label,
            // context actions, max chars, input reading action and format spec from the int spec.
            final StringWidgetSpec stringSpec = new StringWidgetSpec() {

                public String getLabel() {
                    return spec.getLabel();
                }

                public boolean getIsEditable() {
                    return false;
                }

                public NativeActionCallback getContextActionProvider() {
                    return spec.getContextActionProvider();
                }

                public int getMaxChars() {
                    return spec.getMaxChars();
                }

                public boolean getIsInteractive() {
                    return false;
                }

                public boolean getIsSingleLine() {
                    return true;
                }

                public boolean getIsEmail() {
                    return false;
                }

                public boolean getIsPassword() {
                    return false;
                }

                public String getDefaultValue() {
                    // The default value is turned into text with StringBuffer.append, so for
                    // example a default of 42 becomes "42".
                    return new StringBuffer().append(spec.getDefaultValue()).toString();
                };

                public boolean getIsDisableAutomaticInput() {
                    return false;
                }

                public Action getInputReadingActionIfAny() {
                    return spec.getInputReadingActionIfAny();
                }

                public UiFieldFormatSpec getFormatSpecIfAny() {
                    return spec.getFormatSpecIfAny();
                }
            };
            return hlWidgetToolkit.createReadOnlyStringWidget(stringSpec);
        }
    }

    public final Checkbox createCheckbox(final BooleanWidgetSpec spec) {
        return hlWidgetToolkit.createCheckbox(spec);
    }

    public final Calendar createCalendar(DateWidgetSpec spec, boolean useDeviceDateFormat) {
        return hlWidgetToolkit.createCalendar(spec, useDeviceDateFormat);
    }

    public final Enum createEnum(final EnumWidgetSpec spec) {
        return hlWidgetToolkit.createEnum(spec);
    }

    public final Image createUrlImage(ImageWidgetSpec spec) {
        return hlWidgetToolkit.createImage(spec);
    }

    public final Container createContainer(ContainerWidgetSpec spec) {
        // A null or empty label selects the plain container; any other label selects the labeled
        // one.
        final boolean isLabeled = !ObjectUtil.isNullOrEmpty(spec.getLabel());
        return isLabeled ? hlWidgetToolkit.createLabeledContainer(spec) : hlWidgetToolkit.createContainer(spec);
    }

    /**
     * Unlike the other factory methods, this one is not final, so a subclass may override it.
     */
    public RootContainer createRootContainer(ContainerWidgetSpec spec) {
        return hlWidgetToolkit.createRootContainer(spec);
    }

    public final Button createButton(ButtonWidgetSpec spec) {
        return hlWidgetToolkit.createButton(spec);
    }

    public final Table createTable(TableWidgetSpec spec) {
        // Tables are created with the labeled variant in every case.
        return hlWidgetToolkit.createLabeledTable(spec);
    }

    public final ThreeD createLl3d(Hl3dWidgetSpec spec) {
        return hlWidgetToolkit.createLl3d(spec);
    }

    public final Html createWebView(WebViewWidgetSpec spec) {
        return hlWidgetToolkit.createWebView(spec);
    }

    public final Canvas createCanvas(WidgetSpec spec) {
        return hlWidgetToolkit.createCanvasWidget(spec);
    }

    public final UaLlUiPlatform getLowLevelUiPlatform() {
        return hlWidgetToolkit.getLowLevelUiPlatform();
    }
}

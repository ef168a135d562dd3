/*
 * Wraps a plain container in a labeled layout, so that one object serves both as the labeled
 * widget and as the container that receives children. The constructor first builds the inner
 * container from the spec's editability, context actions and layout algorithm, then hands it to
 * the LabeledLargeUaHlWidget together with the spec's label. The wrapper adds the inner container
 * as its nested widget, so this order is required. The spec's label must be non-empty, because the
 * wrapper throws IllegalArgumentException otherwise.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;

/**
 * A container with a label. The label and, if the spec provides actions, a related
 * task button are laid out by a {@link LabeledLargeUaHlWidget}, which wraps an inner
 * {@link ContainerUaHlWidget} holding the children.
 *
 * Widget methods are forwarded to the {@linkplain LabeledLargeUaHlWidget}, container
 * methods to the inner {@linkplain ContainerUaHlWidget}.
 */
public final class LabeledContainerUaHlWidget implements Toolkit.Container, CompositeWidget {

    private final ContainerUaHlWidget innerContainer;
    private final LabeledLargeUaHlWidget labeledContainer;

    public LabeledContainerUaHlWidget(Toolkit.ContainerWidgetSpec spec, UaHlWidgetToolkit toolkit) {
        // The copied spec reports no label, so the inner container itself is unlabeled and the
        // spec's label is passed only to the wrapper.
        this.innerContainer = toolkit.createContainer(
                new ContainerWidgetSpecImpl(
                    spec.getIsEditable(),
                    spec.getContextActionProvider(),
                    spec.getLayoutAlgorithmIfAny()
                )
        );

        // The same context action provider also decides, inside the wrapper, whether a
        // related-task button is added beside the label.
        this.labeledContainer = new LabeledLargeUaHlWidget(
                innerContainer,
                toolkit,
                spec.getLabel(),
                spec.getContextActionProvider()
        );
    }

    // API of CompositeWidget

    public ContainerUaHlWidget getEnclosingContainer() {
        // Returns the wrapper's outer container, which holds the label, the optional button and
        // the inner container, not the inner container that children are added to.
        return labeledContainer.getEnclosingContainer();
    }

    // API of Widget (delegation to labeled container)

    public void addActionsToList(final UaMenuActionList actionList, final Toolkit.Widget focusWidgetIfAny) {
        labeledContainer.addActionsToList(actionList, focusWidgetIfAny);
    }

    public Toolkit.Container getParentContainerIfAny() {
        return labeledContainer.getParentContainerIfAny();
    }

    public void setIsVisible(final boolean isVisible) {
        labeledContainer.setIsVisible(isVisible);
    }

    public void setColor(int rgb) {
        labeledContainer.setColor(rgb);
    }    

    public void setEmphasized(boolean emphasized) {
        labeledContainer.setEmphasized(emphasized);
    }

    public void resetStyles() {
        labeledContainer.resetStyles();
    }

    public void setDataChangedListener(DataChangeListener listener) {
        labeledContainer.setDataChangedListener(listener);
    }    

    public boolean handleBackGesture() {
        return labeledContainer.handleBackGesture();
    }

    // API of Container (delegation to inner container)

    public void focusFirstTextField() {
        // Children go into the inner container only; the label and button live in the outer
        // container, so getNumChildren and getChild do not count them.
        innerContainer.focusFirstTextField();
    }

    public int getNumChildren() {
        return innerContainer.getNumChildren();
    }

    public Toolkit.Widget getChild(final int i) {
        return innerContainer.getChild(i);
    }    

    public void addWidget(final Toolkit.Widget child) {
        innerContainer.addWidget(child);
    }

    public void clear() {
        innerContainer.clear();
    }

    /**
     * Copies the outer spec's values with getLabel fixed to null; it is used only to create the
     * inner container.
     */
    private final class ContainerWidgetSpecImpl implements Toolkit.ContainerWidgetSpec {
        private final boolean isEditable;
        private final NativeActionCallback contextActionProvider;
        private final Toolkit.Container.LayoutAlgorithm layoutAlgorithmIfAny;

        public ContainerWidgetSpecImpl(boolean isEditable, NativeActionCallback contextActionProvider, Toolkit.Container.LayoutAlgorithm layoutAlgorithmIfAny) {
            this.isEditable = isEditable;
            this.contextActionProvider = contextActionProvider;
            this.layoutAlgorithmIfAny = layoutAlgorithmIfAny;
        }

        public String getLabel() {
            return null;
        }

        public boolean getIsEditable() {
            return isEditable;
        }

        public NativeActionCallback getContextActionProvider() {
            return contextActionProvider;
        }

        public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
            return layoutAlgorithmIfAny;
        }
    }

}

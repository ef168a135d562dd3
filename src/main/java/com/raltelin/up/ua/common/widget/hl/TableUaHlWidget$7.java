package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.VerticalLayout;

/**
 * This spec has no label, is not editable and has no context actions. Each call to
 * getLayoutAlgorithmIfAny returns a new VerticalLayout.
 */
class TableUaHlWidget$7 implements Toolkit.ContainerWidgetSpec {
        final TableUaHlWidget.TableOnScreenComponent.Rows rows;

        TableUaHlWidget$7(TableUaHlWidget.TableOnScreenComponent.Rows rows) {
            this.rows = rows;
        }

        public String getLabel() {
            return null;
        }

        public boolean getIsEditable() {
            return false;
        }

        public NativeActionCallback getContextActionProvider() {
            return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
        }

        public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
            return new VerticalLayout(false, false, false);
        }
    }

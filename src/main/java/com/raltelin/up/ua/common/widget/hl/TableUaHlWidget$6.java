package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.widget.table.UaTableColLayoutConstraintSet;

/**
 * The viewport width is fixed when this set is built. Column separation is read from the table on
 * every call, so later changes to it show up.
 */
class TableUaHlWidget$6 implements UaTableColLayoutConstraintSet {
        final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers headers;

        private final int width;

        TableUaHlWidget$6(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers headers, int width) {
            this.headers = headers;
            this.width = width;
        }

        public int getColumnSeparation() {
            return TableUaHlWidget._access$6(TableUaHlWidget.TableOnScreenComponent._access$7(TableUaHlWidget.TableOnScreenComponent.HeaderFrame
                    ._access$10(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(headers))))
                    .getColumnSeparation();
        }

        public int getViewportWidth() {
            return width;
        }
    }

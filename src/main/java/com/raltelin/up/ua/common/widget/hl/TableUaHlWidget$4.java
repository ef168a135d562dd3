package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;

class TableUaHlWidget$4 extends AbstractUpUaAction {
        final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header;

        private final boolean isAscending;

        TableUaHlWidget$4(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header, String name, boolean isAscending) {
            super(name);
            this.header = header;
            this.isAscending = isAscending;
        }

        /**
         * Passes the isAscending value fixed at construction to _access$6. It then sends the same
         * two notifications in the same order, preferred size before bounds.
         */
        public void execute() {
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$6(this.header, isAscending);
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame._access$10(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(
                    TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$14(header))).preferredSizeChanged();
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame._access$10(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(
                    TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$14(header))).boundsChanged();
        }
    }

package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;

class TableUaHlWidget$2 extends AbstractUpUaAction {
        final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header;

        TableUaHlWidget$2(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header, String name) {
            super(name);
            this.header = header;
        }

        /**
         * This menu action is bound to one header. Executing it only calls _access$10 on that
         * header.
         */
        public void execute() {
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$10(this.header);
        }
    }

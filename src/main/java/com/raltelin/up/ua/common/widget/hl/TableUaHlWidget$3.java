package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;

class TableUaHlWidget$3 extends AbstractUpUaAction {
        final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header;

        TableUaHlWidget$3(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header, String name) {
            super(name);
            this.header = header;
        }

        public void execute() {
            // Calls _access$7 on the header. The object reached through _access$14, _access$5 and
            // _access$10 is then told preferredSizeChanged first and boundsChanged second.
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$7(this.header);
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame._access$10(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(
                    TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$14(header))).preferredSizeChanged();
            TableUaHlWidget.TableOnScreenComponent.HeaderFrame._access$10(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(
                    TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$14(header))).boundsChanged();
        }
    }

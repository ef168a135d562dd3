package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.widget.ml.EnumUaMlWidget;
import com.raltelin.up.ua.common.widget.table.UaTableModel;

class TableUaHlWidget$5 implements EnumUaMlWidget.SelectionChangeListener {
        final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header;

        private final UaTableModel.ColDataSource[] availDataSources;

        TableUaHlWidget$5(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header header,
                UaTableModel.ColDataSource[] availDataSources) {
            this.header = header;
            this.availDataSources = availDataSources;
        }

        public void handleSelection(int selectedIdx) {
            // Indexes outside 0 to length - 1, such as -1, are ignored and nothing changes. A
            // valid index sets column _access$4(header) to the matching data source through
            // setColIndex.
            if (selectedIdx >= 0 && selectedIdx < availDataSources.length) {
                TableUaHlWidget._access$2(
                        TableUaHlWidget.TableOnScreenComponent._access$7(
                                TableUaHlWidget.TableOnScreenComponent.HeaderFrame._access$10(
                                        TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers._access$5(
                                                TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$14(header)))))
                        .setColIndex(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header._access$4(header),
                        availDataSources[selectedIdx]);
            }
        }
    }

package com.raltelin.up.ua.common.widget.hl;

/**
 * Calls onSelection on the handler, and only after that passes null to _access$0 for the same
 * handler.
 */
class TableUaHlWidget$1 implements Runnable {
	final TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header.SelectionHandler handler;

	TableUaHlWidget$1(TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header.SelectionHandler handler) {
		this.handler = handler;
	}

    public void run() {
        handler.onSelection();
        TableUaHlWidget.TableOnScreenComponent.HeaderFrame.Headers.Header.SelectionHandler._access$0(handler, null);
    }
}

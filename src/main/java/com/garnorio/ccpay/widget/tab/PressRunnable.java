package com.garnorio.ccpay.widget.tab;

/** Runs 200 ms after a fresh press: tells the listener which tab was pressed. */
class PressRunnable implements Runnable {
	private final TabWidget widget;

	PressRunnable(TabWidget widget) {
		this.widget = widget;
	}

	@Override
	public void run() {
		if (widget.pressedIndex >= 0 && widget.tabListener != null) {
			widget.tabListener.onTabClick(widget.pressedIndex);
		}
		widget.resetPressState();
	}
}

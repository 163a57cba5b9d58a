package com.garnorio.ccpay.widget.tab;

import android.graphics.RectF;

/** One tab of a TabWidget: its label, where it sits and how far it is from the selected tab. */
class TabItem {
	String text;
	RectF bounds;
	float textWidth;
	// 选中项中心减去本项中心
	float offset;

	// Made by the widget that shows it.
	TabItem(TabWidget widget) {
	}
}

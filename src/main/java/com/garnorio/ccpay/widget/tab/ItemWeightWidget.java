/*
 * Lays out tabs across the view's inner width, giving each a share proportional to its label width
 * plus itemPadding, then records for every tab how far its centre lies from the selected tab's
 * centre.
 */
package com.garnorio.ccpay.widget.tab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A tab strip whose tabs share the view's width in proportion to their label widths plus
 * itemPadding.
 */
public class ItemWeightWidget extends TabWidget {

	public ItemWeightWidget(Context context) {
		super(context);
	}

	public ItemWeightWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateTabLayout() {
		startX = getPaddingLeft();
		float total = 0;
		for (TabItem item : tabs) {
			total += item.textWidth + itemPadding;
		}
		// The scale is 0 when there are no tabs or the summed widths are zero, so every tab gets
		// zero width and nothing divides by zero.
		float scale = total > 0 ? (getWidth() - getPaddingLeft() - getPaddingRight()) / total : 0;
		float left = startX;
		for (TabItem item : tabs) {
			float width = (item.textWidth + itemPadding) * scale;
			item.bounds.set(left, 0, left + width, getHeight());
			left += width;
		}
		// An out-of-range selection keeps the new bounds but leaves every offset from the last
		// layout unchanged.
		if (selectedIndex < 0 || selectedIndex >= tabs.size()) {
			return;
		}
		float selectedCenter = tabs.get(selectedIndex).bounds.centerX();
		for (TabItem item : tabs) {
			item.offset = selectedCenter - item.bounds.centerX();
		}
	}
}

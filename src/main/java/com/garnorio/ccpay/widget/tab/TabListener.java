package com.garnorio.ccpay.widget.tab;

/** Hears which tab was tapped. */
public interface TabListener {
	void onTabClick(int index);
}

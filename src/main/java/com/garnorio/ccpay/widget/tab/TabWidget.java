/*
 * Draws a row of text tabs straight onto this TextView's canvas, with the bottom compound drawable
 * as an indicator under the selected or target tab. setStringArray turns strings into TabItems
 * with measured text widths. The subclass's updateTabLayout fills each item's bounds and startX at
 * the start of every onDraw, and onLayout supplies the text baseline. setPoint moves the indicator
 * by storing two indices and a ratio and redrawing. onTouchEvent hit-tests item bounds into
 * pressedIndex and tracks taps that arrive within 200 ms, using a delayed pressRunnable, while
 * resetPressState clears all of that tracking.
 */
package com.garnorio.ccpay.widget.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.garnorio.ccpay.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabWidget extends TextView {
	TabListener tabListener;
	// 选中的位置
	protected int selectedIndex;
	// 目标位置
	protected int targetIndex;
	// 偏移的百分比
	protected float offsetRatio;
	// 基线
	protected float baselineY;
	// 按下的索引
	int pressedIndex;

	private float downX;

	private float downY;
	// For determining pressed state.
	private int mTouchSlop;
	// 按钮集合
	protected List<TabItem> tabs;

	// 文本左右间隔
	protected float itemPadding;
	// 初始化位置
	protected float startX;
	// 上次点击时间
	private long lastPressTime = 0;
	/**
	 * Time of the latest ACTION_DOWN; lastPressTime is set only on a fresh press, so each
	 * follow-up tap is timed against that first press.
	 */
	private long pressTime = 0;
	// 当前按压次数
	private int tapCount = 0;

	private Runnable pressRunnable = new PressRunnable(this);
	protected Rect drawableBounds;
	/**
	 * Set once onDraw sees a positive height; after that only the horizontal position is
	 * recomputed, so the top from the first draw is kept.
	 */
	protected boolean boundsInitialized;
	protected boolean measured;

	public TabWidget(Context context) {
		super(context);
		init(context);
	}

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray t = context.obtainStyledAttributes(attrs,
				R.styleable.ItemWeightWidget);
		// The attribute is doubled to cover both sides of the text, e.g. 8px gives 16; only this
		// constructor reads it, so the others leave itemPadding at 0.
		itemPadding = t.getDimension(
				R.styleable.ItemWeightWidget_ItemWeightWidget_Item_Padding_Width, 0) * 2;
		t.recycle();
		init(context);
	}

	public TabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.setId(R.id.lion_tab_widget);
		this.drawableBounds = new Rect();
		this.tabs = new ArrayList<>();
		this.setClickable(true);
		this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 准备Tab
	 */
	protected void onPrepareTabs() {

	}

	/**
	 * Text widths use the paint as it is now, so text size must be set before this call; bounds
	 * start empty and onItemMeasured sees each width in order, letting a subclass sum them.
	 */
	public void setStringArray(String[] textList) {
		onPrepareTabs();
		measured = false;
		tabs.clear();
		for (String text : textList) {
			TabItem item = new TabItem(this);
			item.text = text;
			item.bounds = new RectF();
			item.textWidth = getPaint().measureText(text);
			// 重新估量项的宽度
			onItemMeasured(item.textWidth);
			tabs.add(item);
		}
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * 重新测量项的宽度
	 * 
	 * @param itemWidth 文本宽度
	 */
	protected void onItemMeasured(float itemWidth) {

	}

	public void setPoint(int selectedIndex, int targetIndex, float offsetRatio) {
		this.selectedIndex = selectedIndex;
		this.targetIndex = targetIndex;
		this.offsetRatio = offsetRatio;
		this.invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		updateTabLayout();
		float startX = this.startX;
		int centerX = (int) startX;
		boolean centerVisible = false;
		int selectedIndex = this.selectedIndex;
		for (int i = 0; i < tabs.size(); i++) {
			TabItem item = tabs.get(i);
			int itemWidth = (int) item.bounds.width();
			// When a target differs from the selection, the indicator follows the target: widths
			// of the earlier tabs are summed, then half its width plus its offset times
			// offsetRatio are added, e.g. startX 0, widths 100, target 2, offset 40, ratio 0.5
			// gives 0+100+100+50+20 = 270.
			selectedIndex = targetIndex != this.selectedIndex ? targetIndex
					: selectedIndex;
			if (selectedIndex == i) {
				centerX = (int) (centerX + itemWidth / 2 + item.offset * offsetRatio);

				centerVisible = true;
			} else if (!centerVisible) {
				centerX += itemWidth;
			}

			if (this.selectedIndex == i) {
				getPaint().setColor(
						getTextColors().getColorForState(
								new int[] { android.R.attr.state_selected },
								getTextColors().getDefaultColor()));
			} else {
				getPaint().setColor(getTextColors().getDefaultColor());
			}
			// Treats startX as the item's left edge and splits the leftover width to centre the
			// text, e.g. width 120 and text 80 draw it 20 in; startX then jumps to bounds.right.
			startX += (item.bounds.width() - item.textWidth) / 2;
			canvas.drawText(item.text, startX, baselineY, getPaint());
			startX = item.bounds.right;
		}
		// draw the bottom drawable centered under the current tab
		Drawable downDrawable = this.getCompoundDrawables()[3];
		if (downDrawable != null) {
			if (!boundsInitialized && getHeight() > 0) {
				boundsInitialized = true;
				int left = 0;
				int top = getHeight() - getPaddingBottom()
						- downDrawable.getIntrinsicHeight();
				int right = left + downDrawable.getIntrinsicWidth();
				int bottom = top + downDrawable.getIntrinsicHeight();
				drawableBounds.set(left, top, right, bottom);
			}
			drawableBounds.offsetTo(centerX - downDrawable.getIntrinsicWidth() / 2, drawableBounds.top);
			downDrawable.setBounds(drawableBounds);
			downDrawable.draw(canvas);
		}
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * 计算文本的基线
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// ascent is negative, so subtracting ascent+descent centres the glyphs: height 100, no
		// padding, ascent -30 and descent 10 give (100+20)/2 = 60.
		baselineY = getPaddingTop()
				+ ((getHeight() - getPaddingTop() - getPaddingBottom()) - (getPaint()
						.ascent() + getPaint().descent())) / 2;
	}

	/**
	 * 更新布局参数
	 */
	protected abstract void updateTabLayout();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		long time = System.currentTimeMillis();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			pressTime = time;
			// A down within 200 ms of the first press cancels the pending runnable; pressedIndex
			// still holds the earlier hit here, so the tap counts only if that hit was the
			// selected tab, otherwise all tracking resets.
			if (pressTime - lastPressTime < 200) {
				removeCallbacks(pressRunnable);
				if (pressedIndex != selectedIndex) {
					resetPressState();
				} else {
					tapCount++;// 记录按压次数
				}
			} else {
				// A late down after counted taps resets and returns false, so this gesture gets no
				// further events.
				if (tapCount != 0) {
					resetPressState();
					return false;
				} else {
					setPressed(true);
					lastPressTime = time;
					postDelayed(pressRunnable, 200);
				}
			}

			for (int i = 0; i < tabs.size(); i++) {
				TabItem item = tabs.get(i);
				if (item.bounds.contains(x, y)) {
					pressedIndex = i;
					break;
				}
			}
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isTouchMoved(x, y)) {
				resetPressState();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			resetPressState();
			break;
		case MotionEvent.ACTION_UP:
			if (!isPressed()) {
				resetPressState();
			}
			break;
		}
		return true;
	}

	/**
	 * 判断手指移动的距离是否达到 mTouchSlop
	 * 
	 * @param moveX
	 * @param moveY
	 * @return
	 */
	public boolean isTouchMoved(float moveX, float moveY) {
		// Either axis reaching the slop counts as a move, so a diagonal drag just under the slop
		// on both axes stays a press.
		if (Math.abs(downX - moveX) >= Math.abs(mTouchSlop)
				|| Math.abs(downY - moveY) >= Math.abs(mTouchSlop))
			return true;
		return false;
	}

	final void resetPressState() {
		pressedIndex = -1;
		tapCount = 0;
		lastPressTime = 0;
		setPressed(false);
		removeCallbacks(pressRunnable);
	}

	public void setOnTabWidgetAction(TabListener tabListener) {

		this.tabListener = tabListener;

	}
}

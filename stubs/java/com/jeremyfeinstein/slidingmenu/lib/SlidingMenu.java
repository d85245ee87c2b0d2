// Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): a left menu behind the content, no animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The content lies above the menu; while the menu shows, the content slides right, leaving the behind offset of it in view. */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View menu, content;
	private boolean showing;
	private int mode = LEFT, touchModeAbove, offset;
	private float fadeDegree;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View v) {
		if (menu != null) {
			removeView(menu);
		}
		menu = v;
		addView(v, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setBehindOffset(offset);
	}

	public void setContent(View v) {
		if (content != null) {
			removeView(content);
		}
		content = v;
		addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		apply();
	}

	/**
	 * Only stored; the menu always lies left, though the library also supports right and both
	 * sides.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setBehindOffsetRes(int res) {
		setBehindOffset(getResources().getDimensionPixelSize(res));
	}

	private void setBehindOffset(int px) {
		offset = px;
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = px;
			menu.requestLayout();
		}
		apply();
	}

	/**
	 * Only stored; the menu never fades as it opens, unlike the library.
	 */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * Only stored; no swipe opens the menu here, unlike the library.
	 */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setOnOpenListener(OnOpenListener l) {
		openListener = l;
	}

	public void setOnCloseListener(OnCloseListener l) {
		closeListener = l;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	/** There is no secondary menu. */
	public boolean isSecondaryMenuShowing() {
		return false;
	}

	/**
	 * Does nothing; the library opens the secondary menu here.
	 */
	public void showSecondaryMenu() {
	}

	public void showMenu() {
		if (!showing) {
			showing = true;
			apply();
			if (openListener != null) {
				openListener.onOpen();
			}
		}
	}

	public void showContent() {
		if (showing) {
			showing = false;
			apply();
			if (closeListener != null) {
				closeListener.onClose();
			}
		}
	}

	public void toggle() {
		if (showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void apply() {
		if (menu != null) {
			menu.setVisibility(showing ? VISIBLE : GONE);
		}
		if (content != null) {
			content.setTranslationX(showing ? Math.max(0, getWidth() - offset) : 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		apply();
	}
}

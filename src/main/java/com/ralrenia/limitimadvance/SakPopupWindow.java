/*
 * A PopupWindow that also stores an int index, 0 until setIndex is called, so a handler can tell
 * which menu button opened it.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * 公众号菜单的二级菜单弹出窗口，index为所属的菜单按钮(1..3)
 */
public class SakPopupWindow extends PopupWindow {
	private int index = 0;

	public SakPopupWindow(Context context) {
		super(context);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}

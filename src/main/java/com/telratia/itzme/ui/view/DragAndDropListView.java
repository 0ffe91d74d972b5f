package com.telratia.itzme.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telratia.itzme.R;

/**
 * A list whose rows can be reordered while a DropListener is set: a press on a row's drag handle
 * (item_drop) picks the row up, and a release over another row calls drop with the two positions.
 * Without a listener it is a plain list.
 */
public class DragAndDropListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPosition = INVALID_POSITION;

	public DragAndDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
		mDragPosition = INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.item_drop);
				if (handle != null && handle.getVisibility() == VISIBLE) {
					Rect rect = new Rect();
					handle.getDrawingRect(rect);
					offsetDescendantRectToMyCoords(handle, rect);
					if (rect.contains(x, y)) {
						mDragPosition = position;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDropListener == null || mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to != INVALID_POSITION) {
				mDropListener.drop(mDragPosition, to);
			}
			mDragPosition = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragPosition = INVALID_POSITION;
			break;
		default:
			break;
		}
		return true;
	}
}

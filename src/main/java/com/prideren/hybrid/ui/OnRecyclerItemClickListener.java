/*
 * Detects taps and long presses on RecyclerView items by passing every touch event to a gesture
 * detector. For each gesture it finds the child view under the touch point and hands that child's
 * ViewHolder to the abstract callbacks.
 */
package com.prideren.hybrid.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * @description recyclerView的item点击监听
 */
public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetectorCompat mGestureDetector;
    private RecyclerView recyclerView;

    /**
     * item点击事件
     * @param vh
     */
    public abstract void onItemClick(RecyclerView.ViewHolder vh);

    /**
     * item长按事件
     * @param vh
     */
    public abstract void onItemLongClick(RecyclerView.ViewHolder vh);

    public OnRecyclerItemClickListener(RecyclerView rv) {

        recyclerView = rv;
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new ItemTouchHelperGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Returning false means the listener never takes over the touch stream, so scrolling and
        // the children's own handling go on while the detector still watches each event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A touch that lands in a gap between items finds no child, so no callback fires, but
            // the tap is still reported as handled.
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                //用于触发recycleView item的水波纹效果
                vh.itemView.callOnClick();
                vh.itemView.onTouchEvent(e);
                onItemClick(vh);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                onItemLongClick(vh);
            }
        }


    }
}

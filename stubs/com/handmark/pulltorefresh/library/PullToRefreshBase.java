/*
 * Stand-in for Android-PullToRefresh, which is not served by any registry: a list that calls
 * onPullDownToRefresh when pulled down at its top and onPullUpToRefresh when pulled up at its
 * end, as its Mode allows (set in code, or in a layout with app:ptrMode).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean canPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullUp() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView headerHint;
    private final TextView footerHint;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private float downY;
    private int pulling; // 1 down, -1 up, 0 none
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHint = hint(context);
        footerHint = hint(context);
        refreshableView = createRefreshableView(context, attrs);
        int ptrMode = getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
        if (ptrMode != 0 && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ptrMode});
            mode = Mode.values()[a.getInt(0, Mode.PULL_FROM_START.ordinal())];
            a.recycle();
        }
        addView(headerHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footerHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView hint(Context context) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 20, 0, 20);
        v.setVisibility(GONE);
        return v;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerHint.setVisibility(GONE);
        footerHint.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = event.getY() - downY;
            if (dy > touchSlop && mode.canPullDown() && isReadyForPullStart()) {
                pulling = 1;
            } else if (dy < -touchSlop && mode.canPullUp() && isReadyForPullEnd()) {
                pulling = -1;
            }
        }
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pulling == 0) {
            return super.onTouchEvent(event);
        }
        TextView hint = pulling > 0 ? headerHint : footerHint;
        // A release counts once the finger is past four touch slops from where it went down, and
        // only a text line shows; the library instead measures the pull against its header's
        // height and scrolls the content along with the finger.
        boolean far = Math.abs(event.getY() - downY) > 4 * touchSlop;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                hint.setVisibility(VISIBLE);
                // These hint texts are fixed strings here, where the library takes its labels from
                // its own string resources.
                hint.setText(far ? "松开刷新" : pulling > 0 ? "下拉刷新" : "上拉加载更多");
                break;
            case MotionEvent.ACTION_UP:
                if (far && listener != null) {
                    refreshing = true;
                    hint.setText("正在加载…");
                    if (pulling > 0) {
                        listener.onPullDownToRefresh(this);
                    } else {
                        listener.onPullUpToRefresh(this);
                    }
                } else {
                    hint.setVisibility(GONE);
                }
                pulling = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                hint.setVisibility(GONE);
                pulling = 0;
                break;
        }
        return true;
    }
}

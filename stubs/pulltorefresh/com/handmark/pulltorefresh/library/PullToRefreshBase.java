// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase: the pull-to-refresh library is
// not served here. A LinearLayout around one scrolling view that tells its OnRefreshListener when
// the user pulls from the end of that view: either the user's scroll reaches the end (subclass
// calls onScrolledToEnd) or the user drags upward by PULL_DISTANCE_DP or more while the view is
// already at its end. isRefreshing() is true from the pull until onRefreshComplete(). No pull
// indicator is drawn.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** Upward drag, in dp, that counts as a pull when the view is already at its end. */
    static final int PULL_DISTANCE_DP = 40;

    /**
     * Only two modes here; the library's Mode also has PULL_FROM_START, BOTH and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        DISABLED,
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final T refreshableView;
    /**
     * Starts at PULL_FROM_END here, whereas the library defaults to PULL_FROM_START.
     */
    private Mode mode = Mode.PULL_FROM_END;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean touching;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds the wrapped view; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its end (nothing more to scroll to). */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Only clears the flag here; in the library it also resets and hides the loading layout.
     */
    public final void onRefreshComplete() {
        refreshing = false;
    }

    /** Whether a finger is on the wrapped view (set by trackTouch). */
    protected final boolean isTouching() {
        return touching;
    }

    /**
     * Subclasses feed the wrapped view's touch events here (before the view handles them). An
     * upward drag of PULL_DISTANCE_DP or more while the view is at its end is a pull.
     */
    protected final void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pullPx = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (touching && downY - ev.getY() >= pullPx && isReadyForPullEnd()) {
                    touching = false; // one pull per gesture
                    pulledFromEnd();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            default:
                break;
        }
    }

    /** Subclasses call this when a user scroll (touch or fling) has just reached the end. */
    protected final void onScrolledToEnd() {
        // Reaching the end by scrolling counts as a pull here; the library needs an overscroll
        // drag past its loading layout.
        pulledFromEnd();
    }

    private void pulledFromEnd() {
        if (mode != Mode.PULL_FROM_END || refreshing || onRefreshListener == null) {
            return;
        }
        refreshing = true;
        final OnRefreshListener<T> listener = onRefreshListener;
        // Posted, so the listener does not change the adapter in the middle of a scroll.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRefresh(PullToRefreshBase.this);
            }
        });
    }
}

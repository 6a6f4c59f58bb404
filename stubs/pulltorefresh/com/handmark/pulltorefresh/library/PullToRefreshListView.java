// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView: the pull-to-refresh
// library is not served here. Wraps a ListView that has one empty, unselectable header row, so
// adapter item i is list position i + 1 (ListPanelActivity subtracts 1). A pull from the end is the
// user scrolling (touch or fling) the list until its last row shows, or dragging upward while the
// list already shows its end (see PullToRefreshBase).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private boolean lastRowShown;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                trackTouch(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        // The header stays empty here; in the library this header row holds the loading indicator.
        list.addHeaderView(new FrameLayout(context), null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                boolean shown = totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount;
                boolean byUser = scrollState != SCROLL_STATE_IDLE || isTouching();
                if (shown && !lastRowShown && byUser) {
                    onScrolledToEnd();
                }
                lastRowShown = shown;
            }
        });
        return list;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollList(1);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}

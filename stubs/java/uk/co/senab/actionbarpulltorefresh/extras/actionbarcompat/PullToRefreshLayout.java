/* Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh, not served): only what the app calls.
 * A FrameLayout around the list: a downward drag while its content is scrolled to the top starts a refresh,
 * shows the header layout from the Options and calls the OnRefreshListener. */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private OnRefreshListener listener;
    private boolean pullable;
    private View header;
    private boolean refreshing;
    private float startY;
    private boolean pullCandidate;
    private final float threshold;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 48 * context.getResources().getDisplayMetrics().density;
    }

    /** Called by ActionBarPullToRefresh.SetupWizard.setup. */
    public void setup(Activity activity, Options options, OnRefreshListener listener, boolean allChildrenArePullable) {
        this.listener = listener;
        this.pullable = allChildrenArePullable;
        if (header != null) {
            removeView(header);
            header = null;
        }
        if (options != null && options.headerLayout != 0) {
            header = LayoutInflater.from(activity).inflate(options.headerLayout, this, false);
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
            header.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (header != null) {
            header.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handlePull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keep receiving the gesture when no child took the DOWN (e.g. an empty list).
        return handlePull(ev) || (pullCandidate && ev.getActionMasked() != MotionEvent.ACTION_UP);
    }

    /** Returns true once the gesture became a pull that started a refresh. */
    private boolean handlePull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pullCandidate = pullable && listener != null && !refreshing && !contentCanScrollUp(this);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pullCandidate && ev.getY() - startY > threshold) {
                    pullCandidate = false;
                    setRefreshing(true);
                    listener.onRefreshStarted(this);
                    return true;
                }
                return false;
            default:
                pullCandidate = false;
                return false;
        }
    }

    private boolean contentCanScrollUp(View view) {
        if (view == header || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view != this && view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contentCanScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}

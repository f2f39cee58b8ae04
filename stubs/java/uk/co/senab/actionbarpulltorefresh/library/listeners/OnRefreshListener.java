/* Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh, not served): only what the app calls. */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when the user pulled the given view down far enough. */
    void onRefreshStarted(View view);
}

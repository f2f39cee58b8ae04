/* Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh, not served): only what the app calls. */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
    /** Layout resource shown while refreshing, 0 for none. */
    public int headerLayout;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder headerLayout(int layoutId) {
            options.headerLayout = layoutId;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}

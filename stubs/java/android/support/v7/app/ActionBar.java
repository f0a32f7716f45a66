// Stand-in for appcompat-v7's ActionBar: passes each call to the platform action bar,
// and does nothing when the activity has none.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        if (platformBar != null) {
            platformBar.setDisplayShowHomeEnabled(showHome);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (platformBar != null) {
            platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setIcon(int resId) {
        if (platformBar != null) {
            platformBar.setIcon(resId);
        }
    }
}

// Stand-in for appcompat-v7's ActionBarActivity: a platform Activity whose support
// action bar hands its calls to the platform action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Never null here; appcompat returns null when the activity has no action bar.
        return new ActionBar(getActionBar());
    }
}

/* Stand-in for the obfuscated support-library AppCompatActivity: hands on the platform action bar. */
package android.support.v7.app;

import android.app.ActionBar;

public class c extends android.support.v4.app.g {

    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}

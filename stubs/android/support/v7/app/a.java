/* Stand-in for the obfuscated support-library ActionBar: its subtitle, on the platform action bar. */
package android.support.v7.app;

import android.app.ActionBar;

public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(int resId) {
        actionBar.setSubtitle(resId);
    }

    public void a(CharSequence subtitle) {
        actionBar.setSubtitle(subtitle);
    }

    public CharSequence a() {
        return actionBar.getSubtitle();
    }
}

/* Stand-in for the obfuscated support-library FragmentActivity: the platform Activity. */
package android.support.v4.app;

public class g extends android.app.Activity {
}

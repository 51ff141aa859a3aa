/* Stand-in for the ads SDK's banner view: the ad service is not rebuilt, so it shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(c_2 request) {
    }

    public void setAdListener(a_2 listener) {
    }
}

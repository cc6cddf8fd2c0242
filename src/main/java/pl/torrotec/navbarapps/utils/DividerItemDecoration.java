package pl.torrotec.navbarapps.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The support library's vertical divider, drawn with the given drawable.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int drawableRes) {
        // drawableRes must name a drawable resource; a missing one throws.
        super(context, VERTICAL);
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}

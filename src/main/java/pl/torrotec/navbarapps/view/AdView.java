/*
 * Shows one randomly chosen promotion card and opens that app's store page when it is tapped. Once
 * the child views are bound, showRandomAd picks an index and uses it to set the background, the
 * HTML description, the icon and the target package name. It then sets padding and gravity and
 * registers the view as its own click listener. A tap builds a store intent from packageName,
 * which only showRandomAd assigns, so binding must happen before any click can reach a real
 * package.
 */
package pl.torrotec.navbarapps.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;

@EViewGroup(R.layout.view_ad)
public class AdView extends LinearLayout implements View.OnClickListener {

    @ViewById
    ImageView icon;
    @ViewById
    TextView description;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    void showRandomAd() {
        Random random = new Random();
        String[] descriptions = getResources().getStringArray(R.array.ad_descriptions);
        int[] icons = new int[] { R.drawable.ic_adapticons, R.drawable.ic_mixer };
        String[] packageNames = new String[] {
                "com.example.adapticons",
                "com.example.iconpackmixer"
        };
        int[] backgrounds = new int[] { R.drawable.background_ad_adapticons, R.drawable.background_ad_mixer };

        // nextInt returns 0 to length minus one, and that one index reads all four parallel
        // arrays, so they must keep the same length and order; for example, number 1 takes the
        // second entry of each.
        int number = random.nextInt(descriptions.length);
        String desc = descriptions[number];
        int iconRes = icons[number];
        int background = backgrounds[number];
        packageName = packageNames[number];

        setBackgroundResource(background);
        // The description string is parsed as HTML, so its markup is rendered rather than shown as
        // literal tags.
        description.setText(Html.fromHtml(desc));
        icon.setImageResource(iconRes);

        // Horizontal padding is three pixels larger than vertical padding: if padding_16 resolves
        // to 48 px, the sides get 51 and the top and bottom get 48.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_16) + 3;
        int paddingSmall = getResources().getDimensionPixelSize(R.dimen.padding_16);
        setPadding(padding, paddingSmall, padding, paddingSmall);
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        setOrientation(HORIZONTAL);
    }

    /**
     * Null until showRandomAd assigns it; both store URIs append it as is.
     */
    String packageName = null;

    void launchIntent(Intent intent) {
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // needs the NEW_TASK flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
    @Override
    public void onClick(View view) {
        try {
            // The market: scheme is tried first; if no app handles it, the
            // ActivityNotFoundException falls through to the web store address. Any failure of
            // that second launch is caught by the outer block and only printed.
            try {
                launchIntent(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)
                ));
            }catch (ActivityNotFoundException e) {
                launchIntent(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

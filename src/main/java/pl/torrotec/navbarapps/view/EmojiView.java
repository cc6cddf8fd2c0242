/*
 * Displays up to four emojis from an EmojiPreferencesData in a row or a column, with their size
 * and spacing taken from the preferences. updateOrientation reads the display rotation, picks the
 * layout direction and then calls updateEmojis. updateEmojis sets text, visibility and size, then
 * has applyMargins space the visible items. The rotation and stayHorizontal used there also decide
 * which margin applyMargins sets, and stayHorizontal survives an instance-state save and restore.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.EmojiPreferencesData;

@EViewGroup(R.layout.view_emoji)
public class EmojiView extends LinearLayout {
    @ViewById
    TextView emoji1Text;
    @ViewById
    TextView emoji2Text;
    @ViewById
    TextView emoji3Text;
    @ViewById
    TextView emoji4Text;
    /**
     * Null until setEmojiPreferencesData is called; while it is null, updateEmojis and
     * applyMargins leave the views unchanged.
     */
    EmojiPreferencesData preferencesData;

    /**
     * The display rotation cached by updateOrientation and reused by applyMargins, so margins
     * follow the last orientation that was read.
     */
    int rotation;
    boolean stayHorizontal = false;
    boolean isTablet = false;

    public EmojiView(Context context) {
        super(context);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterViews
    public void updateOrientation() {
        if (getContext() == null)
            return;
        rotation =
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // A row is used on tablets, when forced horizontal, or at rotations 0 and 180. Rotations
        // 90 and 270 on phones give a column.
        if (isTablet || stayHorizontal || rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) {
            setOrientation(LinearLayout.HORIZONTAL);
        } else {
            setOrientation(LinearLayout.VERTICAL);
        }
        // Turns off child and outline clipping so that glyphs larger than their boxes are not cut
        // off.
        setClipChildren(false);
        setClipToOutline(false);
        setGravity(Gravity.CENTER);
        updateEmojis();
    }

    void applyMargins(TextView textView) {
        if (textView == null)
            return;
        if (preferencesData == null)
            return;
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        int margins = preferencesData.getMargins();

        // A view gets spacing only if some later view is visible, so the last emoji shown has
        // none; with emoji3 and emoji4 gone, for example, emoji2 gets 0. emoji4 is never passed
        // here, so its margins are never set.
        if (textView == emoji1Text) {
            if (emoji2Text.getVisibility() == View.GONE && emoji3Text.getVisibility() == View.GONE && emoji4Text.getVisibility() == View.GONE) {
                margins = 0;
            }
        } else if (textView == emoji2Text) {
            if (emoji3Text.getVisibility() == View.GONE && emoji4Text.getVisibility() == View.GONE) {
                margins = 0;
            }
        } else if (textView == emoji3Text) {
            if (emoji4Text.getVisibility() == View.GONE) {
                margins = 0;
            }
        }

        // Spacing goes along the layout axis: a right margin in a row and a bottom margin in a
        // column. The other margin is reset to 0 in case the orientation has changed.
        if (isTablet || stayHorizontal || rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) {
            layoutParams.rightMargin = margins;
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = margins;
        }
        textView.setLayoutParams(layoutParams);
    }

    void updateEmojis() {
        if (getContext() == null)
            return;
        // emoji1Text is null until the layout is bound, so calls made before inflation do nothing.
        if (emoji1Text == null)
            return;
        if (preferencesData == null)
            return;
        emoji1Text.setText(preferencesData.getEmoji1().getEmoji());
        emoji2Text.setText(preferencesData.getEmoji2().getEmoji());
        emoji3Text.setText(preferencesData.getEmoji3().getEmoji());
        emoji4Text.setText(preferencesData.getEmoji4().getEmoji());

        // Visibility is set before applyMargins runs, because the margins depend on which later
        // emojis are shown.
        emoji1Text.setVisibility(preferencesData.getEmoji1().isEnabled() ? View.VISIBLE : View.GONE);
        emoji2Text.setVisibility(preferencesData.getEmoji2().isEnabled() ? View.VISIBLE : View.GONE);
        emoji3Text.setVisibility(preferencesData.getEmoji3().isEnabled() ? View.VISIBLE : View.GONE);
        emoji4Text.setVisibility(preferencesData.getEmoji4().isEnabled() ? View.VISIBLE : View.GONE);

        // The text size in pixels is the preference size plus the emoji_min_size resource. If that
        // minimum were 24, a size of 12 would give 36 px, and a size of 0 still gives the minimum.
        emoji1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, preferencesData.getSize() +
                getResources().getInteger(R.integer.emoji_min_size));
        emoji2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, preferencesData.getSize() +
                getResources().getInteger(R.integer.emoji_min_size));
        emoji3Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, preferencesData.getSize() +
                getResources().getInteger(R.integer.emoji_min_size));
        emoji4Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, preferencesData.getSize() +
                getResources().getInteger(R.integer.emoji_min_size));
        applyMargins(emoji1Text);
        applyMargins(emoji2Text);
        applyMargins(emoji3Text);
    }

    public boolean isStayHorizontal() {
        return stayHorizontal;
    }

    public EmojiPreferencesData getEmojiPreferencesData() {
        return preferencesData;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restores stayHorizontal first, which reorients the view, then unwraps the framework's
        // own state. Any state that isn't such a Bundle goes to super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setStayHorizontal(bundle.getBoolean("stayHorizontal"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The framework state is wrapped in a Bundle under superState, next to the stayHorizontal
        // flag; these are the keys onRestoreInstanceState reads back.
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("stayHorizontal", stayHorizontal);
        return bundle;
    }

    public void setEmojiPreferencesData(EmojiPreferencesData data) {
        preferencesData = data;
        updateEmojis();
    }

    public void setStayHorizontal(boolean stayHorizontal) {
        // Setting the flag recomputes the orientation, and through it the emojis and margins.
        this.stayHorizontal = stayHorizontal;
        updateOrientation();
    }
}

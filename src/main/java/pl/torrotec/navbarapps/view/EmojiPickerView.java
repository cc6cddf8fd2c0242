/*
 * Shows the chosen emoji with its name, a number and an enabled box, and opens a dialog with a
 * grid of emojis when tapped. A tap builds the dialog views and the grid layout manager.
 * showLoading then hides the grid and starts loadEmojis, which reads emojis.json, filters it and
 * hands the result to showGrid. A pick arrives through onColorChanged, which closes the dialog,
 * updates selectedEmoji and reports it to the EmojiChangedListener; the enabled box reports its
 * changes the same way. refresh copies selectedEmoji and number into the text views and needs the
 * views to be bound first.
 */
package pl.torrotec.navbarapps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.ui.adapters.EmojiAdapter;
import pl.torrotec.navbarapps.model.EmojiData;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

@EViewGroup(R.layout.view_emoji_picker)
public class EmojiPickerView extends LinearLayout implements View.OnClickListener, OnColorChangedListener {
    @ViewById
    TextView emojiText;
    @ViewById
    TextView nameText;
    @ViewById
    TextView numberText;
    @ViewById
    CheckBox enabledCheckBox;

    /**
     * Set by onClick from the dialog's layout and null until the dialog has been opened once,
     * which showGrid checks before using them.
     */
    View progressView;
    View contentView;

    CheckBox popularCheckBox;
    RecyclerView recyclerView;
    Gson gson = new Gson();

    EmojiChangedListener emojiChangedListener;

    /**
     * The entry shown in the header views and passed to the listener. It is null until
     * setSelectedEmoji or a pick, and while it is null both refresh and the enabled box do
     * nothing.
     */
    EmojiData selectedEmoji;
    int number;
    AlertDialog dialog;

    /**
     * Created in onClick with 4 columns. showGrid installs its span lookup on it, so the dialog
     * has to be opened before a grid can be shown.
     */
    GridLayoutManager layoutManager;
    Paint paint = new Paint();
    /**
     * The filtered list last given to showGrid; onColorChanged indexes into it by grid position.
     */
    EmojiData[] emojis;

    public EmojiPickerView(Context context) {
        super(context);
    }

    public EmojiPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EmojiPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterViews
    void init() {
        // Padding goes on the left, top and bottom only, with none on the right.
        setPadding(getResources().getDimensionPixelSize(R.dimen.emoji_picker_padding),
                getResources().getDimensionPixelSize(R.dimen.emoji_picker_padding), 0,
                getResources().getDimensionPixelSize(R.dimen.emoji_picker_padding));
        // A divider drawable is drawn between the children but not at the ends.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.divider_clean_16dp));
        setOrientation(LinearLayout.HORIZONTAL);
        // A tap anywhere on this view opens the picker dialog through onClick.
        setOnClickListener(this);

        // refresh calls setChecked, and if that changes the box this listener runs as well, so the
        // current emoji is reported to the listener again.
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (selectedEmoji == null)
                    return;
                selectedEmoji.setEnabled(checked);
                if (emojiChangedListener != null)
                    emojiChangedListener.onEmojiChanged(selectedEmoji, EmojiPickerView.this);
            }
        });
        refresh();
    }

    @Override
    public void onColorChanged(int index) {
        // Closes the picker before switching. The old selection's enabled flag is carried over to
        // the new one, so picking another emoji keeps the box state: with a disabled emoji
        // selected and index 5 picked, emojis[5] becomes disabled too.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (selectedEmoji != null)
            emojis[index].setEnabled(selectedEmoji.isEnabled());
        selectedEmoji = emojis[index];
        refresh();
        if (emojiChangedListener != null) {
            emojiChangedListener.onEmojiChanged(selectedEmoji, this);
        }
    }

    @UiThread
    void showEmojis(EmojiData[] emojis) {
    }

    boolean canDisplay(String s) {
        try {
            // Paint.hasGlyph exists only from API 23; older runtimes throw NoSuchMethodError and
            // fall back to the width check.
            return paint.hasGlyph(s);
        } catch (NoSuchMethodError e) {
            // Without hasGlyph, compare the width against a known emoji
            return paint.measureText(s) < paint.measureText("\ud83d\udc27") * 1.25;
        }
    }

    @UiThread
    void refresh() {
        // With nothing selected, the views keep whatever text they had before.
        if (selectedEmoji == null)
            return;
        if (selectedEmoji.getEmoji() != null)
            emojiText.setText(selectedEmoji.getEmoji());
        else
            emojiText.setText("-");
        // The name is shown in sentence case, so "GRINNING FACE" becomes "Grinning face". A
        // missing name shows three dashes and a missing emoji shows one dash.
        if (selectedEmoji.getName() != null) {
            String temp = selectedEmoji.getName();
            temp = temp.substring(0, 1).toUpperCase() + temp.substring(1).toLowerCase();
            nameText.setText(temp);
        } else
            nameText.setText("---");
        numberText.setText(number + "");
        enabledCheckBox.setChecked(selectedEmoji.isEnabled());
    }

    @UiThread
    void showGrid(final EmojiData[] emojis) {
        // Returns early before the dialog exists, because the dialog views and the layout manager
        // are only created in onClick.
        if (recyclerView == null || progressView == null)
            return;
        if (getContext() == null)
            return;

        this.emojis = emojis;
        // Headers and null entries span all 4 columns and so get a full-width row, while emoji
        // entries take one cell. A position outside the array gets 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (i >= 0 && i <= emojis.length - 1) {
                    EmojiData data = emojis[i];
                    if (data != null && !data.isHeader()) {
                        return 1;
                    }
                    return 4;
                }
                return 1;
            }
        });

        EmojiAdapter adapter = new EmojiAdapter(getContext(), emojis, this);
        recyclerView.setAdapter(adapter);
        // Progress is swapped for the grid only after the adapter has been set.
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @UiThread
    void showLoading() {
        // Called on first open and whenever the popular box changes. The grid stays hidden until
        // loadEmojis finishes and calls showGrid.
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        loadEmojis();
    }

    @Background
    void loadEmojis() {
        // If an exception is thrown while loading, it is printed and showGrid is not called, so
        // the dialog stays on its progress view.
        try {
            EmojiData[] emojis = getEmojiData();
            ArrayList<EmojiData> allData = new ArrayList<>();
            for (EmojiData data : emojis) {
                // Headers are kept without a glyph check. Emoji entries are dropped when they have
                // no text or when the font can't draw them.
                if (data == null || (!data.isHeader() && (data.getEmoji() == null ||
                        !canDisplay(data.getEmoji()))))
                    continue;
                // With the popular box checked, every entry not marked popular is dropped, headers
                // included.
                if (popularCheckBox.isChecked()) {
                    if (!data.isPopular()) {
                        continue;
                    }
                }
                allData.add(data);
            }

            emojis = allData.toArray(new EmojiData[allData.size()]);
            if (emojis != null) {
                showGrid(emojis);
            } else {
                showEmojis(emojis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabledChecked() {
        return enabledCheckBox.isChecked();
    }


    public EmojiChangedListener getEmojiChangedListener() {
        return emojiChangedListener;
    }

    EmojiData[] getEmojiData() {
        try {
            StringBuilder buf = new StringBuilder();
            // Reads the bundled emojis.json asset as UTF-8, joins its lines without separators and
            // parses the result with Gson into an array. Any failure prints the stack trace and
            // returns null.
            InputStream json = getContext().getAssets().open("emojis.json");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
            return gson.fromJson(buf.toString(), EmojiData[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getNumber() {
        return number;
    }

    public EmojiData getSelectedEmoji() {
        return selectedEmoji;
    }

    @Override
    public void onClick(View view) {
        // Each tap inflates a fresh dialog layout and rebinds the dialog fields and layoutManager
        // to it, so they always refer to the latest dialog.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_emojipicker,
                null);
        progressView = customView.findViewById(R.id.progressBar);
        contentView = customView.findViewById(R.id.content);

        popularCheckBox = customView.findViewById(R.id.checkBoxPopular);
        recyclerView = customView.findViewById(R.id.recyclerView);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        DividerItemDecoration divider_w = new DividerItemDecoration(getContext(),
                DividerItemDecoration.HORIZONTAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.divider_custom_images));
        divider_w.setDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.divider_custom_images_w));

        recyclerView.setHasFixedSize(true);


        // 4 columns, matching the full-row span of 4 that showGrid gives to headers.
        recyclerView.setLayoutManager(layoutManager = new GridLayoutManager(getContext(), 4));

        // The two decorations draw separators below and beside each grid cell.
        recyclerView.addItemDecoration(divider);
        recyclerView.addItemDecoration(divider_w);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.emoji_pick);
        builder.setView(customView);
        dialog = builder.create();
        dialog.show();
        // The popular box listener is attached only after the dialog is shown, and each toggle
        // reloads and refilters the list.
        popularCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                showLoading();
            }
        });
        showLoading();
    }

    public void setEmojiChangedListener(EmojiChangedListener emojiChangedListener) {
        this.emojiChangedListener = emojiChangedListener;
    }

    public void setEnabledEmoji(boolean enabled) {
        // Goes through the box, so when the state changes its listener updates selectedEmoji and
        // notifies the listener.
        enabledCheckBox.setChecked(enabled);
    }

    public void setNumber(int number) {
        this.number = number;
        refresh();
    }

    public void setSelectedEmoji(EmojiData data) {
        selectedEmoji = data;
        refresh();
    }

    /**
     * Receives the emoji after a pick in the grid or a change to its enabled flag, together with
     * the picker it came from.
     */
    public interface EmojiChangedListener {
        void onEmojiChanged(EmojiData newEmojiData, EmojiPickerView emojiPickerView);
    }
}

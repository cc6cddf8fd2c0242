/*
 * A horizontal row that shows one feature's icon, title and subtitle with either a check box or a
 * radio button, persists changes to preferences and announces them by local broadcast. Attributes
 * are read into fields in the constructor, and updateViews copies them into the child views once
 * those are bound. Each path that sets one control also sets the other, but only the visible one
 * has this row as its listener, so each change is handled once. The title text, compared with
 * localized strings while ignoring case, decides which settings screen opens and which preference
 * is written.
 */
package pl.torrotec.navbarapps.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.AppStyles;
import pl.torrotec.navbarapps.MainActivity_;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.settings.ActiveAppColorActivity_;
import pl.torrotec.navbarapps.settings.BatteryActivity_;
import pl.torrotec.navbarapps.settings.EmojiActivity_;
import pl.torrotec.navbarapps.settings.MusicEqualizerActivity_;
import pl.torrotec.navbarapps.utils.Preferences;

@EViewGroup(R.layout.view_featureview)
public class FeatureView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	@ViewById
	ImageView iconView;

	@ViewById
	TextView titleView, subtitleView;

	@ViewById
	RadioButton radioButton;

	@ViewById
	CheckBox checkBox;

	@ViewById
	View expertsView;

	@Pref
	Preferences prefs;

	/**
	 * hasCheckBox picks which control is shown. fadeExperts chooses between fading expertsView
	 * with the checked state and hiding it.
	 */
	boolean hasCheckBox = false, enabled = true, fadeExperts = true;
	String title, subtitle;
	/**
	 * 0 means no drawable, and an imageResId of 0 hides the icon.
	 */
	int imageResId, checkedImageResId;

	public FeatureView(Context context)
	{
		super(context);
		readAttributes(null);
	}

	public FeatureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(attrs);
	}

	public FeatureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/**
	 * Runs after binding. Both controls get the stored state before a listener is attached, so
	 * setup does not fire onCheckedChanged. Disabled rows get no listener and are made
	 * non-clickable.
	 */
	@AfterViews
	void updateViews()
	{
		titleView.setText(title);
		subtitleView.setText(subtitle);

		if (imageResId == 0)
		{
			iconView.setVisibility(View.GONE);
		} else
		{
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(imageResId);
		}

		// Only one control is visible: the check box when hasCheckBox is set, otherwise the radio
		// button.
		checkBox.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);
		radioButton.setVisibility(hasCheckBox ? View.GONE : View.VISIBLE);

		checkBox.setChecked(checked);
		radioButton.setChecked(checked);

		if (isEnabled())
		{
			if (hasCheckBox)
				checkBox.setOnCheckedChangeListener(this);
			else
				radioButton.setOnCheckedChangeListener(this);
		} else
		{
			setClickable(false);
			setFocusable(false);
		}

		updateAppearance(false);
	}

	/**
	 * The hosting activity forwards its permission result here, and only request code 789 from
	 * onClick is handled. On a grant the preference is stored and both controls are checked, and
	 * the visible one then runs onCheckedChanged.
	 */
	public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case 789:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					prefs.edit().musicWidget().put(true).apply();
					checkBox.setChecked(true);
					radioButton.setChecked(true);
				}
			}
		}
	}

	/**
	 * Runs in every constructor, before the child views exist. Besides reading attributes it sets
	 * up the row itself: centred vertically, horizontal, with a divider drawable between children.
	 */
	void readAttributes(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.Styleables.FeatureView, 0, 0);

			hasCheckBox = a.getBoolean(3, false);
			enabled = a.getBoolean(0, true);
			fadeExperts = a.getBoolean(4, true);

			title = a.getString(6);
			subtitle = a.getString(5);
			imageResId = a.getResourceId(1, 0);
			checkedImageResId = a.getResourceId(2, 0);

			a.recycle();
		}

		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_clean_8dp));
		setShowDividers(SHOW_DIVIDER_MIDDLE);

		if (isEnabled())
			setOnClickListener(this);
	}

	/**
	 * Checked rows get full opacity, primary text colour, the checked icon and the circle
	 * background. Unchecked rows get half opacity, normal text colour, the plain icon and the
	 * black circle. The animate flag only affects the experts view, while the row's alpha always
	 * animates over 600 ms.
	 */
	void updateAppearance(boolean animate)
	{
		if (titleView == null)
			return;

		if (checked)
		{
			animate().alpha(1f).setDuration(600).start();
			titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
			subtitleView.setTextColor(getResources().getColor(R.color.colorPrimary));
			if (checkedImageResId != 0)
			{
				iconView.setImageResource(checkedImageResId);
			}
			iconView.setBackgroundResource(R.drawable.background_featureview_circle);
			if (fadeExperts)
			{
				expertsView.animate().alpha(1f).setDuration(600).start();
				// Pulse: scaleXBy and scaleYBy are relative, so shrinking by 0.5 and then growing
				// by 0.5 returns to the start. For example, the scale goes from 1.0 to 0.5 over
				// 200 ms and back to 1.0 over another 200 ms.
				if (animate)
					expertsView.animate().scaleXBy(-0.5f).scaleYBy(-0.5f).setDuration(200)
							.withEndAction(new Runnable()
							{
								@Override
								public void run()
								{
									expertsView.animate().scaleXBy(0.5f).scaleYBy(0.5f).setDuration(200).start();
								}
							}).start();
			} else
			{
				expertsView.setVisibility(View.GONE);
			}
		} else
		{
			animate().alpha(0.5f).setDuration(600).start();
			titleView.setTextColor(getResources().getColor(R.color.colorText));
			subtitleView.setTextColor(getResources().getColor(R.color.colorText));
			if (imageResId != 0)
			{
				iconView.setImageResource(imageResId);
			}
			iconView.setBackgroundResource(R.drawable.background_featureview_circle_black);
			if (fadeExperts)
			{
				// Without animation the alpha is set at once, so the first layout of an unchecked
				// row shows no fade.
				if (animate)
					expertsView.animate().alpha(0.f).setDuration(600).start();
				else
					expertsView.setAlpha(0f);
			} else
			{
				expertsView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the settings screen for the title. The click is ignored while the experts view is at
	 * alpha 0, as it is for unchecked rows. Static colour and image need MainActivity_ as the
	 * host, and other titles do nothing.
	 */
	@Click
	void onSettingsClick()
	{
		if (expertsView.getAlpha() == 0f)
			return;

		if (title.equalsIgnoreCase(getContext().getString(R.string.active_app)))
			ActiveAppColorActivity_.intent(getContext()).start();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.music_widget)))
			MusicEqualizerActivity_.intent(getContext()).start();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.feature_emoji)))
			EmojiActivity_.intent(getContext()).start();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.static_color)))
		{
			if (getContext() != null && getContext() instanceof MainActivity_)
			{
				((MainActivity_) getContext()).openStaticColorSettings();
			}
		} else if (title.equalsIgnoreCase(getContext().getString(R.string.battery_percentage)))
			BatteryActivity_.intent(getContext()).start();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.image)))
		{
			if (getContext() != null && getContext() instanceof MainActivity_)
			{
				((MainActivity_) getContext()).openImageSettings();
			}
		}

	}

	/**
	 * The row's state, which the controls mirror. It is saved with the instance state.
	 */
	private boolean checked = false;

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Returns only the flag read from the attributes, not View's own enabled state.
	 */
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Listener of the visible control, skipped while the row is disabled or detached. It updates
	 * the state and appearance, tells the external listener, writes the preference that matches
	 * the title, and then broadcasts the title as shown with the new state under "turned".
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!isEnabled())
			return;

		if (!isAttachedToWindow())
			return;

		checked = isChecked;
		updateAppearance(true);

		if (checkedListener != null)
			checkedListener.onCheckedChanged(buttonView, isChecked);

		if (title.equalsIgnoreCase(getContext().getString(R.string.battery_percentage)))
			prefs.edit().batteryPercentage().put(isChecked).apply();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.image)))
			prefs.edit().image().put(isChecked).apply();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.music_widget)))
			prefs.edit().musicWidget().put(isChecked).apply();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.feature_emoji)))
			prefs.edit().emoji().put(isChecked).apply();


		final Intent i = new Intent("onFeatureChange");
		i.putExtra("title", titleView.getText());
		i.putExtra("turned", isChecked);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
	}

	private CompoundButton.OnCheckedChangeListener checkedListener;

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.checkedListener = listener;
	}

	/**
	 * Row tap. A check box row toggles, while a radio row can only turn on, so tapping a selected
	 * radio row changes nothing and fires no callback. Turning the music widget on first needs
	 * RECORD_AUDIO. Without it, the request is made with code 789 and nothing changes until
	 * onPermissionResult. With a context that is not an Activity, that case does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (!isEnabled())
			return;

		// The check box is read even in radio rows; the two controls are set together, so it holds
		// the same state.
		if (title.equalsIgnoreCase(getContext().getString(R.string.music_widget)) && !checkBox.isChecked())
		{
			if (getContext() instanceof Activity)
			{
				Activity activity = (Activity) getContext();
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(activity,
							new String[]{Manifest.permission.RECORD_AUDIO},
							789);
					return;
				} else
				{
					checkBox.setChecked(!checkBox.isChecked());
					radioButton.setChecked(!radioButton.isChecked());
				}
			}
		} else
		{
			if (hasCheckBox)
			{
				checkBox.setChecked(!checkBox.isChecked());
				radioButton.setChecked(!radioButton.isChecked());
			} else
			{
				checkBox.setChecked(true);
				radioButton.setChecked(true);
			}
		}
	}

	/**
	 * Restores only the checked field from the Bundle made by onSaveInstanceState; other
	 * Parcelables go straight to the superclass.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			checked = bundle.getBoolean("isChecked");
			state = bundle.getParcelable("superState");
		}

		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the superclass state and the checked flag under "superState" and "isChecked".
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putBoolean("isChecked", checked);
		return bundle;
	}

	/**
	 * Posted so it runs later on the UI thread. The null checks let it run before the controls are
	 * bound, and updateAppearance then returns early. Once the row is bound and attached, a change
	 * to the visible control also runs onCheckedChanged, which writes the preference and
	 * broadcasts.
	 */
	public void setChecked(final boolean checked)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				FeatureView.this.checked = checked;

				if (checkBox != null)
					checkBox.setChecked(checked);
				if (radioButton != null)
					radioButton.setChecked(checked);
				updateAppearance(true);
			}
		});
	}
}

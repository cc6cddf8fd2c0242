/*
 * A card that shows one feature's title, subtitle and icon with an on/off switch and a settings
 * button, and turns switch changes into stored preferences and a local broadcast. Attribute values
 * are read in the constructor, before the child views exist; once the views are bound, updateViews
 * copies those values into them. A tap on the card flips the switch, and the switch callback
 * updates the checked flag and appearance, tells an optional external listener, writes the
 * preference chosen by the title and sends an "onFeatureChange" broadcast. The title text is the
 * key: settings navigation and preference writes both compare it, ignoring case, against localized
 * string resources.
 */
package pl.torrotec.navbarapps.view;

import android.Manifest;
import android.animation.ValueAnimator;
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
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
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
import pl.torrotec.navbarapps.settings.HideNavbarActivity;
import pl.torrotec.navbarapps.settings.HideNavbarActivity_;
import pl.torrotec.navbarapps.settings.MusicEqualizerActivity_;
import pl.torrotec.navbarapps.settings.OverlaysActivity_;
import pl.torrotec.navbarapps.utils.Preferences;

@EViewGroup(R.layout.view_featureview_header)
public class FeatureHeaderView extends CardView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	@ViewById
	ImageView iconView;

	@ViewById
	TextView titleView, subtitleView;

	@ViewById
	Switch toggle;

	@ViewById
	View settingsButton, expertsView;

	@Pref
	Preferences prefs;

	/**
	 * Defaults used when the view is built without attributes; readAttributes overwrites them from
	 * XML. forExperts only drives the visibility of expertsView.
	 */
	boolean hasToggle = false, enabled = true, fadeSettings = true, forExperts = false;
	String title, subtitle;
	/**
	 * Drawable resource ids where 0 means none. A 0 imageResId hides the icon, and a 0
	 * checkedImageResId leaves the current icon in place when checked.
	 */
	int imageResId, checkedImageResId;

	/**
	 * The card's elevation is animated between these two values over animDuration milliseconds,
	 * and the same duration drives the alpha fades.
	 */
	int animDuration = 300;
	float checkedElevation    = 14f;
	float uncheckedElevation  = 4f;
	/**
	 * Kept so that a new elevation animation can cancel one that is still running.
	 */
	ValueAnimator elevationAnimator;
	/**
	 * Optional extra observer, told after the card has updated itself but before the preference is
	 * written.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener;

	public FeatureHeaderView(Context context)
	{
		super(context);
		// No attribute set here, so every field keeps its declared default.
		readAttributes(null);
	}

	public FeatureHeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(attrs);
	}

	public FeatureHeaderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/**
	 * Runs once the child views are bound. The switch gets the stored state before this view
	 * becomes its listener, so the initial value causes no preference write or broadcast. A
	 * disabled card gets no switch listener and is made non-clickable.
	 */
	@AfterViews
	void updateViews()
	{
		titleView.setText(title);
		subtitleView.setText(subtitle);

		// A resource id of 0 means no icon was given, so the icon is removed from the layout
		// rather than left as an empty slot.
		if (imageResId == 0)
		{
			iconView.setVisibility(View.GONE);
		} else
		{
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(imageResId);
		}

		toggle.setChecked(checked);

		if (isEnabled())
		{
			toggle.setOnCheckedChangeListener(this);
		} else
		{
			setClickable(false);
			setFocusable(false);
		}

		expertsView.setVisibility(forExperts ? View.VISIBLE : View.GONE);

		updateAppearance(false);
	}

	/**
	 * The hosting activity has to forward its permission result here. Only request code 789, the
	 * code used in onClick, is handled. On a grant the music widget preference is set and the
	 * switch is checked, which then runs onCheckedChanged.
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
					toggle.setChecked(true);
				}
			}
		}
	}

	/**
	 * Called from every constructor, before any child view exists, so it only fills fields.
	 * Styleable index 0 is read as enabled, 1 as the icon, 2 as the checked icon, 3 as hasToggle,
	 * 4 as fadeSettings, 5 as the subtitle and 6 as the title. The card becomes its own click
	 * listener only when enabled.
	 */
	void readAttributes(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.Styleables.FeatureView, 0, 0);

			hasToggle = a.getBoolean(3, false);
			enabled = a.getBoolean(0, true);
			fadeSettings = a.getBoolean(4, true);

			title = a.getString(6);
			subtitle = a.getString(5);
			imageResId = a.getResourceId(1, 0);
			checkedImageResId = a.getResourceId(2, 0);

			// The TypedArray has to be recycled after reading and not used afterwards.
			a.recycle();
		}

		if (isEnabled())
			setOnClickListener(this);

		setRadius(getContext().getResources().getDimensionPixelSize(R.dimen.card_radius));
	}

	/**
	 * Animates card elevation and translationZ together, from the current elevation to the checked
	 * or unchecked target. A running animation is cancelled first and the new one starts from
	 * wherever that one stopped, so a quick toggle reverses smoothly. For example, unchecking
	 * halfway through a 4 to 14 rise starts a fresh 300 ms run from about 9 down to 4.
	 */
	void animateElevation(boolean animateUp)
	{
		if (elevationAnimator != null && elevationAnimator.isRunning())
		{
			elevationAnimator.cancel();
		}

		elevationAnimator = ValueAnimator.ofFloat(
				animateUp ? new float[]{getCardElevation(), checkedElevation}
						: new float[]{getCardElevation(), uncheckedElevation}
		);
		elevationAnimator.setDuration(animDuration);

		elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				setCardElevation((Float) animation.getAnimatedValue());
				setTranslationZ((Float) animation.getAnimatedValue());
			}
		});

		elevationAnimator.start();
	}

	/**
	 * Opens the settings screen that matches the title. While the settings button is fully
	 * transparent, as it becomes when the card is unchecked, the click is ignored. Static colour
	 * and image settings open only when the card sits in MainActivity_, and a title that matches
	 * none of the strings does nothing.
	 */
	@Click
	void onSettingsClick()
	{
		if (settingsButton.getAlpha() == 0f)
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
		} else if (title.equalsIgnoreCase(getContext().getString(R.string.overlays)))
			OverlaysActivity_.intent(getContext()).start();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.hide_navbar_title)))
		{
			HideNavbarActivity_.intentBuilder(getContext()).start();
		}

	}

	/**
	 * Fades the whole card to full or half opacity, swaps the icon, shows or hides the settings
	 * button by alpha, and then animates the elevation. Returns early if the views are not bound
	 * yet.
	 */
	void updateAppearance(boolean animate)
	{
		if (titleView == null)
			return;

		if (checked)
		{
			animate().alpha(1f).setDuration(animDuration).start();
			if (checkedImageResId != 0)
			{
				iconView.setImageResource(checkedImageResId);
			}

			// With fadeSettings off, the settings button is removed in both states rather than
			// faded.
			if (!fadeSettings)
			{
				settingsButton.setVisibility(View.GONE);
			} else
			{
				settingsButton.animate().alpha(1f).setDuration(animDuration).start();
			}
		} else
		{
			animate().alpha(0.5f).setDuration(animDuration).start();
			if (imageResId != 0)
			{
				iconView.setImageResource(imageResId);
			}

			if (!fadeSettings)
			{
				settingsButton.setVisibility(View.GONE);
			} else
			{
				settingsButton.animate().alpha(0f).setDuration(animDuration).start();
			}
		}

		animateElevation(checked);
	}

	/**
	 * The card's state, which the switch mirrors. It is saved and restored with the instance
	 * state.
	 */
	private boolean checked = false;

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Returns only the flag read from the attributes and ignores View's own enabled state, so
	 * setEnabled does not change what this reports.
	 */
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Switch callback. The checked flag and appearance are updated first, then the external
	 * listener is told, then the preference for the matching title is written, and last the
	 * broadcast is sent. Titles without a preference branch still broadcast.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!isEnabled())
			return;

		// Switch changes made while the view is detached leave checked, the preferences and the
		// broadcast untouched.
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
		else if (title.equalsIgnoreCase(getContext().getString(R.string.overlays)))
			prefs.edit().overlays().put(isChecked).apply();
		else if (title.equalsIgnoreCase(getContext().getString(R.string.hide_navbar_title)))
		{
			prefs.edit().hideNavbarEnabled().put(isChecked).apply();
			// Runs after the write, so the prefs passed in already hold the new value, because
			// SharedPreferences.apply updates memory at once.
			HideNavbarActivity.applyPolicy(getContext(), prefs);
		}


		// A local broadcast only. Receivers in this process that are registered for this action
		// get the title as shown and the new state under "turned".
		final Intent i = new Intent("onFeatureChange");
		i.putExtra("title", titleView.getText());
		i.putExtra("turned", isChecked);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
	}


	/**
	 * Card tap: flips the switch, which then runs onCheckedChanged. Turning the music widget on
	 * first needs RECORD_AUDIO. Without it, the permission is requested with code 789 and the
	 * switch stays off until onPermissionResult sees a grant. If the context is not an Activity,
	 * tapping an off music widget does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (!isEnabled())
			return;

		if (title.equalsIgnoreCase(getContext().getString(R.string.music_widget)) && !toggle.isChecked())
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
					toggle.setChecked(!toggle.isChecked());
				}
			}
		} else
		{
			toggle.setChecked(!toggle.isChecked());
		}
	}

	/**
	 * Reads back the Bundle made by onSaveInstanceState; any other Parcelable goes straight to the
	 * superclass. Only the checked field is restored here, and the switch and appearance are left
	 * as they are.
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
	 * Wraps the superclass state in a Bundle so the checked flag travels with it under
	 * "isChecked".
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
	 * Posted to the view's message queue, so it runs later on the UI thread. Setting the switch
	 * fires onCheckedChanged when the value changes and the view is attached, so a change made in
	 * code also writes the preference and broadcasts.
	 */
	public void setChecked(final boolean checked)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				FeatureHeaderView.this.checked = checked;
				toggle.setChecked(checked);
				updateAppearance(true);
			}
		});
	}

	/**
	 * Stores the flag for updateViews and applies it at once if the views are already bound.
	 */
	public void setForExperts(boolean expert)
	{
		this.forExperts = expert;

		if (expertsView != null)
		{
			expertsView.setVisibility(expert ? View.VISIBLE : View.GONE);
		}
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.checkedListener = listener;
	}
}

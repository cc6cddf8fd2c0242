/*
 * Picks a navigation bar color for whichever app comes to the foreground and passes it to one
 * listener. Foreground changes arrive through appChanged (RecentUseBean's poller calls it with no
 * class name), which filters blacklisted and keyboard packages, reports overlay screens, and hands
 * the package to findAndUseColor on a background thread. That lookup's color reaches the listener
 * through useColor on the UI thread. The blacklist is read from shared preferences at setup and
 * again on each local refresh broadcast, and the detectionMode preference decides whether
 * RecentUseBean polls.
 */
package pl.torrotec.navbarapps.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.service.AccessibilityDetectingService;
import pl.torrotec.navbarapps.service.ColoringNavigationBarService_;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.utils.AppColorManager;

@EBean(scope = EBean.Scope.Singleton)
public class ActiveColoringBean {
	public enum ColorDetectionMethod {MethodAccessibility, MethodTasks}
	public enum ColorPickMethod {ColorPackage}
	private ColorPickMethod colorPickMethod = ColorPickMethod.ColorPackage;
	/**
	 * Stays MethodTasks until checkAppDetectionMethod runs; RecentUseBean reads it while being
	 * built, so polling begins on this default.
	 */
	private ColorDetectionMethod colorDetectionMethod = ColorDetectionMethod.MethodTasks;
	private ColorEventListener colorEventListener = null;
	/**
	 * Shared across the process and holds up to 10 recently colored packages; the writes below
	 * synchronize on the list itself.
	 */
	public static ArrayList<String> lastUsedApps = new ArrayList<>();
	@RootContext Context context;
	@Bean RecentUseBean recentUseBean;

	@Pref Preferences preferences;
	AppColorManager colorUtils;
	private ArrayList<String> disabledPackages = null;
	private String currentPackage = null;
	private String currentClass = null;
	/**
	 * colorUtils is created first because any appChanged call that follows ends in
	 * findAndUseColor, which needs it.
	 */
	@AfterInject void afterInject(){
		colorUtils = new AppColorManager(context, preferences);
		//start service
		if(!ColoringNavigationBarService_.isRunning){
			// The overlay service is started below Android M unconditionally, and from M on only
			// when overlay permission is granted; otherwise it stays stopped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Intent intentService = new Intent(context, ColoringNavigationBarService_.class);
				context.startService(intentService);
			}else if(Settings.canDrawOverlays(context)){
				Intent intentService = new Intent(context, ColoringNavigationBarService_.class);
				context.startService(intentService);
			}
		}

		readSharedPreferences();
		LocalBroadcastManager.getInstance(context).registerReceiver(onBlacklistChange, new IntentFilter("BROADCAST_BLACKLIST_REFRESH"));
		checkAppDetectionMethod();
	}

	/**
	 * Acts only on a non-null package missing from the blacklist; a null blacklist blocks nothing.
	 * Any exception is printed and dropped.
	 */
	public void appChanged(String packageName,String className) {

		if (packageName != null && (currentPackage == null ||currentClass==null||!currentPackage.equalsIgnoreCase(packageName)) && (disabledPackages == null || !disabledPackages.contains(packageName))) {
			try {
				// The overlay flag is true for a settings AlertDialog or the package installer,
				// false for anything else; RecentUseBean passes no class name, so its calls can
				// only match the installer.
				if((packageName.equals("com.android.settings") && className != null && className.equals("android.app.AlertDialog")) || packageName.equals("com.google.android.packageinstaller")){
					if (colorEventListener != null)
						colorEventListener.onOverlayEvent(true);
				}else {
					if (colorEventListener != null)
						colorEventListener.onOverlayEvent(false);
				}
				String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

				// The keyboard's package is skipped so that showing the input method does not
				// recolor the bar. With no DEFAULT_INPUT_METHOD no package is the keyboard.
				if(defaultInputMethod == null || !defaultInputMethod.contains(packageName)) {
					findAndUseColor(packageName);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Stopping the poller first keeps at most one loop alive; a detectionMode of 1 restarts it
	 * under MethodTasks, and any other value selects MethodAccessibility and leaves polling off.
	 */
	@UiThread public void checkAppDetectionMethod() {
		recentUseBean.stop();
		if ((preferences.detectionMode().get()) == 1) {
			colorDetectionMethod = ColorDetectionMethod.MethodTasks;
			recentUseBean.start();
		} else {
			colorDetectionMethod = ColorDetectionMethod.MethodAccessibility;
		}
	}
	/**
	 * Runs on a background thread and posts its result to the listener through useColor; any
	 * exception is silently dropped.
	 */
	@Background void findAndUseColor(String appPackageName) {
		try {
			if (appPackageName != null) {
				switch (colorPickMethod) {
					case ColorPackage:
						int colorFromPackage = colorUtils.getColorForApp(appPackageName);

						useColor(colorFromPackage);
						try {
							// Keeps at most 10 entries by dropping the oldest, only to make room
							// for a package not yet listed. Lookups for quick app switches run at
							// the same time.
							synchronized (lastUsedApps) {
								if (!lastUsedApps.contains(appPackageName)) {
									if (lastUsedApps.size() >= 10)
										lastUsedApps.remove(0);
									lastUsedApps.add(appPackageName);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
		}
		catch (Exception e){}

	}
	public ColorDetectionMethod getColorDetectionMethod() {
		return colorDetectionMethod;
	}
	/**
	 * Formats only the RGB part as six upper-case hex digits: 0xFF336699 gives "#336699", with
	 * alpha discarded.
	 */
	String getHexColor(int color) {
		return String.format("#%06X", (color & 0xFFFFFF));
	}
	/**
	 * Reports whether the current mode can work: the accessibility service's running flag, or the
	 * usage-access permission for the polling mode.
	 */
	public boolean isColorDetectionAvailable() {
		boolean available = false;
		if (colorDetectionMethod == ActiveColoringBean.ColorDetectionMethod.MethodAccessibility) {
			available = AccessibilityDetectingService.isRunning;
		} else if (colorDetectionMethod == ActiveColoringBean.ColorDetectionMethod.MethodTasks) {
			available = recentUseBean.isServiceEnabled();
		}
		return available;
	}
	public void onDestroy() {

		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(onBlacklistChange);
		}
		catch (Exception e){}
	}
	/**
	 * Reads the blacklist as a JSON string array under blacklistedApps in AppPreferences; no
	 * stored value gives an empty list, and on a parse error the previous list is kept.
	 */
	void readSharedPreferences() {
		try {
			SharedPreferences sharedPref = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
			String blacklistJson = sharedPref.getString("blacklistedApps", null);
			if (blacklistJson == null) {
				disabledPackages = new ArrayList<>();
			} else {
				Type listType = new TypeToken<ArrayList<String>>() {
				}.getType();
				disabledPackages = new Gson().fromJson(blacklistJson, listType);
			}
		}
		catch (Exception e){}
	}
	/**
	 * Reloads the blacklist whenever a local BROADCAST_BLACKLIST_REFRESH arrives; registered in
	 * afterInject and removed in onDestroy.
	 */
	BroadcastReceiver onBlacklistChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				readSharedPreferences();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	public void setColorEventListener(ColorEventListener listener) {
		this.colorEventListener = listener;
	}
	/**
	 * Posted to the UI thread; a color that arrives with no listener set is dropped.
	 */
	@UiThread void useColor(int color) {
		if (colorEventListener != null)
			colorEventListener.onColorChangeRequest(color);

	}
	public interface ColorEventListener {
		void onColorChangeRequest(int color);
		void onOverlayEvent(boolean visible);
	}
}

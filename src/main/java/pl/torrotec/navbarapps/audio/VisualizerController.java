/*
 * Drives an audio visualizer bar display from the device's mixed audio output, once the app holds
 * RECORD_AUDIO permission. The constructor calls start(), which registers three receivers, builds
 * bar settings from Preferences, and attaches an FFT capture listener that pushes each frame into
 * the VisualizerView. Screen on/off broadcasts and a local "enabled" broadcast flip two flags, and
 * updateVisualizerState() turns capture and visibility on or off from them. A local "feature
 * change" broadcast re-reads the preferences into the same settings object. release() undoes the
 * registrations and frees the Visualizer and MediaPlayer.
 */
package pl.torrotec.navbarapps.audio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.audio.visualizer.VisualizerSettings;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.VisualizerView;

public class VisualizerController {
    /**
     * Local broadcast action that makes featureChangeReceiver re-run applyPreferences().
     */
    public static String ACTION_FEATURE_CHANGE = "VisualizerAction_featurechange";
    /**
     * Local broadcast action whose boolean "enabled" extra sets featureEnabled.
     */
    public static String ACTION_FEATURE_ENABLED = "VisualizerAction_featureenabled";

    Visualizer visualizer;
    /**
     * Created once in start() and handed to the view; applyPreferences() writes into this same
     * instance afterwards.
     */
    VisualizerSettings barConfig;
    MediaPlayer mediaPlayer;
    /**
     * Capture rate in milliHertz, as Visualizer uses, computed once in start() and reused by every
     * setDataCaptureListener call.
     */
    int captureRate;
    VisualizerView visualizerView;
    Visualizer.OnDataCaptureListener captureListener;
    Context context;
    Preferences prefs;

    ArrayList<String> frameData = new ArrayList<>();
    int frameIndex = 0;
    boolean demoMode = false;

    /**
     * Set only after start() finishes, so a second start() call cannot register the receivers
     * twice or open a second Visualizer.
     */
    boolean captureStarted = false;
    /**
     * Capture runs only while featureEnabled and screenOn are both true.
     */
    boolean featureEnabled = true;
    boolean screenOn = true;
    long lastTimestamp;

    static final long UPDATE_INTERVAL_MS = 500;

    /**
     * start() may throw from the Visualizer or MediaPlayer setup, and the exception is only
     * printed. The controller then stays constructed with captureStarted still false.
     */
    public VisualizerController(Context fragmentContext, VisualizerView view, Preferences myPrefs) {
        context = fragmentContext;
        visualizerView = view;
        prefs = myPrefs;

        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the style and size preferences to resource values and writes them into barConfig, so
     * barConfig must already exist. The receiver that calls it is registered only after barConfig
     * is created. An unrecognized style leaves bar width and division at 0 with round caps on. An
     * unrecognized size leaves the scale at 0.
     */
    void applyPreferences() {
        int barWidth = 0;
        int division = 0;
        int scale = 0;
        boolean rounded = true;

        switch (prefs.musicEqualizerStyleSelected().get()) {
            // "rounded" and "normal" use the same normal dimensions and differ only in round caps.
            // "normalwide" switches to the wide dimensions.
            case "rounded":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_normal);
                division = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_normal);
                break;

            case "normal":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_normal);
                division = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_normal);
                rounded = false;
                break;

            case "normalwide":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_wide);
                division = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_wide);
                rounded = false;
                break;
        }

        // Size preference 0, 1 or 2 selects the small, normal or big scale integer resource.
        switch (prefs.musicEqualizerSize().get()) {
            case 0:
                scale = context.getResources().getInteger(R.integer.music_visualization_small);
                break;

            case 1:
                scale = context.getResources().getInteger(R.integer.music_visualization_normal);
                break;

            case 2:
                scale = context.getResources().getInteger(R.integer.music_visualization_big);
                break;
        }

        barConfig.setColor(prefs.musicEqualizerMainColor().get());
        barConfig.setStrokeWidth(barWidth);
        barConfig.setSampleStep(division);
        barConfig.setRoundCaps(rounded);
        barConfig.setScale(scale);
    }


    /**
     * Returns true when every byte is zero, and also for an empty array. For example, {0, 0, 0}
     * gives true and {0, 3, 0} gives false at the second byte.
     */
    public boolean isSilent(byte[] bytes) {
        for (byte aByte : bytes) {
            if (aByte != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * The last argument of setDataCaptureListener turns FFT capture on or off, so capture stops
     * together with the Visualizer and the view hides. If start() returned before creating the
     * Visualizer, the call throws and the catch only prints it.
     */
    void updateVisualizerState() {
        try {
            if (screenOn && featureEnabled) {
                visualizer.setDataCaptureListener(captureListener, captureRate, false, true);
                visualizer.setEnabled(true);
                visualizerView.setVisibility(View.VISIBLE);
            } else {
                visualizer.setDataCaptureListener(captureListener, captureRate, false, false);
                visualizer.setEnabled(false);
                visualizerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Any action other than SCREEN_ON counts as screen off. The filter delivers only
            // SCREEN_ON and SCREEN_OFF.
            screenOn = intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON);

            try {
                updateVisualizerState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    BroadcastReceiver featureEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the "enabled" extra are ignored, so the default of true passed to
            // getBooleanExtra is never what decides the value.
            if (intent == null || !intent.hasExtra("enabled")) {
                return;
            }

            featureEnabled = intent.getBooleanExtra("enabled", true);
            Log.d("onFeatureEnabled", "onFeatureEnabled: " + featureEnabled);
            try {
                updateVisualizerState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    BroadcastReceiver featureChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes the values in barConfig. Nothing here tells the view to redraw or
            // re-read its settings.
            applyPreferences();
        }
    };

    /**
     * Does nothing without RECORD_AUDIO permission, and nothing on a second call once capture has
     * started. Receivers are registered before the Visualizer is built, so a later failure here
     * leaves them registered until release().
     */
    void start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (captureStarted) {
            return;
        }

        //// Changing preferences
        LocalBroadcastManager.getInstance(context).registerReceiver(featureChangeReceiver, new IntentFilter(ACTION_FEATURE_CHANGE));
        LocalBroadcastManager.getInstance(context).registerReceiver(featureEnabledReceiver, new IntentFilter(ACTION_FEATURE_ENABLED));

        //// Checking screen On/Off
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen broadcasts are registered on the Context itself rather than through
        // LocalBroadcastManager, because they come from the system. release() unregisters them the
        // same way.
        context.registerReceiver(screenReceiver, filter);

        //// Start Audio capturing
        barConfig = new VisualizerSettings();
        applyPreferences();
        visualizerView.setSettings(barConfig);

        mediaPlayer = MediaPlayer.create(context, R.raw.av_workaround_1min);
        // Session 0 attaches the Visualizer to the global output mix rather than to one player's
        // session.
        visualizer = new Visualizer(0);
        // The capture size can only be changed while the Visualizer is disabled, hence this step
        // comes before setCaptureSize. Index 1 of getCaptureSizeRange() is the largest allowed
        // size.
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Uses three quarters of the maximum rate. For example, a maximum of 20000 mHz gives 20000
        // - 5000 = 15000 mHz.
        captureRate = Visualizer.getMaxCaptureRate() - (Visualizer.getMaxCaptureRate() / 4);


        // The demo branch replays the stored Base64 frames instead of listening to live audio.
        if (demoMode) {
            frameData.add("0f/RKGbDNzUEGAcB7yD3ARAE+gL6DwMFAg35//kL9gsC/vkE/gD9AgAG+Qr//gAE8/gFAQgE/QEC/fYDAPv7/vv8Av8QEAT53+kyy/32/gb/AgX+/fcBAf8G/vsFAP4AAAQN/AAD//0N/wQQCP4BFfL5 CQEC/v3+/gD+AQED+gT/+QX8B/78BAH4//b5+wAH/QP2BP37Bg32BvoM+gb+CvgDBAEM+f7/Af/6 AAkH/QD/BP3/9/4B/fr0AQD9A/sBAgEEAvwC/fwBAgEE/AIB/gICAQH+APwB/wYC/wMA/gL7AgQF AwIAAAL8AP3/+/v//gYAAwH4Agb//wH//fj///4C/wH+APwC/wMCAP7+/v//AP77/f38Af0D/wD/ //7//wH/Av8BBP8BAQD/Av/7/fsB/gQABAAB//4C/v/9/v4AAAEAAP8B/Pz/Af8BAPv+/wD9AgAD AQMAAAIBA//+AAECAQEA/v4B+/8BBAIBA/7//wADA/8C/gL/Av7+AP8AAwAA/QD/AAADAgQAAv0A +v7+/v79/f3+/f36Av8D/QIAAf8CAgAB//4ABAH+AQACAAD//wH/AQAB/wD+/v/+AP8AAP8AAAAA AQEC/QD+//7+/v8A/wAAAf8B/wEBAP8AAQAA//////7/AP8B/wABAAAA////AP//AP7+//4A/wEA //8A/gD+AAABAAD/AAAAAAD/AQAAAAAAAAEA/wD/AAD/AP7//v7//gEA/wD/////AAAAAAD/AP8A /wD/Af7//wD/AP8A////////////AP8A/gD//wAA//////7//wD/AP//AP8AAP8A/////v7//gD/ AP8A/wD/AP8B/wAAAQAAAP////8A/wD//gD//////wD//gD/AAAA/wAA/////wABAAD////+AP// AP////8A////AP///wD///8A/gD/AP8A/wD/AP8AAAAA/////wAAAAD/////AAAAAAAAAP///wAA AAD//////wD/////AP8A/wD///8A/wD/AAD//wAAAAD///8AAP////////8A/wD//////wD///// ////AP8AAP////8A/wD//////wAAAAAA////AP8AAP///////wD/AP//////AP8A////AP8A//// //8A/wD//////wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD/AP// /wD/AP//////AP8AAP////8A/wD//////wD/AP//////AP8A/////////wAA////////AP////// //8A/wD///8A/wD/////////AP8A////AP8A//////8A/wD/AP///wD/AP////////8A/////w==");
            frameData.add("7f/j7AY/4jj2TBzvDfcC/AsLCQwI+fT6BxMMAhP8/wTwDBMJ9wH5AgYDCgIHCvv9+vf9Cvr1/ADv 9xj3AwYT7BT7CR/89/r85/Tt6OkN8wQDCgAB/QP1CQYIAvf/CPcNDPYNAvEPAAQMAAj6/f/wBf8C 8wb9AQAC/P0ED/z6+//8/vkB+/73APcH/fb5B/cF+QH+AAT99wIFCQkGCvv7Bf78AAr+Bf8G/wr/ AQEB9gb7CgT/AwkBAv37/QIA//8C/gf9+gED/v8ABAH+/gH/AQH+AwL+AP0B/wL9AP4D+wL7/v8B AP/8//wD+wD+AP0A+wEFAv4D+wT+Bv0D+QICAf0A//8D//sA/gEA//8D/vsBAvwD/QL+AfwA/gH+ Af7+AgD+AP8B/gEA/QIAAf8AAP0AAgABAP7//gD+//4CAv////8BAP/+Af8A/f7//v8A/wD+/v// /gD/AP3//gD//wABAAH/AP3//v8A/wAAAAEAAP4BAAAAAgEA/wAAAP//AAH/AP4A/wEBAAEAAQH+ AP4CAP8A/wAAAP8A/wD/////AAAAAAD/AQAAAAD///3//gH/AP8A/wD/AQAA/wD///4A/wD+//8A /wD/AP8A/wH///8B/wD+Af4BAAD/AP///wEAAQAA/wD/AAABAP//Af8BAAEAAP4A/wH/AP///gD/ /wAB/wD/AP4A/wD///8A/wAAAP8A/wD/AAAA//////4A/wD/AP7////+AP8A////AP8A/wD+AP8B /wAA//7//gAAAP8A////AP8AAAD+AP8B/wAA//8A/wD/AP8A/wD/AP4A/wD/AP4AAAEAAP8A/wD/ AP8A/wD/AP8A/wD/AP8A/wAA/////wD/AAAA/wD/AP8A/wD/AP8A/wAAAP8A/wD//////wD/AP8A /wD/AP8A/wD/AP///wD/AP///wD/AP8A/wD///8A/wD/AP8A/wD/AP8A////AP8A/wD/AP8A/wD/ AP8A/wD/AP8A////AP8A/wD/AP8A/wD/AP///wD/AP8A/wD///8A//////8A/wD//////wD/AP8A ////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD//////wD/AP8A////AP8A/wD/ //8A/wD/AP///wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP8A////AP8A//////8A/wD/AP// /wD/AP8A//////8A/wD///8A/wD/AP///wD/AP8A////AP8A/wD//////wD//////wD/AP8A//// AP8A/////////wD/////////AP//////AP8A/wD///8A/wD//////wD/AP//////AP8A/wD//w==");
            frameData.add("0f/RKGbDNzUEGAcB7yD3ARAE+gL6DwMFAg35//kL9gsC/vkE/gD9AgAG+Qr//gAE8/gFAQgE/QEC /fYDAPv7/vv8Av8QEAT53+kyy/32/gb/AgX+/fcBAf8G/vsFAP4AAAQN/AAD//0N/wQQCP4BFfL5 CQEC/v3+/gD+AQED+gT/+QX8B/78BAH4//b5+wAH/QP2BP37Bg32BvoM+gb+CvgDBAEM+f7/Af/6 AAkH/QD/BP3/9/4B/fr0AQD9A/sBAgEEAvwC/fwBAgEE/AIB/gICAQH+APwB/wYC/wMA/gL7AgQF AwIAAAL8AP3/+/v//gYAAwH4Agb//wH//fj///4C/wH+APwC/wMCAP7+/v//AP77/f38Af0D/wD/ //7//wH/Av8BBP8BAQD/Av/7/fsB/gQABAAB//4C/v/9/v4AAAEAAP8B/Pz/Af8BAPv+/wD9AgAD AQMAAAIBA//+AAECAQEA/v4B+/8BBAIBA/7//wADA/8C/gL/Av7+AP8AAwAA/QD/AAADAgQAAv0A +v7+/v79/f3+/f36Av8D/QIAAf8CAgAB//4ABAH+AQACAAD//wH/AQAB/wD+/v/+AP8AAP8AAAAA AQEC/QD+//7+/v8A/wAAAf8B/wEBAP8AAQAA//////7/AP8B/wABAAAA////AP//AP7+//4A/wEA //8A/gD+AAABAAD/AAAAAAD/AQAAAAAAAAEA/wD/AAD/AP7//v7//gEA/wD/////AAAAAAD/AP8A /wD/Af7//wD/AP8A////////////AP8A/gD//wAA//////7//wD/AP//AP8AAP8A/////v7//gD/ AP8A/wD/AP8B/wAAAQAAAP////8A/wD//gD//////wD//gD/AAAA/wAA/////wABAAD////+AP// AP////8A////AP///wD///8A/gD/AP8A/wD/AP8AAAAA/////wAAAAD/////AAAAAAAAAP///wAA AAD//////wD/////AP8A/wD///8A/wD/AAD//wAAAAD///8AAP////////8A/wD//////wD///// ////AP8AAP////8A/wD//////wAAAAAA////AP8AAP///////wD/AP//////AP8A////AP8A//// //8A/wD//////wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD/AP// /wD/AP//////AP8AAP////8A/wD//////wD/AP//////AP8A/////////wAA////////AP////// //8A/wD///8A/wD/////////AP8A////AP8A//////8A/wD/AP///wD/AP////////8A/////w==");
            frameData.add("JgAf/M0FtPsP/CQUC/fw9/QKA/gE9//3AwP/Bw/zBQAH+wL+BPn/+wH9BwAE+wX7AgEJAQP7/fwB BQcBAPsBAAcGDvj/9QICNg3aAwL+Aff++vgH+P75AfoG/P8A+Pz9BQgA+QH9AAD+/wH9A////gD9 /AP//v8EAfwD/f8H+gECAvn+AgAFAPv//AH8+gX9/AgABwX79PwI8/v7/QX4BvcA+PT9/QD1AfkE /gQE/Pz+/wr98vr7/Qf6//4B/v/8+Qz6+wX7AvsDAgH//v77Av38AP0A+v0BAfz7Afv+/voA/v7+ /wIB//z+AgD+9///BAD9BPH5CAD7/gIDAwH9AgACAwECAP8BAQMB/QH8AP//BPsAAAH+/wEB/AMB BAX9+/z7AP4C9fX3/wr5+wEI+wQCBvwD//j7AAMAAQH9BAb//wH8AP3+/v///wL+/wL7AQH6/QP8 Afr/+wIB/P8B//79A/8E/AH+Bv/+/gAA//4B/AUEAQQBAv/+AwQE+/j9AfwB/wD8AfUAAgH+Afv6 /v0B+wMC/wD9BQf/9AMBAQIEAPj2AfcG//8BAwAAAQEGAf4CAAH8AP4BAv/9/vwAAQL4AfwEAPv2 AQcCAvkCAgD9/AIBAgADAQD//P8ABAH9AAH9//8A/f4C//4A/wICAP/9//39AAH///4CAfz/AwD/ /P/8//8BAP//Af7//gEBAP/8/f0CAf8B//4B/gEAAf8AAf7/AAH///z///7+AP7/AAH+AP7/AP7/ /wEC/wAB//8B/v4AAAH+/v/+AP//AAAAAP//AgEAAP4B/v8AAf4AAP8A/wEA/wD+AP8A/wD/AAAA /v7//wD////+/wAA/gD/AP4AAP8AAP4AAAH//wEC///+/wEB/wL///8B/gH/AP///wAA//8CAP3/ AAABAQL//wAAAAIA/gECAP/+/wAA/wH/AP//AAH/AP8BAP4AAQD/Af8AAP8A/wD+AP8AAf/+AAD+ AP8AAP8A/wABAP//AAD/AP4AAP8A/////wAA//8AAAD/AAD//wD/AP//AQAAAP//AAH/AP////8A AP8AAP7/AP///wD///7/AAAAAf///wAAAP8A////AAAA/wAAAP8AAP8AAAAA////AAAA/wD///// AAD/AP///wAAAP8A/wD/AAAA/wD///8AAAD/AP///wAAAAAA////AAAA/wD/AP8AAAD/AP8A/wAA AP8A////AAAA/wD/AP8AAAD/AP8AAAAAAP8A//8AAAAA/wD/AP8AAAD/AP///wAAAAAA/wD/AAAA /wD///8AAAD/AP8AAAAAAAAA/wD/AAAA/wD///8AAAD/AP///wAAAP8A////AAAA/wD/AP8AAA==");
            frameData.add("0f/E5R8P887/Hw3gAO8JBAABBQEI+gb+/QT+A/wH+QEC+/gBAvn5/f0HAP8C+wMBAf4DAwkB/P3/ +QH9BAYDAv/4/AoBBAr83wMNAPbw8gL/BQD6+f/zBAP9//wFBQIGBv4C9f34+v/2BgQABgb7D/z9 CwD//gb9BAwD/Pr8/AEFCAP7+wD8BQT++//+/gABAPv+/PwFAPkAAgT+/Pz//QEDC/b+BvYG9/8B Bvv9+fv1+/7/BAD7Av7+Bf8A//79Cvn8BPsB/wH+/wIAAQEBA//+Avz///79/v7/AP8A/gIAAfwE AQP6BQH5A//9AfwC/PoDBfz8Avv9/QL/AfgAA////AH+BPz8+wAA/gD+Afz+/QD///7/AP79/QD+ Av4BAf7/A/kEBP8DAf0AAwH+Afv/Bv0E/QIAAf///vv6/v8A/AD+/f8A//7//wMBAAL8//38+wX8 AAQDBf0B/QD///oCAwME//37/wQD/QD9+wAABf3/BQMB/f////3//f8A+QEB/v8C+QH//gYB+v4A A/T/Bvb9BQD9AvYAAAAGAQP8Afv6/vsA+v7//f7+A//+AAIFAgEAAAH/Av7//P3+BP8B/vsCAAL/ /gEF/gT7A/0ABQD+/gP+/QD+/QAC//7/Af/9Af4A//8AAQAAAQH+AgL/Af3/BP/+AP3+/v3///4A /QEFAQAB/f///gD//gACAAD/AP3//v3//gAAAP///v8AAQEA/wAAAf0AAQL//wH/AP4C/f8AAP/+ AAD//gH//wAA/wAA/gAB//8AAAAA//4A/v////7/AAH//wD///8B/wD/AQAB/wABAAAA/wD+Af8A AAAAAP8AAAAAAf//AAD/AQD/AP8B/wAAAQH//wD+AAEAAAH//wEAAv//AAD+/v//AQAA/QEBAP8A Af4AAf8AAgAAAf8A/wH9/v7+/f///gEA///9AQD+//8C/v8A/v8B/gABAP8AAv/+AAD+//8A/gAA AAAAAP8C/wAAAP///wAAAAD/AP8A///+AP8CAAEAAQAAAAEA/v//AP4AAAAA////AAD/AAD/AAD/ AP///wAA/wD/AP4A//8AAAD+//8A//8B//8BAP//AAD///7/Af8A//8A//8AAP8AAP4B//8BAP8A //8AAAAAAAD//wAAAAD/AP//AP8AAP8A/////wAAAAD//wD/AAAAAP//AP8AAAAA//8AAAAAAP// //8AAP8AAP///wAAAAD///8A/wAAAAD//wD/AAAA////AP8AAAAA//8A/wAA/wD///8AAAD/AP// //8AAP///////wAA//8A/wD/AAAAAP//AP8A//8A//8AAAAAAAD/////AAAAAP//AAAAAP8A/w==");
            // Re-posts itself every 100 ms, decoding one stored frame per tick and cycling through
            // the list.
            visualizerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Wraps the index back to 0 once it passes the last frame. With five frames,
                    // index 5 becomes 0, so the sequence repeats indefinitely.
                    if (frameIndex > frameData.size() - 1)
                        frameIndex = 0;

                    byte[] bytes = Base64.decode(frameData.get(frameIndex), Base64.DEFAULT);
                    visualizerView.updateVisualizer(bytes);
                    visualizerView.postDelayed(this, 100);
                    frameIndex++;
                }
            }, 100);
        } else {

            captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    // Drops the frame if the view reference is gone.
                    if (visualizerView == null) {
                        return;
                    }

                    // A null or all-zero FFT frame hides the view instead of drawing flat bars.
                    // The visibility checks avoid repeated setVisibility calls on every frame.
                    if (bytes == null || isSilent(bytes)) {
                        if (visualizerView.getVisibility() == View.VISIBLE) {
                            visualizerView.setVisibility(View.GONE);
                        }

                        return;
                    }

                    // The first non-silent frame after a hidden period shows the view again before
                    // drawing.
                    if (visualizerView.getVisibility() == View.GONE) {
                        visualizerView.setVisibility(View.VISIBLE);
                    }

                    visualizerView.updateVisualizer(bytes);
                }
            };
        }

        // Pass through Visualizer data to VisualizerView
        visualizer.setDataCaptureListener(captureListener, captureRate, false, true);

        // Enable Visualizer
        visualizer.setEnabled(true);
        // Set only here, after every step above has succeeded.
        captureStarted = true;
    }

    /**
     * Each unregister has its own try, so one that throws, for example a receiver never registered
     * because start() returned early, does not skip the rest. The Visualizer is released last and
     * set to null, so a repeated release() skips that block.
     */
    public void release() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(featureChangeReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(featureEnabledReceiver);
        } catch (Exception e) {
        }

        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }

        if (visualizerView != null) {
            // This disables the view but does not hide it; visibility is left as it was.
            visualizerView.setEnabled(false);
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (visualizer != null) {
            // FFT capture is switched off before the Visualizer is disabled and released; the
            // reference is cleared so the object can be collected.
            visualizer.setDataCaptureListener(captureListener, captureRate, false, false);
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }
}

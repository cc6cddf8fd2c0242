/*
 * Drives a music visualizer: once RECORD_AUDIO is granted, it attaches an Android Visualizer to
 * audio session 0 and passes each FFT capture to a VisualizerView, which draws it with a
 * BarsVisualizer renderer. The constructor calls init, which registers three receivers, styles the
 * renderer from Preferences and starts capture. FEATURE_CHANGE broadcasts restyle the renderer;
 * FEATURE_ENABLED broadcasts and screen on/off broadcasts update the shared enabled and screenOn
 * flags. updateVisualizer then runs capture only while both flags are true. destroy unregisters
 * the receivers, releases the player and the Visualizer, and sets visualizer to null, while
 * initComplete stays true.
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
import pl.torrotec.navbarapps.audio.graphics.BarsVisualizer;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.VisualizerView;

public class VisualizerAction {

    /**
     * Intent action for the local broadcast that makes this object re-read its style preferences
     * through updateOptions.
     */
    public static String FEATURE_CHANGE = "VisualizerAction_featurechange";
    /**
     * Intent action for the local broadcast that carries a boolean "enabled" extra;
     * onFeatureEnabled ignores an intent on this action that lacks the extra.
     */
    public static String FEATURE_ENABLED = "VisualizerAction_featureenabled";
    /**
     * Base64-encoded FFT frames that are replayed in list order, read only on the fake path of
     * init.
     */
    ArrayList<String> frameData = new ArrayList<>();
    VisualizerView visualizerView;
    BarsVisualizer renderer;
    /**
     * Index in frameData of the next frame to replay; it wraps to 0 once it passes the last index.
     */
    int frameIndex = 0;
    Preferences preferences;
    MediaPlayer mediaPlayer;
    Visualizer visualizer;
    Visualizer.OnDataCaptureListener captureListener;
    /**
     * Capture rate in milliHertz that every setDataCaptureListener call passes, so attaching and
     * detaching the listener use the same value.
     */
    int captureRate;
    /**
     * When true, init schedules a replay of frameData on the view instead of building
     * captureListener for live capture.
     */
    boolean fake = false;
    /**
     * Set only at the end of a completed init; it stops a second init from registering the
     * receivers again or creating another Visualizer.
     */
    boolean initComplete = false;
    /**
     * Both enabled and screenOn start true, so capture runs straight after init until a broadcast
     * clears one of them.
     */
    boolean enabled = true;
    boolean screenOn = true;
    long lastZeroArrayTimestamp;
    final static long WAIT_UNTIL_HACK = 500;
    Context context;

    /**
     * SCREEN_ON sets screenOn; any other action clears it, and the filter in init admits only
     * SCREEN_OFF besides. updateVisualizer then applies the combined state.
     */
    BroadcastReceiver onScreenAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                } else
                    screenOn = false;

                try {
                    updateVisualizer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Because hasExtra is checked first, the default of true applies only when the extra exists
     * but is not a boolean.
     */
    BroadcastReceiver onFeatureEnabled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("enabled")) {
                enabled = intent.getBooleanExtra("enabled", true);
                Log.d("onFeatureEnabled", "onFeatureEnabled: " + enabled);
                try {
                    updateVisualizer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Any intent on FEATURE_CHANGE re-reads every style preference, and its extras are not
     * inspected.
     */
    BroadcastReceiver onFeatureChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOptions();
        }
    };


    /**
     * Returns true for an empty array because the loop never runs, so the capture listener hides
     * the view in that case. Example: {0, 0, 0} gives true, while {0, 3} returns false at the
     * second element.
     */
    public boolean areAllElementsZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != (byte) 0)
                return false;
        }
        return true;
    }


    /**
     * Each unregister has its own try block, so if one call throws, the later steps still run.
     * unregisterReceiver throws, for example, when init skipped registration because permission
     * was missing.
     */
    public void destroy() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onFeatureChange);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onFeatureEnabled);
        } catch (Exception e) {
        }
        try {
            context.unregisterReceiver(onScreenAction);
        } catch (Exception e) {
        }
        if (visualizerView != null)
            visualizerView.setEnabled(false);

        if (mediaPlayer != null)
            mediaPlayer.release();

        // visualizer stays null when the body of init never ran, and it is null again after an
        // earlier destroy, so a repeated call skips this block.
        if (visualizer != null) {
            // Removes the FFT callback before disabling, then releases the audio effect.
            visualizer.setDataCaptureListener(captureListener, captureRate, false, false);
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }


    }

    /**
     * Fields are assigned before init because init reads context, visualizerView and preferences.
     * Any exception from init is printed and swallowed, so construction always finishes, and
     * initComplete stays false if init failed.
     */
    public VisualizerAction(Context context, VisualizerView visualizerView, Preferences preferences) {
        this.context = context;
        this.visualizerView = visualizerView;
        this.preferences = preferences;
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless RECORD_AUDIO is granted and initComplete is false, so a later call made
     * after permission is granted can still complete setup.
     */
    void init() throws Exception {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                !initComplete) {


            LocalBroadcastManager.getInstance(context).registerReceiver(onFeatureChange,
                    new IntentFilter(VisualizerAction.FEATURE_CHANGE));

            LocalBroadcastManager.getInstance(context).registerReceiver(onFeatureEnabled,
                    new IntentFilter(VisualizerAction.FEATURE_ENABLED));

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // The screen receiver is registered on the context itself, not through
            // LocalBroadcastManager, because SCREEN_ON and SCREEN_OFF are system broadcasts.
            context.registerReceiver(onScreenAction, intentFilter);


            // The renderer must exist before updateOptions configures it and before it is added to
            // the view.
            renderer = new BarsVisualizer();
            updateOptions();
            visualizerView.addRenderer(renderer);
            mediaPlayer = MediaPlayer.create(context, R.raw.av_workaround_1min);
            // Session 0 attaches the effect to the global output mix rather than to the session of
            // a single player.
            visualizer = new Visualizer(0);
            // Android allows setCaptureSize only while the Visualizer is disabled, so it is
            // disabled before the size is set.
            visualizer.setEnabled(false);

            // getCaptureSizeRange returns {min, max}, and index 1 picks the largest capture size.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Three quarters of the maximum rate, using integer division. Example: with a maximum
            // of 20000 mHz, 20000 - 20000/4 = 20000 - 5000 = 15000 mHz, which is 15 captures per
            // second.
            captureRate = Visualizer.getMaxCaptureRate() - Visualizer.getMaxCaptureRate() / 4;


            if (fake) {

                // Replays prerecorded FFT frames instead of capturing live audio

                frameData.add("0f/RKGbDNzUEGAcB7yD3ARAE+gL6DwMFAg35//kL9gsC/vkE/gD9AgAG+Qr//gAE8/gFAQgE/QEC/fYDAPv7/vv8Av8QEAT53+kyy/32/gb/AgX+/fcBAf8G/vsFAP4AAAQN/AAD//0N/wQQCP4BFfL5 CQEC/v3+/gD+AQED+gT/+QX8B/78BAH4//b5+wAH/QP2BP37Bg32BvoM+gb+CvgDBAEM+f7/Af/6 AAkH/QD/BP3/9/4B/fr0AQD9A/sBAgEEAvwC/fwBAgEE/AIB/gICAQH+APwB/wYC/wMA/gL7AgQF AwIAAAL8AP3/+/v//gYAAwH4Agb//wH//fj///4C/wH+APwC/wMCAP7+/v//AP77/f38Af0D/wD/ //7//wH/Av8BBP8BAQD/Av/7/fsB/gQABAAB//4C/v/9/v4AAAEAAP8B/Pz/Af8BAPv+/wD9AgAD AQMAAAIBA//+AAECAQEA/v4B+/8BBAIBA/7//wADA/8C/gL/Av7+AP8AAwAA/QD/AAADAgQAAv0A +v7+/v79/f3+/f36Av8D/QIAAf8CAgAB//4ABAH+AQACAAD//wH/AQAB/wD+/v/+AP8AAP8AAAAA AQEC/QD+//7+/v8A/wAAAf8B/wEBAP8AAQAA//////7/AP8B/wABAAAA////AP//AP7+//4A/wEA //8A/gD+AAABAAD/AAAAAAD/AQAAAAAAAAEA/wD/AAD/AP7//v7//gEA/wD/////AAAAAAD/AP8A /wD/Af7//wD/AP8A////////////AP8A/gD//wAA//////7//wD/AP//AP8AAP8A/////v7//gD/ AP8A/wD/AP8B/wAAAQAAAP////8A/wD//gD//////wD//gD/AAAA/wAA/////wABAAD////+AP// AP////8A////AP///wD///8A/gD/AP8A/wD/AP8AAAAA/////wAAAAD/////AAAAAAAAAP///wAA AAD//////wD/////AP8A/wD///8A/wD/AAD//wAAAAD///8AAP////////8A/wD//////wD///// ////AP8AAP////8A/wD//////wAAAAAA////AP8AAP///////wD/AP//////AP8A////AP8A//// //8A/wD//////wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD/AP// /wD/AP//////AP8AAP////8A/wD//////wD/AP//////AP8A/////////wAA////////AP////// //8A/wD///8A/wD/////////AP8A////AP8A//////8A/wD/AP///wD/AP////////8A/////w==");

                frameData.add("7f/j7AY/4jj2TBzvDfcC/AsLCQwI+fT6BxMMAhP8/wTwDBMJ9wH5AgYDCgIHCvv9+vf9Cvr1/ADv 9xj3AwYT7BT7CR/89/r85/Tt6OkN8wQDCgAB/QP1CQYIAvf/CPcNDPYNAvEPAAQMAAj6/f/wBf8C 8wb9AQAC/P0ED/z6+//8/vkB+/73APcH/fb5B/cF+QH+AAT99wIFCQkGCvv7Bf78AAr+Bf8G/wr/ AQEB9gb7CgT/AwkBAv37/QIA//8C/gf9+gED/v8ABAH+/gH/AQH+AwL+AP0B/wL9AP4D+wL7/v8B AP/8//wD+wD+AP0A+wEFAv4D+wT+Bv0D+QICAf0A//8D//sA/gEA//8D/vsBAvwD/QL+AfwA/gH+ Af7+AgD+AP8B/gEA/QIAAf8AAP0AAgABAP7//gD+//4CAv////8BAP/+Af8A/f7//v8A/wD+/v// /gD/AP3//gD//wABAAH/AP3//v8A/wAAAAEAAP4BAAAAAgEA/wAAAP//AAH/AP4A/wEBAAEAAQH+ AP4CAP8A/wAAAP8A/wD/////AAAAAAD/AQAAAAD///3//gH/AP8A/wD/AQAA/wD///4A/wD+//8A /wD/AP8A/wH///8B/wD+Af4BAAD/AP///wEAAQAA/wD/AAABAP//Af8BAAEAAP4A/wH/AP///gD/ /wAB/wD/AP4A/wD///8A/wAAAP8A/wD/AAAA//////4A/wD/AP7////+AP8A////AP8A/wD+AP8B /wAA//7//gAAAP8A////AP8AAAD+AP8B/wAA//8A/wD/AP8A/wD/AP4A/wD/AP4AAAEAAP8A/wD/ AP8A/wD/AP8A/wD/AP8A/wAA/////wD/AAAA/wD/AP8A/wD/AP8A/wAAAP8A/wD//////wD/AP8A /wD/AP8A/wD/AP///wD/AP///wD/AP8A/wD///8A/wD/AP8A/wD/AP8A////AP8A/wD/AP8A/wD/ AP8A/wD/AP8A////AP8A/wD/AP8A/wD/AP///wD/AP8A/wD///8A//////8A/wD//////wD/AP8A ////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD//////wD/AP8A////AP8A/wD/ //8A/wD/AP///wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP8A////AP8A//////8A/wD/AP// /wD/AP8A//////8A/wD///8A/wD/AP///wD/AP8A////AP8A/wD//////wD//////wD/AP8A//// AP8A/////////wD/////////AP//////AP8A/wD///8A/wD//////wD/AP//////AP8A/wD//w==");

                frameData.add("0f/RKGbDNzUEGAcB7yD3ARAE+gL6DwMFAg35//kL9gsC/vkE/gD9AgAG+Qr//gAE8/gFAQgE/QEC /fYDAPv7/vv8Av8QEAT53+kyy/32/gb/AgX+/fcBAf8G/vsFAP4AAAQN/AAD//0N/wQQCP4BFfL5 CQEC/v3+/gD+AQED+gT/+QX8B/78BAH4//b5+wAH/QP2BP37Bg32BvoM+gb+CvgDBAEM+f7/Af/6 AAkH/QD/BP3/9/4B/fr0AQD9A/sBAgEEAvwC/fwBAgEE/AIB/gICAQH+APwB/wYC/wMA/gL7AgQF AwIAAAL8AP3/+/v//gYAAwH4Agb//wH//fj///4C/wH+APwC/wMCAP7+/v//AP77/f38Af0D/wD/ //7//wH/Av8BBP8BAQD/Av/7/fsB/gQABAAB//4C/v/9/v4AAAEAAP8B/Pz/Af8BAPv+/wD9AgAD AQMAAAIBA//+AAECAQEA/v4B+/8BBAIBA/7//wADA/8C/gL/Av7+AP8AAwAA/QD/AAADAgQAAv0A +v7+/v79/f3+/f36Av8D/QIAAf8CAgAB//4ABAH+AQACAAD//wH/AQAB/wD+/v/+AP8AAP8AAAAA AQEC/QD+//7+/v8A/wAAAf8B/wEBAP8AAQAA//////7/AP8B/wABAAAA////AP//AP7+//4A/wEA //8A/gD+AAABAAD/AAAAAAD/AQAAAAAAAAEA/wD/AAD/AP7//v7//gEA/wD/////AAAAAAD/AP8A /wD/Af7//wD/AP8A////////////AP8A/gD//wAA//////7//wD/AP//AP8AAP8A/////v7//gD/ AP8A/wD/AP8B/wAAAQAAAP////8A/wD//gD//////wD//gD/AAAA/wAA/////wABAAD////+AP// AP////8A////AP///wD///8A/gD/AP8A/wD/AP8AAAAA/////wAAAAD/////AAAAAAAAAP///wAA AAD//////wD/////AP8A/wD///8A/wD/AAD//wAAAAD///8AAP////////8A/wD//////wD///// ////AP8AAP////8A/wD//////wAAAAAA////AP8AAP///////wD/AP//////AP8A////AP8A//// //8A/wD//////wD/AP8A////AP8A/wD///8A/wD/AP///wD/AP//////AP8A/wD///8A/wD/AP// /wD/AP//////AP8AAP////8A/wD//////wD/AP//////AP8A/////////wAA////////AP////// //8A/wD///8A/wD/////////AP8A////AP8A//////8A/wD/AP///wD/AP////////8A/////w==");
                frameData.add("JgAf/M0FtPsP/CQUC/fw9/QKA/gE9//3AwP/Bw/zBQAH+wL+BPn/+wH9BwAE+wX7AgEJAQP7/fwB BQcBAPsBAAcGDvj/9QICNg3aAwL+Aff++vgH+P75AfoG/P8A+Pz9BQgA+QH9AAD+/wH9A////gD9 /AP//v8EAfwD/f8H+gECAvn+AgAFAPv//AH8+gX9/AgABwX79PwI8/v7/QX4BvcA+PT9/QD1AfkE /gQE/Pz+/wr98vr7/Qf6//4B/v/8+Qz6+wX7AvsDAgH//v77Av38AP0A+v0BAfz7Afv+/voA/v7+ /wIB//z+AgD+9///BAD9BPH5CAD7/gIDAwH9AgACAwECAP8BAQMB/QH8AP//BPsAAAH+/wEB/AMB BAX9+/z7AP4C9fX3/wr5+wEI+wQCBvwD//j7AAMAAQH9BAb//wH8AP3+/v///wL+/wL7AQH6/QP8 Afr/+wIB/P8B//79A/8E/AH+Bv/+/gAA//4B/AUEAQQBAv/+AwQE+/j9AfwB/wD8AfUAAgH+Afv6 /v0B+wMC/wD9BQf/9AMBAQIEAPj2AfcG//8BAwAAAQEGAf4CAAH8AP4BAv/9/vwAAQL4AfwEAPv2 AQcCAvkCAgD9/AIBAgADAQD//P8ABAH9AAH9//8A/f4C//4A/wICAP/9//39AAH///4CAfz/AwD/ /P/8//8BAP//Af7//gEBAP/8/f0CAf8B//4B/gEAAf8AAf7/AAH///z///7+AP7/AAH+AP7/AP7/ /wEC/wAB//8B/v4AAAH+/v/+AP//AAAAAP//AgEAAP4B/v8AAf4AAP8A/wEA/wD+AP8A/wD/AAAA /v7//wD////+/wAA/gD/AP4AAP8AAP4AAAH//wEC///+/wEB/wL///8B/gH/AP///wAA//8CAP3/ AAABAQL//wAAAAIA/gECAP/+/wAA/wH/AP//AAH/AP8BAP4AAQD/Af8AAP8A/wD+AP8AAf/+AAD+ AP8AAP8A/wABAP//AAD/AP4AAP8A/////wAA//8AAAD/AAD//wD/AP//AQAAAP//AAH/AP////8A AP8AAP7/AP///wD///7/AAAAAf///wAAAP8A////AAAA/wAAAP8AAP8AAAAA////AAAA/wD///// AAD/AP///wAAAP8A/wD/AAAA/wD///8AAAD/AP///wAAAAAA////AAAA/wD/AP8AAAD/AP8A/wAA AP8A////AAAA/wD/AP8AAAD/AP8AAAAAAP8A//8AAAAA/wD/AP8AAAD/AP///wAAAAAA/wD/AAAA /wD///8AAAD/AP8AAAAAAAAA/wD/AAAA/wD///8AAAD/AP///wAAAP8A////AAAA/wD/AP8AAA==");
                frameData.add("0f/E5R8P887/Hw3gAO8JBAABBQEI+gb+/QT+A/wH+QEC+/gBAvn5/f0HAP8C+wMBAf4DAwkB/P3/ +QH9BAYDAv/4/AoBBAr83wMNAPbw8gL/BQD6+f/zBAP9//wFBQIGBv4C9f34+v/2BgQABgb7D/z9 CwD//gb9BAwD/Pr8/AEFCAP7+wD8BQT++//+/gABAPv+/PwFAPkAAgT+/Pz//QEDC/b+BvYG9/8B Bvv9+fv1+/7/BAD7Av7+Bf8A//79Cvn8BPsB/wH+/wIAAQEBA//+Avz///79/v7/AP8A/gIAAfwE AQP6BQH5A//9AfwC/PoDBfz8Avv9/QL/AfgAA////AH+BPz8+wAA/gD+Afz+/QD///7/AP79/QD+ Av4BAf7/A/kEBP8DAf0AAwH+Afv/Bv0E/QIAAf///vv6/v8A/AD+/f8A//7//wMBAAL8//38+wX8 AAQDBf0B/QD///oCAwME//37/wQD/QD9+wAABf3/BQMB/f////3//f8A+QEB/v8C+QH//gYB+v4A A/T/Bvb9BQD9AvYAAAAGAQP8Afv6/vsA+v7//f7+A//+AAIFAgEAAAH/Av7//P3+BP8B/vsCAAL/ /gEF/gT7A/0ABQD+/gP+/QD+/QAC//7/Af/9Af4A//8AAQAAAQH+AgL/Af3/BP/+AP3+/v3///4A /QEFAQAB/f///gD//gACAAD/AP3//v3//gAAAP///v8AAQEA/wAAAf0AAQL//wH/AP4C/f8AAP/+ AAD//gH//wAA/wAA/gAB//8AAAAA//4A/v////7/AAH//wD///8B/wD/AQAB/wABAAAA/wD+Af8A AAAAAP8AAAAAAf//AAD/AQD/AP8B/wAAAQH//wD+AAEAAAH//wEAAv//AAD+/v//AQAA/QEBAP8A Af4AAf8AAgAAAf8A/wH9/v7+/f///gEA///9AQD+//8C/v8A/v8B/gABAP8AAv/+AAD+//8A/gAA AAAAAP8C/wAAAP///wAAAAD/AP8A///+AP8CAAEAAQAAAAEA/v//AP4AAAAA////AAD/AAD/AAD/ AP///wAA/wD/AP4A//8AAAD+//8A//8B//8BAP//AAD///7/Af8A//8A//8AAP8AAP4B//8BAP8A //8AAAAAAAD//wAAAAD/AP//AP8AAP8A/////wAAAAD//wD/AAAAAP//AP8AAAAA//8AAAAAAP// //8AAP8AAP///wAAAAD///8A/wAAAAD//wD/AAAA////AP8AAAAA//8A/wAA/wD///8AAAD/AP// //8AAP///////wAA//8A/wD/AAAAAP//AP8A//8A//8AAAAAAAD/////AAAAAP//AAAAAP8A/w==");
                // The first frame is posted 100 ms after init, and each run reposts the same
                // Runnable, so replay keeps going on the view's UI thread at about ten frames a
                // second.
                visualizerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Wraps before reading. With five frames, frameIndex 5 becomes 0, so the
                        // get call below receives a valid index.
                        if (frameIndex > frameData.size() - 1)
                            frameIndex = 0;

                        byte[] data = Base64.decode(frameData.get(frameIndex), Base64.DEFAULT);
                        visualizerView.updateFft(data);


                        // Posting before the increment is harmless, because the reposted run
                        // executes only after this one returns.
                        visualizerView.postDelayed(this, 100);

                        frameIndex++;
                    }
                }, 100);

            } else {

                // Live path: FFT bytes arrive at captureRate and are pushed straight to the view.
                captureListener = new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                      int samplingRate) {
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        if (visualizerView != null) {
                            // A null or all-zero capture hides the view, and a capture with any
                            // non-zero byte shows it again before drawing, so the visibility
                            // follows whether the mix carries sound.
                            if (bytes != null && !areAllElementsZero(bytes)) {
                                if (visualizerView.getVisibility() == View.GONE)
                                    visualizerView.setVisibility(View.VISIBLE);
                                visualizerView.updateFft(bytes);
                            } else {
                                if (visualizerView.getVisibility() == View.VISIBLE)
                                    visualizerView.setVisibility(View.GONE);
                            }
                        }

                    }
                };
            }
            // The flags false and true request FFT data only, so onWaveFormDataCapture is never
            // invoked.
            visualizer.setDataCaptureListener(captureListener, captureRate, false, true);
            visualizer.setEnabled(true);
            // Reached only when every step above succeeded; an exception leaves initComplete
            // false.
            initComplete = true;

        }
    }

    /**
     * Maps the style string and the size index to renderer settings. An unknown style leaves
     * barWidth and divisions at 0 with rounded tops, and an unknown size index leaves size at 0.
     * Example: "normalwide" with size 2 gives the wide bar and division dimensions, square tops,
     * and the big size integer.
     */
    void updateOptions() {

        int barWidth = 0;
        int divisions = 0;
        int size = 0;
        boolean roundedTop = true;

        switch (preferences.musicEqualizerStyleSelected().get()) {

            case "rounded":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_normal);
                divisions = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_normal);
                roundedTop = true;
                break;
            case "normal":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_normal);
                divisions = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_normal);
                roundedTop = false;
                break;
            case "normalwide":
                barWidth = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_barwidth_wide);
                divisions = context.getResources().getDimensionPixelSize(R.dimen.music_visualization_division_wide);
                roundedTop = false;
                break;

            default:
                break;
        }

        switch (preferences.musicEqualizerSize().get()) {

            case 0:
                size = context.getResources().getInteger(R.integer.music_visualization_small);
                break;
            case 1:
                size = context.getResources().getInteger(R.integer.music_visualization_normal);
                break;
            case 2:
                size = context.getResources().getInteger(R.integer.music_visualization_big);
                break;

        }


        // The static colour is always stored, but the renderer uses it only while the running-app
        // colour option is off.
        renderer.setStaticColor(preferences.musicEqualizerMainColor().get());
        renderer.setUseStaticColor(!preferences.musicEqualizerUseColorFromRunningApp().get());
        renderer.setBarWidth(barWidth);
        renderer.setDivisions(divisions);
        renderer.setRounded(roundedTop);
        renderer.setSize(size);


    }

    /**
     * Both flags true reattaches the FFT listener, enables capture and shows the view; otherwise
     * the listener is detached, capture is disabled and the view is gone. Any exception, such as
     * the NullPointerException when visualizer is null after destroy or after a skipped init, is
     * printed here and not rethrown.
     */
    void updateVisualizer() throws Exception {
        try {

            if (screenOn && enabled) {
                visualizer.setDataCaptureListener(captureListener, captureRate, false, true);
                visualizer.setEnabled(true);
                // On the live path this visibility is provisional, because the next all-zero
                // capture hides the view again.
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
}

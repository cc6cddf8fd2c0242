/*
 * Shows custom navigation-bar images in a tabbed pager and keeps App.premiumUnlocked in step with
 * the Play billing service. setupViews fills the toolbar, pager and tabs, then binds the billing
 * service. Once the service connects, restoreSubscriptionState queries subscription purchases and
 * setSubscribed stores the result, recreating the activity only when the value changes. A
 * successful result for request 1001 also marks the subscription, and onDestroy unbinds while a
 * service is held.
 */
package pl.torrotec.navbarapps.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.pager.CustomImagesPagerAdapter;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Custom navigation-bar images: saved images and shared images in two tabs. The subscription that
 * unlocks the paid shared images is bought and restored here, as OverlaysActivity does.
 */
@EActivity(R.layout.activity_custom_images)
public class CustomImagesActivity extends AppCompatActivity {

    @ViewById
    CustomToolbar toolbar;
    @ViewById
    TabLayout tabLayout;
    @ViewById
    ViewPager pager;

    @AfterViews
    void setupViews() {
        // Binding starts here, after the views exist, so each instance built by recreate binds the
        // service afresh.
        toolbar.setShowHomeAsUp(this, true);
        toolbar.getTextViewTitle().setText(R.string.customimages_title);

        pager.setAdapter(new CustomImagesPagerAdapter(this, getSupportFragmentManager()));
        tabLayout.setupWithViewPager(pager);

        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // The explicit package is required because bindService refuses implicit service
            // intents from Android 5.0 on.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {

        }
    }

    /**
     * Both pages' subscription rows: the subscription dialog, whose positive button subscribes.
     */
    public void showSubscriptionDialog() {
        NavbarUtils.showSubscriptionDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NavbarUtils.subscribe(CustomImagesActivity.this, billingService);
            }
        });
    }

    /**
     * Null until onServiceConnected and again after a disconnect. showSubscriptionDialog hands
     * over whatever value it holds at click time.
     */
    IInAppBillingService billingService = null;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            restoreSubscriptionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    void restoreSubscriptionState() {
        try {
            // Asks billing API version 3 for subscription purchases with no continuation token, so
            // only the first page of results is read.
            Bundle skuDetails = billingService.getPurchases(
                    3, getPackageName(), "subs", null);

            // If the list key is missing, nothing changes. A thrown exception is printed and also
            // leaves the state as it was.
            if (skuDetails != null && skuDetails.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // The user counts as subscribed when the returned list contains the value from
                // NavbarUtils.getSecondaryConfig().
                setSubscribed(responseList.contains(NavbarUtils.getSecondaryConfig()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The pages read App.premiumUnlocked when they bind their rows, so a change rebuilds them.
     */
    void setSubscribed(boolean subscribed) {
        // Comparing first stops a loop: the recreated activity binds again and restores the same
        // value, which no longer differs, so it is not recreated a second time.
        if (App.premiumUnlocked != subscribed) {
            App.premiumUnlocked = subscribed;
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1001 with RESULT_OK counts. Other codes and cancelled results leave the
        // state unchanged.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.premium_success, Toast.LENGTH_SHORT).show();
                setSubscribed(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check skips unbinding when the connection never completed or has been lost.
        if (billingService != null) {
            unbindService(billingConnection);
        }
        super.onDestroy();
    }
}

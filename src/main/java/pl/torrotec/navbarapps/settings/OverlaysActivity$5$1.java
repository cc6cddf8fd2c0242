package pl.torrotec.navbarapps.settings;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.NavbarUtils;

class OverlaysActivity$5$1 implements DialogInterface.OnClickListener {
    final OverlaysActivity$5 owner;

    OverlaysActivity$5$1(OverlaysActivity$5 overlaysactivity$5) {
        owner = overlaysactivity$5;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (owner.activity.billingService == null) {
                Toast.makeText(owner.activity, R.string.premium_error_connecting_gp, Toast.LENGTH_SHORT).show();
                return;
            }

            Bundle buyIntentBundle = owner.activity.billingService.getBuyIntent(
                    3, owner.activity.getPackageName(), NavbarUtils.getSecondaryConfig(), "subs", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            owner.activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

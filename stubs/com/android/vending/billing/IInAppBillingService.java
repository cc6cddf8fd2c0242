// Stand-in for Google Play's in-app billing AIDL interface (outside code that can't be had here).
// It answers unpaid: no purchases and no buy intent. Only a test's own call to
// Stub.addTestPurchase makes getPurchases list a SKU; nothing in the app calls it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final Map<String, ArrayList<String>> purchases = new HashMap<>();

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return new Stub();
        }

        /** For tests only: makes getPurchases of the given type ("inapp" or "subs") list the SKU. */
        public static synchronized void addTestPurchase(String type, String sku) {
            if (!purchases.containsKey(type)) {
                purchases.put(type, new ArrayList<String>());
            }
            purchases.get(type).add(sku);
        }

        /** For tests only: forgets every purchase added with addTestPurchase. */
        public static synchronized void clearTestPurchases() {
            purchases.clear();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            synchronized (Stub.class) {
                if (purchases.containsKey(type)) {
                    skus.addAll(purchases.get(type));
                }
            }
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String sku : skus) {
                data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
                signatures.add("");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // BILLING_UNAVAILABLE, and no "BUY_INTENT" entry
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 3);
            return result;
        }
    }
}

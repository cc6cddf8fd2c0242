// Stand-in for Google Play's in-app billing AIDL interface (outside code that can't be had here).
// It answers unpaid: no purchases and no buy intent.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            // For a binder that is not this interface, this stub returns a new unpaid Stub, while
            // generated AIDL code wraps the binder in a proxy that calls the remote service.
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // no purchased SKUs
            Bundle result = new Bundle();
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // no "BUY_INTENT" entry
            return new Bundle();
        }
    }
}

/*
 * Stand-in for Google Play's in-app billing service interface (version 3): the calls that the
 * billing code makes. Stub.asInterface gives the binder's own interface when it has one, else the
 * unpaid store.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    int isPromoEligible(int apiVersion, String packageName, String type) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The AIDL-generated class gives null for a null binder and a proxy for a remote one. Here
         * both cases get a new unpaid store.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            final IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new UnpaidBillingStore();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Plain stand-in for the Play Store's in-app billing service interface, version 3 (not served
 * here): the calls IabHelper makes, in plain Java. Stub.asInterface only answers for a service in
 * this process (the stand-in's); any other binder gives null.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int iApiVersion, String xPackageName, String xType) throws RemoteException;

	Bundle getSkuDetails(int iApiVersion, String xPackageName, String xType, Bundle xSkusBundle) throws RemoteException;

	Bundle getBuyIntent(int iApiVersion, String xPackageName, String xSku, String xType, String xDeveloperPayload) throws RemoteException;

	Bundle getPurchases(int iApiVersion, String xPackageName, String xType, String xContinuationToken) throws RemoteException;

	int consumePurchase(int iApiVersion, String xPackageName, String xPurchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String xDESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, xDESCRIPTOR);
		}

		/**
		 * A remote binder gives null here, where the AIDL-generated Stub wraps it in a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder xBinder)
		{
			IInterface xLocal = xBinder == null ? null : xBinder.queryLocalInterface(xDESCRIPTOR);
			return xLocal instanceof IInAppBillingService ? (IInAppBillingService) xLocal : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}

/*
 * Defines a Binder interface with one call that sends a request Bundle and returns a response
 * Bundle. Stub is the receiving side: onTransact unpacks the request parcel, calls the
 * implementor's sendBillingRequest and writes the reply. Proxy is the calling side: it writes the
 * same parcel layout and transacts through a remote IBinder. asInterface chooses between the local
 * object and a Proxy.
 */
package com.jalrorel.game.artofwar2ol;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder-based IPC interface
public interface RemoteService extends IInterface
{
	// Sends a request bundle and returns the response bundle
	Bundle sendBillingRequest(Bundle requestBundle) throws RemoteException;

	/**
	 * Binder side of the market billing interface; asInterface turns the IBinder that the market
	 * service hands back into a RemoteService.
	 */
	public static abstract class Stub extends Binder implements RemoteService
	{
		/**
		 * Interface token written by Proxy and checked by onTransact, so both sides must use this
		 * same string.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		// A binder of this process is used directly, any other one through a Proxy.
		public static RemoteService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof RemoteService) {
				return (RemoteService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code == TRANSACTION_sendBillingRequest) {
				data.enforceInterface(DESCRIPTOR);
				// A leading int of 1 means a Bundle follows and 0 means a null request, matching
				// the flag that Proxy writes.
				Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				Bundle response = sendBillingRequest(request);
				reply.writeNoException();
				if (response != null) {
					reply.writeInt(1);
					response.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements RemoteService
		{
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle requestBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (requestBundle != null) {
						data.writeInt(1);
						requestBundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					// Throws if the reply carries an exception instead of a result; it must run
					// first because onTransact writes the no-exception header before the flag.
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Both parcels come from the pool and go back to it here, even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

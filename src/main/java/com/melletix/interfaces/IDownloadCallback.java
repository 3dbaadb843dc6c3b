package com.melletix.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. All three calls are one-way, so the sender does not wait and no reply is
 * produced.
 */
public interface IDownloadCallback extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDownloadCallback {
		/**
		 * Both sides must use this exact descriptor. writeInterfaceToken and enforceInterface
		 * compare it, and a mismatch makes enforceInterface throw SecurityException.
		 */
		private static final String DESCRIPTOR = "com.melletix.interfaces.IDownloadCallback";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.melletix.interfaces.IDownloadCallback interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the local object is returned directly, avoiding Parcel
			// marshalling. Otherwise the binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadCallback))) {
				return ((IDownloadCallback) iin);
			}
			return new IDownloadCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IDownloadCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onSuccess() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The reply is null because FLAG_ONEWAY returns without waiting for the remote
					// side.
					mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the pooled Parcel even if transact throws.
					_data.recycle();
				}
			}

			@Override
			public void onError(String errorMessage) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(errorMessage);
					mRemote.transact(Stub.TRANSACTION_onError, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onCancel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onCancel, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are positional from FIRST_CALL_TRANSACTION, so reordering them breaks an already
		 * built peer.
		 */
		static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onCancel = (IBinder.FIRST_CALL_TRANSACTION + 2);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(descriptor);
				return true;
			}
			case TRANSACTION_onSuccess: {
				data.enforceInterface(descriptor);
				this.onSuccess();
				return true;
			}
			case TRANSACTION_onError: {
				data.enforceInterface(descriptor);
				String _arg0;
				// The read order must match the Proxy's write order: the token first, then the
				// message.
				_arg0 = data.readString();
				this.onError(_arg0);
				return true;
			}
			case TRANSACTION_onCancel: {
				data.enforceInterface(descriptor);
				this.onCancel();
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * This method will be called by remote service with status - OK. Remote
	 * service should call only one of 'onSuccess', 'onError' or
	 * 'onCancel' methods.
	 */
	public void onSuccess() throws RemoteException;

	/**
	 * This method will be called by remote service with status - "Internal
	 * Error" and full error message. Remote service should call only one of
	 * 'onSuccess', 'onError' or 'onCancel' methods.
	 */
	public void onError(String errorMessage) throws RemoteException;

	/**
	 * This method will be called by remote service with status -
	 * "Cancelled Error". Remote service should call only one of 'onSuccess',
	 * 'onError' or 'onCancel' methods.
	 */
	public void onCancel() throws RemoteException;
}

/*
 * Binds to Google Play services' advertising id intent, waits on a queue for the binder that the
 * connection callback hands over, makes two raw Binder calls through transact and always unbinds
 * before returning. The first reply is read as the id string. The second is read as an int that is
 * non-zero when ad tracking is limited. Both values come back together in an AdInfo.
 */
package a.ki.kineticsdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services through its bound service. Must not run on
 * the main thread, which delivers the connection.
 */
public class AdvertisingIdClient {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Carries the binder from onServiceConnected, which runs on the main thread, to the thread
        // waiting in poll below.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.add(service);
            }

            // A disconnect is not tracked here; a binder that has died shows up instead as a
            // RemoteException from transact.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // When bindService returns false nothing was bound, so this throws before the try and
        // never reaches unbindService.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // Waits at most 30 seconds; a null means the connection never came and becomes an
            // IOException.
            IBinder binder = binders.poll(30, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not connect");
            }
            Parcel reply = transact(binder, 1, false);
            String id = reply.readString();
            // Each reply is recycled before the next call, since transact returns it unrecycled
            // and leaves that to the caller.
            reply.recycle();
            reply = transact(binder, 2, true);
            boolean limited = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limited);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Sends one call to the advertising id service and returns its reply past the exception
     * header; the caller recycles it.
     */
    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}

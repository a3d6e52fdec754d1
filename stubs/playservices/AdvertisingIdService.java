/*
 * Registered with Robolectric so binding the Play services intent returns this Binder; codes 1 and
 * 2 check the interface token before answering, and other codes go to Binder.
 */
package playservices;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services' advertising-id service, which is not rebuilt here: a Binder
 * that answers the id (a random UUID made once per stand-in) and the limit-ad-tracking flag.
 */
public class AdvertisingIdService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();
    public boolean limitAdTracking;

    /**
     * Makes a new stand-in the service that binding to Play services' intent reaches.
     */
    public static AdvertisingIdService register(Application application) {
        AdvertisingIdService service = new AdvertisingIdService();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            data.readInt();
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}

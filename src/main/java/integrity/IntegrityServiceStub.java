/*
 * Turns a raw IBinder into an IntegrityService, and reuses a local implementation when the binder
 * has one registered under the descriptor.
 */
package integrity;

import android.os.IBinder;
import android.os.IInterface;

public abstract class IntegrityServiceStub extends BinderStub implements IntegrityService {

    private static final String DESCRIPTOR = "com.google.android.play.core.integrity.protocol.IIntegrityService";

    public static IntegrityService asInterface(IBinder binder) {
        if (binder != null) {
            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iinterface instanceof IntegrityService)) {
                return (IntegrityService) iinterface;
            }
            // With no matching local object, calls go through a proxy that wraps the binder; a
            // null binder gives null.
            return new IntegrityServiceProxy(binder);
        }
        return null;
    }

    protected IntegrityServiceStub() {
        super(null);
    }



}

/*
 * Receiving side of the callback binder, which unpacks incoming transactions and passes them to
 * onResult, which concrete subclasses must supply.
 */
package integrity;

import android.os.Bundle;
import android.os.Parcel;

public abstract class IntegrityServiceCallbackStub extends BinderStub implements IntegrityServiceCallback{

    private static final String DESCRIPTOR = "com.google.android.play.core.integrity.protocol.IIntegrityServiceCallback";

    public IntegrityServiceCallbackStub() {
        super(DESCRIPTOR);
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            // Code 2 carries one Bundle, and the parcel is checked for leftover data before
            // onResult runs; any other code returns false as unhandled.
            case 2:
                Bundle bundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                ParcelUtils.checkNoDataRemaining(data);
                onResult(bundle);
                return true;
            default:
                return false;

        }

    }
}

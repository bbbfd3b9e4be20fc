/*
 * Binder interface whose one call sends a Bundle together with a callback object.
 */
package integrity;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IntegrityService extends IInterface {

    void makeRequest(Bundle bundle, IntegrityServiceCallback callback) throws RemoteException;
}

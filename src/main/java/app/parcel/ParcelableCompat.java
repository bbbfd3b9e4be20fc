/*
 * Reads a Parcelable from the parcel with the given class loader, limited to the expected class.
 */
package app.parcel;

import android.os.Parcel;

public abstract class ParcelableCompat {

    public static Object readParcelableCompat(Parcel parcel, ClassLoader loader, Class expectedType) {
        return parcel.readParcelable(loader, expectedType);
    }
}

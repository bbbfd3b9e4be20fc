/*
 * Reads a Serializable from the parcel with the given class loader, limited to the expected class.
 */
package app.parcel;

import android.os.Parcel;

public abstract class SerializableCompat {

    public static Object readSerializableCompat(Parcel parcel, ClassLoader loader, Class expectedType) {
        return parcel.readSerializable(loader, expectedType);
    }
}

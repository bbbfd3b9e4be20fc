/*
 * Contract for finding the ConsentState that belongs to a string id.
 */
package app.vendor;

import app.state.ConsentState;

public interface VendorLookup {
    ConsentState lookup(String id);
}

/*
 * Static setters that assign collaborators directly to DebugFragment fields, one setter per
 * dependency. Each one overwrites whatever the field already held and does no checking, so a null
 * argument is stored as it is. The fragment fields must be reachable from this package for these
 * assignments to compile.
 */
package melrabex;

import analytics.Tracking;
import app.auth.AuthManager;

import consent.AbstractConsentManagement;

import debugstate.FirebaseProvider;

import dk.jp.android.features.debug.DebugFragment;

public abstract class DebugFragmentSetters {

    public static void injectConsentManagement(DebugFragment fragment, AbstractConsentManagement consentManagement) {
        fragment.consentManagement = consentManagement;
    }

    public static void injectAuthManager(DebugFragment fragment, AuthManager authManager) {
        fragment.authManager = authManager;
    }

    /**
     * The FirebaseProvider argument is stored in the field named firebaseProvider.
     */
    public static void injectFirebaseProvider(DebugFragment fragment, FirebaseProvider firebaseProvider) {
        fragment.firebaseProvider = firebaseProvider;
    }

    public static void injectTracking(DebugFragment fragment, Tracking tracking) {
        fragment.tracking = tracking;
    }
}

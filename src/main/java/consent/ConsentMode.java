/*
 * Lists the four consent modes, and all() returns a new array of them on each call.
 */
package consent;

public enum ConsentMode {
    ACCEPT_ALL, DENY_ALL, GRANULAR, NO_INTERACTION;

    public static final ConsentMode[] all() {
        return new ConsentMode[] {
                ACCEPT_ALL,
                DENY_ALL,
                GRANULAR,
                NO_INTERACTION,
        };
    }

}

/* Stand-in for the ad mediation SDK (no registry serves it; an ad service): the error its callbacks carry. */
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
    private final int code;
    private final String message;

    public SupersonicError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}

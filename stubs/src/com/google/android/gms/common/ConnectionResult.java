// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the Play
// services app is a host program this host lacks. The outcome of a GoogleApiClient connection;
// the stand-in client always connects, so only SUCCESS is ever reached.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

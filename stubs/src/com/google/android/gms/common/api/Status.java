// Stand-in for Google Play services (com.google.android.gms.common.api.Status): a status code and,
// when the user has to act, the screen that lets them (started by startResolutionForResult).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) activity.startActivityForResult(resolution, requestCode);
    }
}

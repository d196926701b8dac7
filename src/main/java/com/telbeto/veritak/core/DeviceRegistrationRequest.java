package com.telbeto.veritak.core;

import android.content.Context;

import com.telbeto.veritak.core.database.BaseRequest;

/**
 * Supplies the endpoint, log tag and API key used by BaseRequest for device registration.
 */
public class DeviceRegistrationRequest extends BaseRequest {

    // Set when the location step was finished from the start-up flow / when the user left the
    // mobile verification screen without verifying.
    public boolean launchedFromFlash = false;
    public boolean verificationCancelled = false;

    /**
     * After a successful SMS code check: the stored row is written by the caller, the session
     * reflects it at once.
     */
    public void onNumberVerified() {
        isMobileVerified = 1;
    }

    public DeviceRegistrationRequest(Context context){
        super(context);
    }

    @Override
    protected String getUrl(){
        // The system property "veritak.registration.url" points the app at another backend (e.g. the
        // stand-in on this machine); without it the given URL stays.
        return System.getProperty("veritak.registration.url",
                "https://www.sample-service.example/mobile/registration/lk_device_regisration");
    }

    @Override
    protected String getTag(){
        return "LKRegister";
    }

    @Override
    protected String getApiKey(){
        return "YOUR_API_KEY";
    }

}

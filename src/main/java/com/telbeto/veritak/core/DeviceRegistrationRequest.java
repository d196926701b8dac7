package com.telbeto.veritak.core;

import android.content.Context;

import com.telbeto.veritak.core.database.BaseRequest;

/**
 * Supplies the endpoint, log tag and API key used by BaseRequest for device registration.
 */
public class DeviceRegistrationRequest extends BaseRequest {

    public DeviceRegistrationRequest(Context context){
        super(context);
    }

    @Override
    protected String getUrl(){
        return "https://www.sample-service.example/mobile/registration/lk_device_regisration";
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

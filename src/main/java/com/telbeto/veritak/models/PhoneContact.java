package com.telbeto.veritak.models;

/**
 * Phone contact that stores the country code without its plus sign.
 */
public class PhoneContact
{
    public String name;
    public String phoneCode;        // country code
    public String phoneNumber;
    
    public
    PhoneContact (String name,
                  String countryCode,
                  String phoneNumber )
    {
        this.name           = name;
        this.phoneCode      = countryCode;
        this.phoneNumber    = phoneNumber;
    }
    
    /**
     * @return the country code with a leading plus
     */
    public
    String getDialCode()
    {
        return "+"+ this.phoneCode;
    }
    
    /**
     * Puts two spaces between the code and the number, for example "+91  98765".
     */
    public
    String getDisplayNumber()
    {
        return "+"+ this.phoneCode + "  " + this.phoneNumber;
    }
}

package com.telbeto.veritak.models;

/**
 * Country entry of the dial-code spinners: the ISO code, the dial code without its plus sign, and
 * the country name.
 */
public class PhoneContact
{
    public String isoCode;
    public String phoneCode;        // country code
    public String countryName;
    
    public
    PhoneContact (String isoCode,
                  String countryCode,
                  String countryName )
    {
        this.isoCode        = isoCode;
        this.phoneCode      = countryCode;
        this.countryName    = countryName;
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
     * Puts two spaces between the dial code and the country name, for example "+91  India".
     */
    public
    String getDisplayNumber()
    {
        return "+"+ this.phoneCode + "  " + this.countryName;
    }
}

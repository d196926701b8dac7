/*
 * Plain holder for company name, id, logo URL and type, with placeholder defaults.
 */
package com.telbeto.veritak.models;

public class CompanySettings {
    public String companyName = "Company Name";
    public long companyId = 0;
    public String logoUrl = "";
    public String type = "string";
}

package com.telbeto.veritak.utils;

import android.content.Context;

import com.telbeto.veritak.core.LKApp;

public class ProfileXmlBuilder {
	private Context context;
	public ProfileXmlBuilder(Context c){
		this.context = c;
	}
	
	public String buildProfileXml(){
		String result = "";
		if(LKApp.instance.session.isMobileVerified == 1){
			result = "<?xml version=\"1.0\"?><result_xml><result>1</result><result_summary><header><country_code>" + LKApp.instance.session.contact.countryCode +
					"</country_code><phone>" + LKApp.instance.session.contact.mobileNum + "</phone><name>" + LKApp.instance.session.getDisplayName().trim() + "</name><email>" + LKApp.instance.session.contact.email + "</email><location_lat>" + LKApp.instance.session.locationLat +
					"</location_lat><location_long>" + LKApp.instance.session.locationLong +"</location_long><image_url>" + LKApp.instance.session.profilePhotoUrl + "</image_url></header><profile_form>" + LKApp.instance.session.contact.formData + "</profile_form></result_summary></result_xml>";
		}else{
			result = "<?xml version=\"1.0\"?><result_xml><result>0</result><result_summary><header><country_code></country_code><phone></phone><name></name><email></email><location_lat></location_lat>"
					+ "<location_long></location_long><image_url></image_url></header><profile_form></profile_form></result_summary></result_xml>";
		}
		return result;
		
	}
	
	public String getProfileField(int fieldOption){//{1:phone, 2:email, 3:name, 4:image, 5:location, 6:profile form}
		String result = "";
		switch(fieldOption){
			case 1:
				if(LKApp.instance.session.contact.mobileNum != null && !LKApp.instance.session.contact.mobileNum.isEmpty())
					result = LKApp.instance.session.contact.countryCode + LKApp.instance.session.contact.mobileNum;
				else
					result = "";
				break;
			case 2:
				result = LKApp.instance.session.contact.email;
				break;
			case 3:
				result = LKApp.instance.session.getDisplayName().trim();
				break;
			case 4:
				result = LKApp.instance.session.profilePhotoUrl;
				break;
			case 5:
				if(LKApp.instance.session.locationLat != null && !LKApp.instance.session.locationLat.isEmpty())
					result = LKApp.instance.session.locationLat + "-" + LKApp.instance.session.locationLong;
				else
					result = "";
				break;
			case 6:
				result = LKApp.instance.session.contact.formData;
		}
		return result;
	}
}

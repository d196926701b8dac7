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
		if(LKApp.instance.session.registrationState == 1){
			result = "<?xml version=\"1.0\"?><result_xml><result>1</result><result_summary><header><country_code>" + LKApp.instance.session.profileInfo.countryCode +
					"</country_code><phone>" + LKApp.instance.session.profileInfo.phone + "</phone><name>" + LKApp.instance.session.getFullName().trim() + "</name><email>" + LKApp.instance.session.profileInfo.email + "</email><location_lat>" + LKApp.instance.session.latitude +
					"</location_lat><location_long>" + LKApp.instance.session.longitude +"</location_long><image_url>" + LKApp.instance.session.imageUrl + "</image_url></header><profile_form>" + LKApp.instance.session.profileInfo.profileForm + "</profile_form></result_summary></result_xml>";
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
				if(LKApp.instance.session.profileInfo.phone != null && !LKApp.instance.session.profileInfo.phone.isEmpty())
					result = LKApp.instance.session.profileInfo.countryCode + LKApp.instance.session.profileInfo.phone;
				else
					result = "";
				break;
			case 2:
				result = LKApp.instance.session.profileInfo.email;
				break;
			case 3:
				result = LKApp.instance.session.getFullName().trim();
				break;
			case 4:
				result = LKApp.instance.session.imageUrl;
				break;
			case 5:
				if(LKApp.instance.session.latitude != null && !LKApp.instance.session.latitude.isEmpty())
					result = LKApp.instance.session.latitude + "-" + LKApp.instance.session.longitude;
				else
					result = "";
				break;
			case 6:
				result = LKApp.instance.session.profileInfo.profileForm;
		}
		return result;
	}
}

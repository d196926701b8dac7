/*
 * Builds a contact from a JSON object and gives a masked phone number for display. Missing keys
 * and the literal text "null" become defaults. parseList sends each array element through the JSON
 * constructor. Each construction also reformats subscribed_on and picks a random avatar color from
 * an app resource array through LKApp.instance, so the application object must exist before any
 * Contact is built from JSON.
 */
package com.telbeto.veritak.models;

import android.content.res.TypedArray;
import android.graphics.Color;

import com.telbeto.veritak.core.LKApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public
class Contact
{
    public String fullName      = "";
    public String countryCode   = "";
    public String mobileNumber  = "";
    public String deviceId      = "";
    public int    deviceCount   = 0;
    public String profileUrl    = "";
    public String latitude      = "";
    public String longitude     = "";
    public int    onlineStatus  = 0;
    public int    avatarColor;
    public String subscribedOn;

    public Contact()
    {

    }

    public Contact (JSONObject rawObj)
    {
        fullName       = rawObj.optString("fullname", "");
        // The plus sign is always prepended, so a missing country code gives "+" rather than "".
        countryCode    = "+" + rawObj.optString("countrycode", "");
        mobileNumber   = rawObj.optString("mobilenumber", "");
        deviceCount    = rawObj.optInt("device_count", 0);
        deviceId       = rawObj.optString("deviceid", "");
        profileUrl     = rawObj.optString("profile_url", "");

        // clean data
        if (profileUrl.equalsIgnoreCase("null"))
            profileUrl = "";

        // Falls back to "0" both when the key is absent and when it holds the string "null";
        // longitude below does the same.
        latitude       = rawObj.optString("latitude", "0");
        // clean value
        if (latitude.equalsIgnoreCase("null"))
            latitude = "0";

        longitude      = rawObj.optString("longitude", "0");
        // clean value
        if (longitude.equalsIgnoreCase("null"))
            longitude = "0";

        // With no fallback argument, optInt yields 0 when the key is missing or not numeric.
        onlineStatus   = rawObj.optInt("online_status");

        // optString with no fallback gives "" for a missing key; formatDate then fails to parse it
        // and returns "" unchanged.
        subscribedOn   = formatDate(rawObj.optString("subscribed_on"));

        avatarColor    = pickColor();

    }

    public
    static
    ArrayList<Contact> parseList(JSONArray array)
    {
        ArrayList<Contact> list = new ArrayList<>();
        // Each element must be a JSON object, because the constructor reads from it directly.
        for (int i = 0; i < array.length(); i++)
            list.add( new Contact( array.optJSONObject(i) ) );

        return list;
    }

    // pick a random value color from the array
    private
    int pickColor()
    {
        int returnColor = Color.BLACK;
        // The color array is looked up by the name mdcolor_500 at runtime; 0 means no such
        // resource, and black is kept.
        int arrayId = LKApp.instance.getResources().getIdentifier("mdcolor_"+"500", "array", LKApp.instance.getPackageName());

        if (arrayId != 0)
        {
            TypedArray colors = LKApp.instance.getResources().obtainTypedArray(arrayId);
            // Math.random is in [0, 1), so with 10 colors the index runs from 0 to 9 and never
            // reaches the length.
            int index = (int)(Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            colors.recycle();
        }
        return returnColor;
    }

    public
    String maskedNumber()
    {
        // The regex is a union class of lowercase letters and digits. For "+9112345678" the first
        // four characters "+911" stay, the middle "23456" becomes "XXXXX", and the last two "78"
        // stay, giving "+911XXXXX78"; fewer than 6 characters give "".
        String raw = countryCode + mobileNumber;
        String hidden = "";
        if (raw!= null && raw.length() >= 6)
        {
            hidden = raw.substring(0,4) + raw.substring(4, raw.length()-2).replaceAll("[[a-z][0-9]]", "X") + raw.substring(raw.length()-2,raw.length());
        }
        return hidden;
    }

    String formatDate(String rawDate)
    {
        // Input is read as UTC and written in the device's default time zone with the pattern MMM
        // dd-yyyy.
        SimpleDateFormat originalFormat     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat userFriendlyFormat = new SimpleDateFormat("MMM dd-yyyy");
        Date date = new Date();
        try
        {
            originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = originalFormat.parse(rawDate);

            userFriendlyFormat.setTimeZone(TimeZone.getDefault());
            rawDate = userFriendlyFormat.format(date);

        } catch (ParseException e) { /* silent */ }

        // On a ParseException the raw input string is returned as it came in.
        return rawDate;
    }
}

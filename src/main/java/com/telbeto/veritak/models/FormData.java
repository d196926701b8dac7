/*
 * Extends BaseForm with media columns and with values pulled out of the tag-marked text in
 * rawFields. The constructor hands most arguments to BaseForm with canDelete fixed to false,
 * stores the media fields, then parses rawFields twice: once for the names in keysValues and once
 * for those in keysLabels. Finally it picks a random avatar color. applyFilters can be called
 * again later with other name lists, and it replaces both maps.
 */
package com.telbeto.veritak.models;

import android.content.res.TypedArray;
import android.graphics.Color;

import com.telbeto.veritak.core.LKApp;

import java.util.HashMap;

/**
 * A kast row as the channel directory lists it: the BaseForm fields, the kast's media columns,
 * and the fields parsed from its Description markup (rawFields).
 */
public
class FormData extends BaseForm
{
    /**
     * This redeclares urlPath and hides BaseForm.urlPath; the constructor sets both to the same
     * value, but code that holds the object as a BaseForm reads the superclass copy, so a later
     * assignment to one does not reach the other.
     */
    public int urlPath;
    public int urlType;
    public int isMediaDownloading;
    public int color = 0;

    public String url;
    public String mediaPath;
    public String rawFields;
    public HashMap<String, String> fieldValues;
    public HashMap<String, String> fieldLabels;

    public
    FormData(String title,
             long updatedMillis,
             long kastId,
             int urlPath,
             int urlType,
             String url,
             String mediaPath,
             int isMediaDownloading,
             String rawFields,
             String[] keysValues,
             String[] keysLabels,
             int isRead,
             int isMarkedRead,
             int isBookmarked,
             int hasNewUpdate,
             long channelId,
             String channelName,
             int kastCategory,
             int isDeleted,
             String channelHandle,
             int isShareable,
             long expiresMillis,
             int chatType,
             int chatStatus,
             int chatUserStatus,
             int chatUnreadCount,
             long lastChatThreadId,
             String chatMobileNumber,
             int channelType,
             String receivedOn,
             int directoryType,
             int authorType,
             String kastUpdatedOn,
             String latitude,
             String longitude,
             int kastContentType)
    {
        // canDelete is always passed as false, so a FormData never starts deletable.
        super(  kastId,
                receivedOn,
                isRead,
                isMarkedRead,
                isBookmarked,
                hasNewUpdate,
                channelId,
                updatedMillis,
                channelName,
                kastCategory,
                isDeleted,
                channelHandle,
                isShareable,
                expiresMillis,
                chatType,
                chatStatus,
                chatUserStatus,
                chatUnreadCount,
                title,
                lastChatThreadId,
                chatMobileNumber,
                channelType,
                directoryType,
                urlPath,
                authorType,
                false,
                kastUpdatedOn,
                latitude,
                longitude,
                kastContentType
        );

        this.urlPath        = urlPath;
        this.urlType        = urlType;
        this.url            = url;
        this.mediaPath      = mediaPath;
        this.isMediaDownloading = isMediaDownloading;
        this.rawFields      = rawFields;
        // The chained assignment makes both fields point at one shared empty map until
        // applyFilters replaces them with the fields named by keysValues and keysLabels.
        this.fieldLabels    =
        this.fieldValues    = new HashMap<>();
        // rawFields must be assigned before this call, since parseFields reads this.rawFields.
        applyFilters(keysValues, keysLabels);
        // Reads resources through LKApp.instance, so the application object must exist before
        // construction.
        this.color          = pickColor();

    }

    // pick a random value color from the array
    private
    int pickColor()
    {
        int returnColor = Color.BLACK;
        int arrayId = LKApp.instance.getResources().getIdentifier("mdcolor_"+"500", "array", LKApp.instance.getPackageName());

        if (arrayId != 0)
        {
            TypedArray colors = LKApp.instance.getResources().obtainTypedArray(arrayId);
            // With 10 colors the index runs from 0 to 9, because Math.random is below 1.
            int index = (int)(Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            colors.recycle();
        }
        return returnColor;
    }

    private
    HashMap<String, String> parseFields(String rawFields, String[] names)
    {
        // A null rawFields returns this empty map.
        HashMap<String, String> fields = new HashMap<>();
        if (rawFields != null)
        {
            // For "<fi><fn>City</fn><fv><v>Pune</v></fv></fi>", removing "</fi>" and splitting on
            // "<fi>" gives a leading "" and then "<fn>City</fn><fv><v>Pune</v></fv>"; with names
            // {"City"} the second piece yields City to Pune.
            String[] splitFields = rawFields.replaceAll("</fi>","").split("<fi>");

            for (String field : splitFields)
            {
                // break early
                if (names==null) return fields;

                for (String name: names)
                {
                    // Empty names are skipped, so they never match a piece.
                    if (!name.isEmpty())
                    {
                        // The tags around the name make the match exact, so "Cit" does not match a
                        // field named "City"; the value is assumed to sit between the first
                        // "<fv><v>" and the first "</v>" of the piece.
                        if (field.contains("<fn>" + name +"</fn>"))
                        {
                            fields.put(name,
                                    field.substring(field.indexOf("<fv><v>") + "<fv><v>".length(),
                                            field.indexOf("</v>"))
                            );
                            // The first matching name ends the search for this piece; if a later
                            // piece carries the same name, put overwrites the earlier value.
                            break;
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * builds a list of key/value from the running list of fields
     */
    public
    void applyFilters(String[] filterForValues, String[] filterForLabels)
    {
        // Both maps are rebuilt from scratch, not merged with earlier results; a null name array
        // gives an empty map.
        this.fieldValues    = parseFields(this.rawFields, filterForValues);
        this.fieldLabels    = parseFields(this.rawFields, filterForLabels);
    }
}

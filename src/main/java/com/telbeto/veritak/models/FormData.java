package com.telbeto.veritak.models;

import android.content.res.TypedArray;
import android.graphics.Color;

import com.telbeto.veritak.core.LKApp;

import java.util.HashMap;

/**
 * Form entry on top of the shared base form fields, with its raw field markup.
 */
public
class FormData extends BaseForm
{
    public int formId2;
    public int categoryId2;
    public int order;
    public int color = 0;

    public String formName;
    public String formDescription;
    public String rawFields;
    public HashMap<String, String> fieldValues;
    public HashMap<String, String> fieldLabels;

    public
    FormData(String location,
             long updatedMillis,
             long formId,
             int formId2,
             int categoryId2,
             String formName,
             String formDescription,
             int order,
             String rawFields,
             String[] keysValues,
             String[] keysLabels,
             int categoryId,
             int version,
             int minVersion,
             int maxVersion,
             long createdMillis,
             String description,
             int status,
             int priority,
             String owner,
             int ownerRole,
             long expiresMillis,
             int isPublic,
             int isArchived,
             int isShared,
             int kind,
             long lastSeenMillis,
             String tags,
             int width,
             String name,
             int height,
             int syncedCount,
             String icon,
             String color,
             String showTitle,
             int displayOrder)
    {
        super(  formId,
                name,
                categoryId,
                version,
                minVersion,
                maxVersion,
                createdMillis,
                updatedMillis,
                description,
                status,
                priority,
                owner,
                ownerRole,
                expiresMillis,
                isPublic,
                isArchived,
                isShared,
                kind,
                location,
                lastSeenMillis,
                tags,
                width,
                height,
                formId2,
                syncedCount,
                false,
                icon,
                color,
                showTitle,
                displayOrder
        );

        this.formId2        = formId2;
        this.categoryId2    = categoryId2;
        this.formName       = formName;
        this.formDescription= formDescription;
        this.order          = order;
        this.rawFields      = rawFields;
        // The chained assignment makes both fields point at one shared empty map until
        // applyFilters replaces them with the fields named by keysValues and keysLabels.
        this.fieldLabels    =
        this.fieldValues    = new HashMap<>();
        applyFilters(keysValues, keysLabels);
        // This int color shadows the String color passed to the constructor, which ends up in
        // BaseForm.colorName.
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
            int index = (int)(Math.random() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            colors.recycle();
        }
        return returnColor;
    }

    /**
     * Splits the markup on <fi> blocks. For each block, it stores the value from the first name
     * found inside <fn>name</fn>, read from between <fv><v> and </v>. If a name appears in several
     * blocks, the later block wins.
     */
    private
    HashMap<String, String> parseFields(String rawFields, String[] names)
    {
        HashMap<String, String> fields = new HashMap<>();
        if (rawFields != null)
        {
            // The closing tags are stripped first so that splitting on <fi> leaves one chunk per
            // field.
            String[] splitFields = rawFields.replaceAll("</fi>","").split("<fi>");

            for (String field : splitFields)
            {
                // break early
                if (names==null) return fields;

                for (String name: names)
                {
                    // Empty names are skipped, because "<fn></fn>" could match a field without a
                    // name.
                    if (!name.isEmpty())
                    {
                        if (field.contains("<fn>" + name +"</fn>"))
                        {
                            fields.put(name,
                                    field.substring(field.indexOf("<fv><v>") + "<fv><v>".length(),
                                            field.indexOf("</v>"))
                            );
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
        this.fieldValues    = parseFields(this.rawFields, filterForValues);
        this.fieldLabels    = parseFields(this.rawFields, filterForLabels);
    }
}

/*
 * Serializable description of one form: its XML, icon and thumbnail references, and x, y and width
 * values. Both constructors derive svgPath the same way, as a file named after formId with an .svg
 * suffix inside the app-private Forms directory that LKApp.instance's getDir returns and creates
 * if absent. They differ only in that the first leaves source null.
 */
package com.telbeto.veritak.models;

import android.content.Context;

import com.telbeto.veritak.core.LKApp;

import java.io.File;
import java.io.Serializable;

public
class FormFile implements Serializable
{
    public long id;
    public long formId;
    public long version;
    public String name;
    public String title;
    public String xml;
    public String iconUrl;
    public String thumbnail;
    public String svgPath;
    /**
     * Null when the object is built with the constructor that has no source argument.
     */
    public String source;

    public int x;
    public int y;
    public int width;


    public
    FormFile(long id,
             long formId,
             long version,
             String name,
             String title,
             String xml,
             String iconUrl,
             String thumbnail,
             int x,
             int y,
             int width
    )
    {
        this.id = id;
        this.formId = formId;
        this.version = version;
        this.name = name;
        this.title = title;
        this.xml = xml;
        this.iconUrl = iconUrl;
        this.thumbnail = thumbnail;
        // Derived from formId, not id, so for formId 42 the path ends in Forms directory/42.svg,
        // and records sharing a formId share one file.
        this.svgPath = new File(LKApp.instance.getDir("Forms", Context.MODE_PRIVATE) + File.separator + formId+".svg").getAbsolutePath();
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public
    FormFile(   long id,
                long formId,
                long version,
                String name,
                String title,
                String xml,
                String iconUrl,
                String thumbnail,
                String source,
                int x,
                int y,
                int width
    )
    {
        this.id = id;
        this.formId = formId;
        this.version = version;
        this.name = name;
        this.title = title;
        this.xml = xml;
        this.iconUrl = iconUrl;
        this.thumbnail = thumbnail;
        // Same derivation as the first constructor; keep the two in step when changing it.
        this.svgPath = new File(LKApp.instance.getDir("Forms", Context.MODE_PRIVATE) + File.separator + formId+".svg").getAbsolutePath();
        this.source = source;
        this.x = x;
        this.y = y;
        this.width = width;
    }

}

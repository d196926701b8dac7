/*
 * Serializable base of public media-record fields; defaults are itemId 0, urlType 2, no preview
 * path, not shareable and enabled.
 */
package com.telbeto.veritak.models;

import java.io.Serializable;

public abstract class BaseRecord implements Serializable {

    public int itemId = 0;

    public String localPath;

    public String mediaUrl;

    public int urlType = 2;

    public long duration;

    public int downloadState;

    public String previewPath = null;
    public int urlPath;
    public int mediaSize;

    public boolean isShareable = false;

    public boolean enabled = true;
}

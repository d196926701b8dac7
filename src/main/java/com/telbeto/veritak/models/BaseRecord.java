package com.telbeto.veritak.models;

import java.io.Serializable;

public abstract class BaseRecord implements Serializable {

    public int state = 0;

    public String key;

    public String name;

    public int version = 2;

    public long timestamp;

    public int itemCount;

    public String label = null;
    public int pageIndex;
    public int depth;

    public boolean hidden = false;

    public boolean enabled = true;
}

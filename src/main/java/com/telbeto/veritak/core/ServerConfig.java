package com.telbeto.veritak.core;

import com.telbeto.veritak.core.database.BaseConfig;

/**
 * Adds the home toolbar's notification mode to BaseConfig.
 */
public class ServerConfig extends BaseConfig {
    /**
     * 0 shows the subscribe icon on the home toolbar, anything else the notification bell
     * (HomeActivity, app themes 0 and 1). No stored or server setting carries it, so it stays 0.
     */
    public static int notificationMode = 0;
}

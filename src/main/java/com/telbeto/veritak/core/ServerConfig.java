package com.telbeto.veritak.core;

import com.telbeto.veritak.core.database.BaseConfig;

/**
 * Adds nothing to BaseConfig.
 */
public class ServerConfig extends BaseConfig {
}

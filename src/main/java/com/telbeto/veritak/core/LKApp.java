package com.telbeto.veritak.core;

import com.telbeto.veritak.core.database.BaseApplication;

/**
 * Provides application global variables, settings and app state.
 */
public class LKApp extends BaseApplication {

}

/*
 * Service with no members of its own; ConnectionService supplies everything.
 */
package com.telbeto.veritak.core;

import com.telbeto.veritak.core.database.ConnectionService;

public class LimeKastService extends ConnectionService {

}

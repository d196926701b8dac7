/*
 * Concrete service that takes its token-refresh handling from InstanceIdServiceBase unchanged.
 */
package com.telbeto.veritak.fcm;

import com.telbeto.veritak.fcm.base.InstanceIdServiceBase;

public class LKFirebaseInstanceIdService extends InstanceIdServiceBase{

}

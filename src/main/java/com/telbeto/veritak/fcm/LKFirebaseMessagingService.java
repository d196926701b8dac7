/*
 * Concrete messaging service that inherits its message handling from MessagingServiceBase
 * unchanged.
 */
package com.telbeto.veritak.fcm;

import com.telbeto.veritak.fcm.base.MessagingServiceBase;

public class LKFirebaseMessagingService extends MessagingServiceBase {
}

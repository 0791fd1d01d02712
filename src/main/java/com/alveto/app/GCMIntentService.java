/*
 * Declares the GCM intent service for this app package, inheriting all behaviour.
 */
package com.alveto.app;

import com.welvivan.gcm.GCMIntentServiceInheritance;

public class GCMIntentService extends GCMIntentServiceInheritance {
}

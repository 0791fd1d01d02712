/*
 * Declares the permission name constant for C2D messaging.
 */
package com.welvivan.app;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.alveto.app.permission.C2D_MESSAGE";
	}
}

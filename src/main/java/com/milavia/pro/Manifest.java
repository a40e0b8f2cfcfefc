/*
 * Holds custom permission names as string constants for use in code.
 */
package com.milavia.pro;

public final class Manifest
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.milavia.permission.C2D_MESSAGE";
		public static final String REMOTE_API = "com.milavia.vpn.REMOTE_API";
	}
}

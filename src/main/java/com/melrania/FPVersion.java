/*
 * Holds the SDK version string as a constant.
 */
package com.melrania;

public class FPVersion {
	
	public final static String FINGERPRINT_SDK2_VERSION = "114";
	
}

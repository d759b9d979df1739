/*
 * Singleton entry point for native callers that installs an APIDelegateNDK as the FPAPI delegate
 * through setDelegate.
 */
package com.melrania;

public class FingerprintNDK extends FingerprintJNI
{
	// Fingerprint singleton.
	protected static FingerprintNDK 		instance;
	public static FingerprintNDK GetAPI() { if(instance == null) instance = new FingerprintNDK(); return instance; }

	public void setDelegate() { FPAPI.get().setDelegate(new APIDelegateNDK()); }
}

/*
 * Singleton entry point that registers an APIDelegateUnity, built from the given gameObject name,
 * as the FPAPI delegate.
 */
package com.melrania;

public class FingerprintUnity extends FingerprintJNI
{
	// Fingerprint singleton.
	protected static FingerprintUnity 		instance;
	public static FingerprintUnity GetAPI() { if(instance == null) instance = new FingerprintUnity(); return instance; }
	
	public void setDelegate(final String gameObject) { FPAPI.get().setDelegate(new APIDelegateUnity(gameObject)); }
}

package com.melrania;

public class Constants
{
    // Root of the hub content served by FPContentProvider (its authority in the manifest).
    public static final String MAGIC_URL = "content://com.melrania.KidsAtoZ.fingerprint";
}

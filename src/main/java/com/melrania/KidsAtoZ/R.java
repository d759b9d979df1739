package com.melrania.KidsAtoZ;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon1=0x7f020001;
        public static final int splash_fingerprint_sdk=0x7f020002;
        public static final int splashscreen=0x7f020003;
    }
    public static final class raw {
        public static final int monsterscropped=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}

/*
 * Static native entry points into a library bound through gomobile's Seq. Class initialization
 * runs Seq.touch() and then _init() once, so the first call to any method here, or to touch(),
 * prepares the native side before any native method runs. Data crosses the boundary only as
 * strings and booleans.
 */
package com.velvoro.core.lopuxcore;

import go.Seq;

/**
 * Native core bindings over gomobile.
 */
public abstract class Lopuxcore {
    static {
        Seq.touch(); // for loading the native library
        _init();
    }

    /**
     * There are no instances, and every member is static.
     */
    private Lopuxcore() {
    }

    // touch is used to initialize this class.
    public static void touch() {
    }

    private static native void _init();

    public static native void forgetIpvxPieceDecisions();

    public static native String ipvxBrowserAcceptsCertificate(String certificate, String host);

    public static native String ipvxDirectConsent(String language);

    public static native boolean ipvxDirectOn(String stateDir);

    public static native void ipvxDirectRecheck();

    public static native boolean ipvxDirectRunning();

    public static native String ipvxDirectStatus();

    public static native String ipvxLog();

    public static native String ipvxNameInfo(String url);

    public static native String ipvxPieces(String stateDir, String language);

    public static native String ipvxZones();

    public static native void setIpvxDirectOn(String stateDir, boolean on);

    public static native void setIpvxPieces(String stateDir, String settings);

    public static native void setQuietLog(boolean quiet);

    public static native String startIpvxDirect(String config);

    public static native void stopIpvxDirect();

    public static native String version();

}

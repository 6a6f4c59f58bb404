/*
 * Keeps one static instance slot behind a private constructor, and the synchronized
 * destroyInstance clears that slot so a later reader finds null.
 */
package com.app.fap.librairies;

/**
 * Session-wide instance of the tools. Nothing holds state in it yet; destroyInstance is the
 * session reset's step that drops it (logout, no campagne left).
 */
public class FapToolsSingleton {

    private static FapToolsSingleton instance;

    private FapToolsSingleton() {
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }
}

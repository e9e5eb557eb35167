package com.nordanix.plugins.asocial;

/**
 * Static settings only; never instantiated.
 */
public class ASocial {

    /**
     * Debug logging of the social services; the game sets it before Init.
     */
    public static boolean DEBUG = false;

    private ASocial() {
    }
}

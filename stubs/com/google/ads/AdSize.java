/*
 * Stand-in for the old AdMob SDK's AdSize (an ad service, not rebuilt here): only the size that
 * the app asks for.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize a = new AdSize();
}

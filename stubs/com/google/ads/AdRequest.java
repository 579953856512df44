/*
 * Stand-in for the old AdMob SDK's AdRequest (an ad service, not rebuilt here): carries nothing.
 */
package com.google.ads;

public class AdRequest {
}

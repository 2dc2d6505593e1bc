package com.google.android.gms.internal.ads;

/**
 * Stand-in for a string helper inside the ad SDK, which no registry here serves. Only the member
 * that the app calls: it joins its three strings.
 */
public final class ud {
    public static String w(String first, String second, String third) {
        return first + second + third;
    }
}

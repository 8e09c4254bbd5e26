/*
 * Orders dotted version strings such as "1.10.0" numerically, part by part, so "1.10" is above
 * "1.9.9".
 */
package com.welneno.midas;

public class AppVersion implements Comparable<AppVersion> {

    private final String[] mParts;

    public AppVersion(String version) {

        mParts = version.split("\\.");
    }

    @Override
    public int compareTo(AppVersion other) {

        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {

            // A missing part counts as 0, so "1.2" equals "1.2.0". A non-numeric part throws
            // NumberFormatException here, not in the constructor.
            int mine = i < mParts.length ? Integer.parseInt(mParts[i]) : 0;
            int theirs = i < other.mParts.length ? Integer.parseInt(other.mParts[i]) : 0;

            if (mine != theirs) {

                return mine > theirs ? 1 : -1;
            }
        }

        return 0;
    }
}

// Stand-in for the Meta Audience Network SDK: the banner sizes MetaAdapter picks from, written from
// the project's callers only.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50,
    RECTANGLE_HEIGHT_250,
    BANNER_HEIGHT_90
}

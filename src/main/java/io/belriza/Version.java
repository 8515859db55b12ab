package io.belriza;

/**
 * A version made of a major and a minor number; getName gives "major.minor".
 */
interface Version {
    int getMajor();

    int getMinor();

    String getName();
}

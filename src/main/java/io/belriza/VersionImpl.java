/*
 * Holds a major.minor version packed into one long and decodes it back into its parts, a dotted
 * name and a three-part SDK string.
 */
package io.belriza;

class VersionImpl implements Version {

    private final long version;

    VersionImpl(long version) {
        this.version = version;
    }

    // Packs major into the upper 32 bits and minor into the lower 32 bits
    VersionImpl(int major, int minor) {
        // The mask stops a negative minor from sign-extending over the major bits.
        this((long) major << 32 | (long) minor & 0x00000000ffffffffL);
    }

    @Override
    public int getMajor() {
        return (int) (version >> 32);
    }

    @Override
    public int getMinor() {
        return (int) (version & 0x00000000ffffffffL);
    }

    @Override
    public String getName() {
        return "" + getMajor() + "." + getMinor();
    }

    @Override
    public String toString() {
        return getName();
    }

    long getVersionLong() {
        return version;
    }

    private static final VersionImpl sdkVersion = new VersionImpl(4, 35);

    static VersionImpl currentSdkVersion() {
        return sdkVersion;
    }

    String toSdkVersionString() {
        // Splits minor into tens and units, so the current 4.35 becomes "4.3.5".
        return "" + getMajor() + "." + (getMinor() / 10) + "." + (getMinor() % 10);
    }
}

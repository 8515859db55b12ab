package io.privonor.wave;

/**
 * Holds the reader it belongs to.
 */
public final class BitCursor {
    public final BitReader reader;

    public BitCursor(BitReader reader) {
        this.reader = reader;
    }
}

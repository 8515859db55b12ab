package io.privonor.wave;

import java.time.Instant;
import java.util.Base64;
import java.util.BitSet;

/**
 * Writes big-endian bit fields, most significant bit first, the counterpart of BitReader.
 */
public final class BitWriter {
    private final BitSet bits;
    private int length;

    /**
     * @param capacity expected number of bits (a hint only)
     */
    public BitWriter(int capacity) {
        bits = new BitSet(capacity);
    }

    /**
     * Writes the low numBits bits of value, the highest of them first.
     */
    public void writeBits(long value, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) {
            bits.set(length++, ((value >>> i) & 1L) == 1L);
        }
    }

    public void writeNumber(long value, ConsentField field) {
        writeBits(value, field.getBitLength());
    }

    public void writeBoolean(boolean value, ConsentField field) {
        writeBits(value ? 1L : 0L, field.getBitLength());
    }

    /**
     * Writes the instant in deciseconds since the epoch.
     */
    public void writeInstant(Instant instant, ConsentField field) {
        writeBits(instant.toEpochMilli() / 100, field.getBitLength());
    }

    /**
     * Writes each letter as its offset from 'A' in 6 bits, as many letters as the field holds.
     */
    public void writeLetters(String letters, ConsentField field) {
        int count = field.getBitLength() / ConsentField.CHAR.getBitLength();
        for (int i = 0; i < count; i++) {
            writeBits(letters.charAt(i) - 'A', ConsentField.CHAR.getBitLength());
        }
    }

    /**
     * Writes numBits bits, bit i set when id i + 1 is in the set.
     */
    public void writeBitSet(IdSet set, int numBits) {
        for (int i = 0; i < numBits; i++) {
            bits.set(length++, set.contains(i + 1));
        }
    }

    public void append(BitWriter other) {
        for (int i = 0; i < other.length; i++) {
            bits.set(length++, other.bits.get(i));
        }
    }

    public int length() {
        return length;
    }

    /**
     * Writes the given number of zero bits.
     */
    public void pad(int numBits) {
        length += numBits;
    }

    /**
     * The bits zero-filled to whole bytes, in base64url without padding.
     */
    public String toEncodedString() {
        byte[] bytes = new byte[(length + 7) / 8];
        for (int i = bits.nextSetBit(0); i >= 0 && i < length; i = bits.nextSetBit(i + 1)) {
            bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

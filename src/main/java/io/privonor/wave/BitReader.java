/*
 * Reads unsigned bit fields from a byte array at any bit offset, most significant bit first, where
 * bit 0 is the top bit of the first byte. The field methods take their offset from a ConsentField
 * evaluated against this reader and hand it to raw readers for 1, 6, 12, 16 or 36 bits. Each raw
 * reader works out the byte index and bit offset and calls checkBounds for every byte it touches.
 * In unaligned cases it joins the parts with shiftMask for the tail of the first byte and
 * extractBits for the head of the last.
 */
package io.privonor.wave;

public class BitReader {
    public byte[] data;
    public final BitCursor cursor;
    public int length;

    public BitReader(byte[] data) {
        this.data = data;
        // Bounds are checked against this stored size, not data.length, so assigning a new array
        // to data later leaves the allowed range unchanged.
        length = data.length;
        cursor = new BitCursor(this);
    }

    /**
     * Checks that the given number of bytes can be read at a byte index.
     *
     * @param index Index to start at (bytes)
     * @param numBytes Number of bytes to read
     * @return True, if buffer could be read at this index, exception otherwise (never false);
     */
    public final boolean checkBounds(int index, int numBytes) {
        final int byteIndex = index + numBytes;

        // The byte range ends before index + numBytes, e.g. 2 bytes at index 3 of a 5-byte buffer
        // pass, while at index 4 they throw ReadBoundsException.
        if (byteIndex > length) {
            throw new ReadBoundsException(String.format("read %d bytes at index %d out of bounds for buffer length %d", numBytes, index, data.length));
        }

        return true;
    }

    /**
     * Read 6-bits worth of data from a buffer at an arbitrary bit position.
     *
     * @param bitIndex Absolute bit offset into wrapped data buffer
     * @return The bit field value
     */
    public byte readSixBits(int bitIndex)
    {
        return readBits(bitIndex, 6);
    }

    public byte readSixBitField(ConsentField field) {
        // The length check runs only with assertions enabled; without them any field is read as
        // six bits at its offset.
        assert field.getLength(this) == 6;
        int bitIndex = field.getOffset(this);
        return readSixBits(bitIndex);
    }
    public String readLetterPair(ConsentField field) {
        final int bitIndex = field.getOffset(this);
        // Each six-bit value is an offset from 'A', and the second letter starts one CHAR length
        // later, e.g. values 4 and 13 give "EN".
        return String.valueOf(new char[]{ (char) ('A' + readSixBits(bitIndex)), (char) ('A' + readSixBits(bitIndex + ConsentField.CHAR.getBitLength())) });
    }
    public int readUnsignedShort(int bitIndex) {
        final int byteIndex = bitIndex >>> 3;
        final int lastBitOffset = bitIndex % Byte.SIZE;
        final int bitsLeft = Byte.SIZE - lastBitOffset;

        // Unaligned: the low bitsLeft bits of the first byte, the whole second byte and the top
        // lastBitOffset bits of the third, e.g. bitIndex 11 gives byte 1, offset 3, so 5 + 8 + 3
        // bits.
        if (bitsLeft < Byte.SIZE) {
            checkBounds(byteIndex, 3);
            return ((shiftMask(data[byteIndex], lastBitOffset, bitsLeft) & 0xff) << Byte.SIZE)
                    | (((data[byteIndex + 1]) & 0xff) << lastBitOffset)
                    | (extractBits(data[byteIndex + 2], 0, lastBitOffset) & 0xff);
        }

        checkBounds(byteIndex, 2);
        return ((data[byteIndex] & 0xff) << Byte.SIZE)
                | (((data[byteIndex + 1]) & 0xff));

    }

    public boolean readBooleanField(ConsentField field) {
        assert field.getLength(this) == 1;
        int bitIndex = field.getOffset(this);
        return readBit(bitIndex);
    }

    public boolean readBit(int bitIndex) {
        final int byteIndex = bitIndex >>> 3;
        final int bitOffset = bitIndex % Byte.SIZE;
        checkBounds(byteIndex, 1);
        // Bit positions count down from the top of the byte, e.g. bitIndex 10 reads byte 1 shifted
        // right by 5.
        return ((data[byteIndex] >>> (7 - bitOffset)) & 0x01) == 1;
    }

    /**
     * Read 12-bits worth of data from a buffer at an arbitrary bit position.
     *
     * @param bitIndex Absolute bit offset into wrapped data buffer
     * @return The bit field value
     */
    public int readTwelveBits(int bitIndex)
    {
        final int byteIndex = bitIndex >>> 3;
        final int lastBitOffset = bitIndex % Byte.SIZE;
        final int bitsLeft = Byte.SIZE - lastBitOffset;

        // Three bytes are needed once fewer than four bits remain, e.g. bitIndex 6 takes 2 bits of
        // byte 0, all of byte 1 and 2 of byte 2; otherwise the remaining bits plus the top
        // lastBitOffset + 4 bits of the next byte make twelve.
        if (bitsLeft < Byte.SIZE / 2)
        {
            checkBounds(byteIndex, 3);

            int result=              ((shiftMask(data[byteIndex], lastBitOffset, bitsLeft) & 0xff) << Byte.SIZE / 2);
             result |= (((data[byteIndex+1]) & 0xff) <<  (lastBitOffset - Byte.SIZE / 2));
            return (result |  (extractBits(data[byteIndex+2], 0 , lastBitOffset - Byte.SIZE / 2) & 0xff));
        }
        else
        {
            checkBounds(byteIndex, 2);
            int result= ((shiftMask(data[byteIndex], lastBitOffset, bitsLeft) & 0xff) << Byte.SIZE / 2);
            return ( result | (extractBits(data[byteIndex+1], 0 , lastBitOffset + Byte.SIZE / 2) & 0xff));

        }
    }

    public int readTwelveBitField(ConsentField field) {
        assert field.getLength(this) == 12;
        int bitIndex = field.getOffset(this);
        return readTwelveBits(bitIndex);
    }
    public long readLongField(ConsentField field) {
        assert field.getLength(this) == 36;
        int bitIndex = field.getOffset(this);
        final int byteIndex = bitIndex >>> 3;
        final int lastBitOffset = bitIndex % Byte.SIZE;
        final int bitsLeft = Byte.SIZE - lastBitOffset;


        if (bitsLeft < Byte.SIZE / 2)
        {
            checkBounds(byteIndex, 6);
            // The shift binds looser than +, so this moves the first byte's bits to the top of the
            // 36-bit value; middle bytes follow 8 bits apart, e.g. offset 6 ends with 2 bits of
            // byte 5.
            long result = ((shiftMask(data[byteIndex], lastBitOffset, bitsLeft) & 0xffL) << Byte.SIZE * 3 + 4);
            result |= (((data[byteIndex+1]) & 0xffL) <<  (Byte.SIZE * 2 + Byte.SIZE / 2 + lastBitOffset));
            result |= (((data[byteIndex+2]) & 0xffL) <<  (Byte.SIZE + Byte.SIZE / 2 + lastBitOffset));
            result |= (((data[byteIndex+3]) & 0xffL) <<  (Byte.SIZE / 2 + lastBitOffset));
            result |= (((data[byteIndex+4]) & 0xffL) <<  (lastBitOffset - Byte.SIZE / 2));
            result |= (extractBits(data[byteIndex+5], 0 , lastBitOffset - Byte.SIZE / 2) & 0xffL);
            return result;
        }
        else
        {
            checkBounds(byteIndex, 5);
            long result = ((shiftMask(data[byteIndex], lastBitOffset, bitsLeft) & 0xffL) << Byte.SIZE * 3 + 4);
            result |= (((data[byteIndex+1]) & 0xffL) <<  (Byte.SIZE * 2 + Byte.SIZE / 2 + lastBitOffset));
            result |= (((data[byteIndex+2]) & 0xffL) <<  (Byte.SIZE + Byte.SIZE / 2 + lastBitOffset));
            result |= (((data[byteIndex+3]) & 0xffL) <<  (Byte.SIZE / 2 + lastBitOffset));
            result |= (extractBits(data[byteIndex+4], 0 , lastBitOffset + Byte.SIZE / 2) & 0xffL);
            return result;
        }
    }

    public int readIntField(ConsentField field) {
        assert field.getLength(this) == 16;
        int bitIndex = field.getOffset(this);
        return readUnsignedShort(bitIndex);
    }

    public final byte readBits(int bitIndex, int numBits)
    {
        final int byteIndex = bitIndex >>> 3;
        final int bitOffset = bitIndex % Byte.SIZE;
        final int bitsLeft = Byte.SIZE - bitOffset;

        // A field crossing a byte boundary joins the low bitsLeft bits of one byte, moved up, with
        // the top numBits - bitsLeft bits of the next, e.g. six bits at offset 5 are 3 + 3.
        if (bitsLeft < numBits)
        {
            checkBounds(byteIndex, 2);
            return (byte) (shiftMask(data[byteIndex], numBits - bitsLeft, bitsLeft)
                    | extractBits(data[byteIndex+1], 0 , numBits - bitsLeft));
        }
        else
        {
            checkBounds(byteIndex, 1);
            return extractBits(data[byteIndex], bitOffset, numBits);
        }
    }
    public final byte shiftMask(byte b, int offset, int bits)
    {
        // Keeps the low bits of b and moves them up by offset; the result is cut to a byte, so
        // bits + offset must stay within 8, and a width of 0 returns b unchanged.
        return bits == 0 ? b : (byte) ((b & ((1 << bits) - 1)) << offset);
    }

    public final byte extractBits(byte b, int offset, int bits)
    {
        // Returns the field of the given width that starts offset bits below the top bit; widths
        // under 8 give a non-negative value, and a width of 0 gives 0.
        return bits == 0 ? 0 : (byte) ((b >>> (Byte.SIZE - bits - offset)) & ((1 << bits) - 1));
    }
}

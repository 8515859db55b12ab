package io.privonor.wave;

import java.util.BitSet;

/**
 * Collects vendor IDs and encodes them either as a raw bitfield or as a list of single-ID and
 * range entries, whichever is shorter, unless allowGaps forces ranges.
 */
public class VendorBitSet {
    /** Vendor IDs added, each stored at bit position (ID - 1). */
    public final BitSet vendorBits;
    /** Lower bound for the max vendor ID; raised to the highest added vendor ID when encoding. */
    public int maxVendorId;
    /** The default boolean consent value written with range data.*/
    public boolean  defaultConsent;
    /** Forces range encoding even when the raw bitfield would be shorter.*/
    public boolean  allowGaps;
    /** defines whether we write the max vendor ID in the encoded string.*/
    public boolean  writeMaxVendorId;
    /** Defines whether the range flag bit is written before range data.*/
    public boolean  rangeEncodingDefault;

    /**
     * Defaults are no vendors, a derived max ID, default consent false, shortest encoding, and
     * both the max ID and the range flag written.
     */
    public VendorBitSet() {
        this(new BitSet(), 0, false, false, true, true);
    }

    /**
     * IDs must be 1 or more, and a duplicate only sets the same bit again. A bad ID throws after
     * the IDs before it have already been added.
     */
    public VendorBitSet addVendors(IdSet vendors) {
        java.util.PrimitiveIterator.OfInt iterator = vendors.intIterator();
        while (iterator.hasNext()) {
            int vendor = iterator.nextInt();
            if (vendor > 0) {
                vendorBits.set(vendor - 1);
            } else {
                throw new IndexOutOfBoundsException("vendorId < 1: " + vendor);
            }
        }
        return this;
    }

    public VendorBitSet(BitSet vendorBits, int maxVendorId, boolean defaultConsent, boolean allowGaps, boolean writeMaxVendorId, boolean rangeEncodingDefault) {
        this.vendorBits = vendorBits;
        this.maxVendorId = maxVendorId;
        this.defaultConsent = defaultConsent;
        this.allowGaps = allowGaps;
        this.writeMaxVendorId = writeMaxVendorId;
        this.rangeEncodingDefault = rangeEncodingDefault;
    }

    /**
     * Encode the vendor IDs, either as range entries or as a raw bitfield.
     *
     * @param writeDefaultConsent - true to write the default consent bit before the range data
     * @return - the encoded bits
     */
    public final BitWriter encode(boolean writeDefaultConsent) {
        BitWriter output = new BitWriter(0);

        // An empty set always writes a zero max ID and a false range flag, ignoring
        // writeMaxVendorId and rangeEncodingDefault.
        if (vendorBits.length() == 0) {
            // no vendor IDs provided
            output.writeNumber(0L, ConsentField.CORE_VENDOR_MAX_VENDOR_ID);
            output.writeBoolean(false, ConsentField.CORE_VENDOR_IS_RANGE_ENCODING);
            return output;
        }
        // length() is the highest set bit plus one, which equals the highest vendor ID added.
        if (maxVendorId != 0)
        {
            // keep a configured max vendor ID above the highest added one
            maxVendorId = Math.max(vendorBits.length(), maxVendorId);
        } else {
            maxVendorId = vendorBits.length();
        }

        BitWriter rangeData = new BitWriter(0);

        // count number of consecutive IDs
        int startOrOnlyVendorId;
        int endVendorId;
        int numEntries = 0;

        if (vendorBits.get(0))
        {
            startOrOnlyVendorId = 0;
        }
        else
        {
            startOrOnlyVendorId = vendorBits.nextSetBit(0);
        }

        // Each pass records one run of consecutive IDs. nextClearBit returns the exclusive end
        // bit, which is also the run's last ID, e.g. vendors {1,2,3,5} give range 1-3, then single
        // ID 5.
        do
        {
            // determine next hole (if any) in the set vendor bits
            endVendorId = vendorBits.nextClearBit(startOrOnlyVendorId);

            if (endVendorId - startOrOnlyVendorId == 1)
            {
                // just a single bit, e.g. startOrOnlyVendorId == endVendorId - 1, so record single bit as one-ID entry
                rangeData.writeBoolean(false, ConsentField.CORE_VENDOR_IS_RANGE_ENCODING);
                rangeData.writeNumber(startOrOnlyVendorId + 1, ConsentField.START_OR_ONLY_VENDOR_ID);
            }
            else
            {
                // span of at least two bits, so output as range
                rangeData.writeBoolean(true, ConsentField.CORE_VENDOR_IS_RANGE_ENCODING);
                rangeData.writeNumber(startOrOnlyVendorId + 1, ConsentField.START_OR_ONLY_VENDOR_ID); // start was previous bit position
                rangeData.writeNumber(endVendorId, ConsentField.END_VENDOR_ID);
            }
            numEntries++;
            // nextSetBit returns -1 when no run is left, which ends the loop.
            startOrOnlyVendorId= vendorBits.nextSetBit(endVendorId);
            // stop when there are no more bits, or when range data is already
            // at least as long as the raw vendor bits (unless range encoding is forced).
        } while (startOrOnlyVendorId > 0 &&
                (rangeData.length() < vendorBits.length() || this.allowGaps));



        if (this.writeMaxVendorId)
        {
            output.writeNumber(maxVendorId, ConsentField.CORE_VENDOR_MAX_VENDOR_ID);
        }

        // The loop only exits early once range data is at least as long as the raw bits, so when
        // this branch is skipped rangeData holds every run.
        if (rangeData.length() >= vendorBits.length() && !this.allowGaps) {
            // take the simplest and smallest encoded blob
            // data is smaller to use raw bitfield; it must be a continuous field
            // emit a "if a range" bit.
            output.writeBoolean(false, ConsentField.IS_A_RANGE);
            // The last word holds only length % 64 used bits, with 0 meaning a full word, e.g.
            // length 70 gives two words written as 64 then 6 bits.
            int extraBits = vendorBits.length() % Long.SIZE;
            if (extraBits == 0) extraBits = Long.SIZE;
            long[] bits = vendorBits.toLongArray();
            for (int i = 0; i < bits.length - 1; i++) {
                // reverse each word so the lowest vendor ID is written first
                long v = bits[i];
                v = Long.reverse(v);
                output.writeBits(v, Long.SIZE);
            }

            long v = bits[bits.length - 1];
            v = Long.reverse(v);
            // After reversing, the used bits sit at the top; shifting right by 64 - extraBits
            // brings just those down for writing.
            v >>>= Long.SIZE - extraBits;
            output.writeBits(v, extraBits);

            // and properly pad the output for the remaining (we might be exactly divisible, remaining 0)
            int remaining = maxVendorId - vendorBits.length();
            // maxVendorId was raised to at least length above, so this is never negative; the
            // padded zero bits stand for IDs above the highest added one.
            output.pad(remaining);
        } else {
            if (rangeEncodingDefault) {
                // flag that range data follows
                output.writeBoolean(true, ConsentField.IS_A_RANGE);
            }

            if (writeDefaultConsent) {
                output.writeBoolean(defaultConsent, ConsentField.V1_VENDOR_DEFAULT_CONSENT);
            }

            // and the range data follows
            output.writeNumber(numEntries, ConsentField.NUM_ENTRIES);
            output.append(rangeData);
        }
        return output;
    }
}

package io.privonor.wave;

import java.util.BitSet;
import java.util.List;
import java.util.PrimitiveIterator;

/**
 * An immutable set of ids (1 or more), e.g. purposes or vendors, built through its Builder.
 */
public final class IdSet {
    private final BitSet bits;

    private IdSet(BitSet bits) {
        this.bits = bits;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static IdSet fromList(List<Integer> ids) {
        BitSet bits = new BitSet();
        for (int id : ids) {
            bits.set(id);
        }
        return new IdSet(bits);
    }

    public boolean contains(int id) {
        return id >= 0 && bits.get(id);
    }

    /**
     * The ids in ascending order.
     */
    public PrimitiveIterator.OfInt intIterator() {
        return bits.stream().iterator();
    }

    public static final class Builder {
        private final BitSet bits = new BitSet();

        public Builder addAll(IdSet ids) {
            bits.or(ids.bits);
            return this;
        }

        public IdSet build() {
            return new IdSet((BitSet) bits.clone());
        }

        /**
         * The highest id added, 0 when empty.
         */
        public long maxId() {
            return Math.max(bits.length() - 1, 0);
        }
    }
}

/*
 * Records the overflowing value and, through the three-argument constructor, the limit and
 * ConsentField it exceeded, each wrapped in Optional; the one-argument constructor leaves both
 * empty. No message reaches the superclass, so getMessage returns null.
 */
package io.privonor.wave;

import java.util.Optional;

public class ValueOverflowException extends RuntimeException
{
    public final Optional<Long> value;
    public final Optional<Long> maxValue;
    public final Optional<ConsentField> field;

    public ValueOverflowException(long value, long maxValue, ConsentField field)
    {
        this.maxValue = Optional.of(maxValue);
        this.value = Optional.of(value);
        this.field = Optional.of(field);
    }

    public ValueOverflowException(long value)
    {
        this.maxValue = Optional.empty();
        this.value = Optional.of(value);
        this.field = Optional.empty();
    }

    /**
     * The details appear only here, with each Optional printed in its own form, such as
     * Optional.empty.
     */
    @Override
    public String toString()
    {
        return "ValueOverflowException [field=" + field + ", max=" + maxValue + ", value=" + value + "]";
    }
}

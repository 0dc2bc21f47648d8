// Stand-in for AE2's appeng.api.storage.data.IAEStack: a stack with a long size and a requestable count.
package appeng.api.storage.data;

import appeng.api.config.FuzzyMode;

/** An AE stack: identity plus long size and requestable count. */
public interface IAEStack<StackType extends IAEStack> {
    long getStackSize();

    StackType setStackSize(long stackSize);

    long getCountRequestable();

    StackType setCountRequestable(long countRequestable);

    void incStackSize(long i);

    void decStackSize(long i);

    StackType reset();

    boolean fuzzyComparison(Object st, FuzzyMode mode);

    StackType copy();
}

// Stand-in for AE2's appeng.api.storage.data.IItemContainer: a collection of AE stacks.
package appeng.api.storage.data;

import appeng.api.config.FuzzyMode;
import java.util.Collection;

/** Merges and finds AE stacks. */
public interface IItemContainer<StackType extends IAEStack> {
    void add(StackType option);

    StackType findPrecise(StackType i);

    Collection<StackType> findFuzzy(StackType input, FuzzyMode fuzzy);

    boolean isEmpty();
}

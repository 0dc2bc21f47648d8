// Stand-in for AE2's appeng.api.storage.data.IItemContainer: a collection of AE stacks.
package appeng.api.storage.data;

import appeng.api.config.FuzzyMode;
import java.util.Collection;

/** Merges and finds AE stacks. */
public interface IItemContainer<StackType extends IAEStack> {
    void add(StackType option);

    StackType findPrecise(IAEStack i);

    Collection<StackType> findFuzzy(IAEStack input, FuzzyMode fuzzy);

    boolean isEmpty();
}

// Stand-in for AE2's appeng.util.item.ItemList: AE2's item list that merges stacks of the same item.
package appeng.util.item;

import appeng.api.config.FuzzyMode;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Item stacks by identity (item, damage, NBT); adds of the same identity sum size and requestable count. */
public final class ItemList implements IItemList<IAEItemStack> {
    private final Map<IAEItemStack, IAEItemStack> records = new LinkedHashMap<>();

    @Override
    public void add(final IAEItemStack option) {
        if (option == null) {
            return;
        }
        final IAEItemStack st = records.get(option);
        if (st == null) {
            final IAEItemStack c = option.copy();
            records.put(c, c);
        } else {
            // Craftable flags are not merged here, unlike AE2, where adding a craftable stack
            // marks the record craftable.
            st.incStackSize(option.getStackSize());
            st.setCountRequestable(st.getCountRequestable() + option.getCountRequestable());
        }
    }

    @Override
    public IAEItemStack findPrecise(final IAEItemStack i) {
        return i == null ? null : records.get(i);
    }

    @Override
    public Collection<IAEItemStack> findFuzzy(final IAEItemStack input, final FuzzyMode fuzzy) {
        final List<IAEItemStack> out = new ArrayList<>();
        for (final IAEItemStack st : records.values()) {
            if (st.fuzzyComparison(input, fuzzy)) {
                out.add(st);
            }
        }
        return out;
    }

    @Override
    public boolean isEmpty() {
        for (final IAEItemStack st : records.values()) {
            if (st.getStackSize() > 0 || st.getCountRequestable() > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resetStatus() {
        for (final IAEItemStack st : records.values()) {
            st.reset();
        }
    }

    @Override
    public Iterator<IAEItemStack> iterator() {
        // Zero-size records are yielded too, whereas AE2's iterator skips stacks that are not
        // meaningful.
        return records.values().iterator();
    }

    @Override
    public String toString() {
        return records.values().toString();
    }
}

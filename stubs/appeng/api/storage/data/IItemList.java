// Stand-in for AE2's appeng.api.storage.data.IItemList: a list of AE stacks.
package appeng.api.storage.data;

/** An iterable item list. */
public interface IItemList<StackType extends IAEStack> extends IItemContainer<StackType>, Iterable<StackType> {
    void resetStatus();
}

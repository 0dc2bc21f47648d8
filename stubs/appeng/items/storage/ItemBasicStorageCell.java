// Stand-in for AE2's appeng.items.storage.ItemBasicStorageCell: an ME storage cell item.
package appeng.items.storage;

import net.minecraft.item.Item;

/** A storage cell of a given size; its stack's NBT holds the stored items. */
public class ItemBasicStorageCell extends Item {

    private final long bytes;

    public ItemBasicStorageCell(final long bytes) {
        this.bytes = bytes;
        func_77625_d(1);
    }

    public long getBytes() {
        return bytes;
    }
}

// Stand-in for AE2's appeng.tile.crafting.TileCraftingStorageTile: a crafting storage unit.
package appeng.tile.crafting;

/** 1k crafting storage: 1024 bytes for its CPU. */
public class TileCraftingStorageTile extends TileCraftingTile {

    @Override
    public long getStorageBytes() {
        return 1024;
    }
}

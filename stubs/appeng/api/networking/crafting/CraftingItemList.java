// Stand-in for AE2's appeng.api.networking.crafting.CraftingItemList: which items of a CPU to list.
package appeng.api.networking.crafting;

/** Selects a CPU's stored, active, pending or all items. */
public enum CraftingItemList {
    STORED, ACTIVE, PENDING, ALL
}

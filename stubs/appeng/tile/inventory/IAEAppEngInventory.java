// Stand-in for AE2's appeng.tile.inventory.IAEAppEngInventory: told when an owned inventory changes.
package appeng.tile.inventory;

/** Owner of an AE inventory. */
public interface IAEAppEngInventory {
    void saveChanges();
}

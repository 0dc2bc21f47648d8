// Stand-in for AE2's appeng.tile.storage.TileDrive: an ME drive holding storage cells.
package appeng.tile.storage;

import appeng.api.networking.events.MENetworkCellArrayUpdate;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.me.GridAccessException;
import appeng.me.storage.CellInventory;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.grid.AENetworkTile;
import appeng.util.inv.AppEngInternalInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** A drive: 10 cell slots; a change of cells is posted to the grid as a cell array update. */
public class TileDrive extends AENetworkTile {

    private final AppEngInternalInventory inv = new AppEngInternalInventory(this::cellsChanged, 10);

    public IInventory getInternalInventory() {
        return inv;
    }

    /** The storage of each cell in the drive. */
    public List<CellInventory> getCells() {
        final List<CellInventory> cells = new ArrayList<>();
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            final ItemStack is = inv.func_70301_a(i);
            if (is != null && is.func_77973_b() instanceof ItemBasicStorageCell) {
                cells.add(new CellInventory(is, ((ItemBasicStorageCell) is.func_77973_b()).getBytes(), this));
            }
        }
        return cells;
    }

    private void cellsChanged() {
        func_70296_d();
        try {
            gridProxy.getGrid().postEvent(new MENetworkCellArrayUpdate());
        } catch (GridAccessException e) {
            // Not on a grid: the cells are found when the drive joins one.
        }
    }

    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_TileDrive(final NBTTagCompound data) {
        AppEngInternalInventory.write(inv, data, "inv");
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_TileDrive(final NBTTagCompound data) {
        AppEngInternalInventory.read(inv, data, "inv");
    }
}

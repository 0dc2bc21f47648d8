// Stand-in for AE2's appeng.util.Platform: AE2's utility functions.
package appeng.util;

import appeng.core.sync.GuiBridge;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** Item and GUI helpers. */
public final class Platform {

    /** The GUI last opened for each player (no screens are shown here). */
    public static final Map<EntityPlayer, GuiBridge> OPEN_GUIS = new WeakHashMap<>();

    private Platform() {
    }

    /** What is left of an item after crafting, as its item says; null for nothing. */
    public static ItemStack getContainerItem(final ItemStack is) {
        return is == null || !is.func_77973_b().hasContainerItem(is) ? null : is.func_77973_b().getContainerItem(is);
    }

    public static void openGUI(final EntityPlayer player, final TileEntity tile, final ForgeDirection side,
                               final GuiBridge type) {
        OPEN_GUIS.put(player, type);
    }
}

// Stand-in for AE2's appeng.api.storage.IStorageHelper: item lists and crafting links.
package appeng.api.storage;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import net.minecraft.nbt.NBTTagCompound;

/** Creates item lists and loads crafting links. */
public interface IStorageHelper {
    IItemList<IAEItemStack> createItemList();

    ICraftingLink loadCraftingLink(NBTTagCompound data, ICraftingRequester req);
}

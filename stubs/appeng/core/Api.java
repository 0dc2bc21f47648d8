// Stand-in for AE2's appeng.core.Api: AE2's API object with its definitions and storage helper.
package appeng.core;

import appeng.api.IAppEngApi;
import appeng.api.definitions.IBlocks;
import appeng.api.definitions.IDefinitions;
import appeng.api.definitions.IItemDefinition;
import appeng.api.definitions.IItems;
import appeng.api.definitions.IMaterials;
import appeng.api.definitions.IParts;
import appeng.api.definitions.ITileDefinition;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.storage.IStorageHelper;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.api.util.AEColoredItemDefinition;
import appeng.core.features.ItemDefinition;
import appeng.crafting.CraftingLink;
import appeng.util.item.ItemList;

import net.minecraft.nbt.NBTTagCompound;

/** The API: definitions of what {@link AppEng} registered, item lists and crafting links. */
public final class Api implements IAppEngApi, IDefinitions, IBlocks, IItems, IMaterials, IStorageHelper {

    public static final Api INSTANCE = new Api();

    ItemDefinition craftingAccelerator, craftingStorage1k, energyCellCreative, drive, multiPart, iface;
    ItemDefinition cell64k, encodedPattern;
    ItemDefinition logicProcessor, calcProcessor, engProcessor, fluixPearl, advCard, cardSpeed;
    ItemDefinition storageBus, ifacePart, cableGlass;

    private final IParts parts = new IParts() {
        @Override
        public IItemDefinition storageBus() {
            return storageBus;
        }

        @Override
        public IItemDefinition iface() {
            return ifacePart;
        }

        @Override
        public AEColoredItemDefinition cableGlass() {
            return cableGlass;
        }
    };

    private Api() {
    }

    @Override
    public IDefinitions definitions() {
        // Definitions, blocks, items, materials and storage are all this one object here, while
        // AE2 hands out separate objects for them.
        return this;
    }

    @Override
    public IStorageHelper storage() {
        return this;
    }

    @Override
    public IItemList<IAEItemStack> createItemList() {
        return new ItemList();
    }

    @Override
    public ICraftingLink loadCraftingLink(final NBTTagCompound data, final ICraftingRequester req) {
        return new CraftingLink(data, req);
    }

    @Override
    public IBlocks blocks() {
        return this;
    }

    @Override
    public IItems items() {
        return this;
    }

    @Override
    public IMaterials materials() {
        return this;
    }

    @Override
    public IParts parts() {
        return parts;
    }

    @Override
    public ITileDefinition craftingAccelerator() {
        return craftingAccelerator;
    }

    @Override
    public ITileDefinition craftingStorage1k() {
        return craftingStorage1k;
    }

    @Override
    public ITileDefinition energyCellCreative() {
        return energyCellCreative;
    }

    @Override
    public ITileDefinition drive() {
        return drive;
    }

    @Override
    public ITileDefinition multiPart() {
        return multiPart;
    }

    @Override
    public ITileDefinition iface() {
        return iface;
    }

    @Override
    public IItemDefinition cell64k() {
        return cell64k;
    }

    @Override
    public IItemDefinition encodedPattern() {
        return encodedPattern;
    }

    @Override
    public IItemDefinition logicProcessor() {
        return logicProcessor;
    }

    @Override
    public IItemDefinition calcProcessor() {
        return calcProcessor;
    }

    @Override
    public IItemDefinition engProcessor() {
        return engProcessor;
    }

    @Override
    public IItemDefinition fluixPearl() {
        return fluixPearl;
    }

    @Override
    public IItemDefinition advCard() {
        return advCard;
    }

    @Override
    public IItemDefinition cardSpeed() {
        return cardSpeed;
    }
}

// Stand-in for AE2's appeng.core.AppEng: the AE2 mod; registers its blocks and items and ticks the grids.
package appeng.core;

import appeng.block.AEBaseItemBlock;
import appeng.block.AEBaseTileBlock;
import appeng.block.crafting.BlockCraftingStorage;
import appeng.block.crafting.BlockCraftingUnit;
import appeng.block.networking.BlockCableBus;
import appeng.core.features.ItemDefinition;
import appeng.items.misc.ItemEncodedPattern;
import appeng.items.parts.ItemMultiPart;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.me.Grid;
import appeng.parts.misc.PartInterface;
import appeng.parts.networking.PartCable;
import appeng.tile.crafting.TileCraftingStorageTile;
import appeng.tile.crafting.TileCraftingTile;
import appeng.tile.misc.TileInterface;
import appeng.tile.networking.TileCableBus;
import appeng.tile.networking.TileCreativeEnergyCell;
import appeng.tile.storage.TileDrive;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;

import org.apache.logging.log4j.LogManager;

/** Applied Energistics 2: registers its blocks, items and tiles in preInit and ticks every grid. */
@Mod(modid = "appliedenergistics2", name = "Applied Energistics 2", version = "rv3")
public final class AppEng {

    @Mod.EventHandler
    public void preInit(final FMLPreInitializationEvent event) {
        final Api api = Api.INSTANCE;
        CreativeTab.instance = new CreativeTab();
        final Block unit = block(new BlockCraftingUnit(), "BlockCraftingUnit", TileCraftingTile.class);
        api.craftingAccelerator = def(unit, 1);
        api.craftingStorage1k = def(block(new BlockCraftingStorage(), "BlockCraftingStorage",
            TileCraftingStorageTile.class), 0);
        api.energyCellCreative = def(block(new AEBaseTileBlock(TileCreativeEnergyCell.class),
            "BlockCreativeEnergyCell", TileCreativeEnergyCell.class), 0);
        api.drive = def(block(new AEBaseTileBlock(TileDrive.class), "BlockDrive", TileDrive.class), 0);
        api.multiPart = def(block(new BlockCableBus(), "BlockCableBus", TileCableBus.class), 0);
        api.iface = def(block(new AEBaseTileBlock(TileInterface.class), "BlockInterface", TileInterface.class), 0);
        api.cell64k = item(new ItemBasicStorageCell(64 * 1024), "ItemBasicStorageCell.64k");
        api.encodedPattern = item(new ItemEncodedPattern(), "ItemEncodedPattern");
        // Each material is its own plain Item at damage 0 here, while AE2 puts all its materials
        // on one item told apart by damage value.
        api.logicProcessor = item(new Item(), "ItemMaterial.LogicProcessor");
        api.calcProcessor = item(new Item(), "ItemMaterial.CalcProcessor");
        api.engProcessor = item(new Item(), "ItemMaterial.EngProcessor");
        api.fluixPearl = item(new Item(), "ItemMaterial.FluixPearl");
        api.advCard = item(new Item(), "ItemMaterial.AdvCard");
        api.cardSpeed = item(new Item(), "ItemMaterial.CardSpeed");
        // The storage bus is a plain Item here and places no part, while in AE2 it is a damage
        // value of the one multi-part item that places parts.
        api.storageBus = item(new Item(), "ItemPart.StorageBus");
        // The interface and glass cable parts are each their own item here, while AE2 puts all its
        // parts on one multi-part item told apart by damage value.
        api.ifacePart = item(new ItemMultiPart(PartInterface::new), "ItemPart.Interface");
        api.cableGlass = item(new ItemMultiPart(PartCable::new), "ItemPart.CableGlass");
        FMLCommonHandler.instance().bus().register(this);
        LogManager.getLogger("AE2").info("Applied Energistics 2 registered its blocks and items");
    }

    private static Block block(final Block block, final String name, final Class<? extends TileEntity> tile) {
        block.func_149663_c("appliedenergistics2." + name);
        GameRegistry.registerBlock(block, AEBaseItemBlock.class, name);
        GameRegistry.registerTileEntity(tile, "AE" + name);
        return block;
    }

    private static ItemDefinition def(final Block block, final int meta) {
        return new ItemDefinition(Item.func_150898_a(block), block, meta);
    }

    private static ItemDefinition item(final Item item, final String name) {
        item.func_77655_b("appliedenergistics2." + name);
        GameRegistry.registerItem(item, name);
        return new ItemDefinition(item, null, 0);
    }

    /** Ticks every grid at the end of each server tick. */
    @SubscribeEvent
    public void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            for (Grid grid : new ArrayList<>(Grid.LIVE)) {
                if (Grid.LIVE.contains(grid)) {
                    grid.tick();
                }
            }
        }
    }
}

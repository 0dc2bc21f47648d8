// Stand-in for FML's cpw.mods.fml.common.registry.GameRegistry: registers blocks, items, tiles and recipes.
package cpw.mods.fml.common.registry;

import cpw.mods.fml.common.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.tileentity.TileEntity;

/**
 * Names blocks and items "modid:name" (the mod whose event runs) with numeric ids; a block's ItemBlock shares its
 * id. Tiles are registered by name; recipes are kept in {@link #recipes}.
 */
public class GameRegistry {

    public static final List<IRecipe> recipes = new ArrayList<>();
    private static int nextId;

    /** Registers the block and, unless the class is null, an instance of its item class made with (Block). */
    public static synchronized Block registerBlock(final Block block, final Class<? extends ItemBlock> itemClass, final String name) {
        final String key = Loader.instance().activeModId() + ":" + name;
        final int id = nextId++;
        Block.field_149771_c.func_148756_a(id, key, block);
        if (itemClass != null) {
            try {
                Item.field_150901_e.func_148756_a(id, key, itemClass.getConstructor(Block.class).newInstance(block));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the item of block " + key, e);
            }
        }
        return block;
    }

    public static synchronized void registerItem(final Item item, final String name) {
        Item.field_150901_e.func_148756_a(nextId++, Loader.instance().activeModId() + ":" + name, item);
    }

    public static void registerTileEntity(final Class<? extends TileEntity> type, final String id) {
        TileEntity.func_145826_a(type, id);
    }

    /** Adds a shaped recipe: rows of key chars, then char and ItemStack/Item/Block pairs. */
    public static IRecipe addShapedRecipe(final ItemStack output, final Object... params) {
        final StringBuilder shape = new StringBuilder();
        int i = 0;
        int width = 0;
        int height = 0;
        for (; i < params.length && (params[i] instanceof String || params[i] instanceof String[]); i++) {
            for (String row : params[i] instanceof String[] rows ? rows : new String[]{(String) params[i]}) {
                shape.append(row);
                width = row.length();
                height++;
            }
        }
        final Map<Character, ItemStack> keys = new HashMap<>();
        for (; i + 1 < params.length; i += 2) {
            final Object in = params[i + 1];
            keys.put((Character) params[i], in instanceof Item item ? new ItemStack(item)
                : in instanceof Block block ? new ItemStack(block, 1, 32767) : (ItemStack) in);
        }
        final ItemStack[] items = new ItemStack[width * height];
        for (int k = 0; k < items.length; k++) {
            final ItemStack in = keys.get(shape.charAt(k));
            items[k] = in == null ? null : in.func_77946_l();
        }
        final IRecipe recipe = new ShapedRecipes(width, height, items, output);
        recipes.add(recipe);
        return recipe;
    }
}

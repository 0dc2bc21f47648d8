// Stand-in for Minecraft's net.minecraft.init.Blocks: the vanilla blocks, registered as "minecraft:<name>".
package net.minecraft.init;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemBlock;

/** The vanilla blocks the mod uses; each but air has its ItemBlock. */
public class Blocks {

    public static final Block field_150350_a = GameRegistry.registerBlock(new Block(Material.field_151579_a).func_149663_c("air"), null, "air");
    /**
     * Ids follow registration order here, so they need not match vanilla's fixed block ids.
     */
    public static final Block field_150348_b = block("stone");
    public static final Block field_150346_d = block("dirt");
    public static final Block field_150347_e = block("cobblestone");
    public static final Block field_150344_f = block("planks");
    public static final Block field_150354_m = block("sand");
    public static final Block field_150351_n = block("gravel");
    public static final Block field_150364_r = block("log");
    public static final Block field_150359_w = block("glass");
    public static final Block field_150325_L = block("wool");
    public static final Block field_150336_V = block("brick_block");
    public static final Block field_150478_aa = block("torch");
    public static final Block field_150486_ae = register("chest", new BlockChest());
    public static final Block field_150424_aL = block("netherrack");
    public static final Block field_150435_aG = block("clay");
    public static final Block field_150471_bO = block("wooden_button");

    /**
     * A plain Block, without the behaviour of vanilla's own class for this block.
     */
    private static Block block(final String name) {
        return register(name, new Block(Material.field_151576_e));
    }

    private static Block register(final String name, final Block block) {
        return GameRegistry.registerBlock(block.func_149663_c(name), ItemBlock.class, name);
    }
}

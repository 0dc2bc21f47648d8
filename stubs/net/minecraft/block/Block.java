// Stand-in for Minecraft's net.minecraft.block.Block: a block type, registered by name and id.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

/** A block type; behaviour hooks default to doing nothing. */
public class Block {

    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    protected IIcon field_149761_L;
    protected String field_149768_d;
    private String unlocalizedName;
    private CreativeTabs tab;

    public Block(final Material material) {
    }

    public Block func_149663_c(final String name) {
        unlocalizedName = name;
        return this;
    }

    public String func_149739_a() {
        return "tile." + unlocalizedName;
    }

    public Block func_149658_d(final String texture) {
        field_149768_d = texture;
        return this;
    }

    public Block func_149647_a(final CreativeTabs tab) {
        this.tab = tab;
        return this;
    }

    public void func_149651_a(final IIconRegister register) {
        field_149761_L = register.func_94245_a(field_149768_d);
    }

    public IIcon func_149691_a(final int side, final int meta) {
        return field_149761_L;
    }

    /** The damage of the item this block drops for a metadata; plain blocks keep the metadata. */
    public int func_149692_a(final int meta) {
        return meta;
    }

    /** The damage of the item picked from the block in the world. */
    public int func_149643_k(final World world, final int x, final int y, final int z) {
        return func_149692_a(world.func_72805_g(x, y, z));
    }

    public boolean hasTileEntity(final int meta) {
        return false;
    }

    public TileEntity createTileEntity(final World world, final int meta) {
        return null;
    }

    public boolean func_149727_a(final World world, final int x, final int y, final int z, final EntityPlayer player,
                                 final int side, final float hitX, final float hitY, final float hitZ) {
        return false;
    }

    public void func_149695_a(final World world, final int x, final int y, final int z, final Block neighbor) {
    }
}

// Stand-in for Minecraft's net.minecraft.item.Item: an item type, registered by name and id.
package net.minecraft.item;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

/** An item type with its name, icon and stack limit. */
public class Item {

    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();

    protected IIcon field_77791_bV;
    protected String field_111218_cA;
    private String unlocalizedName;
    private int maxStackSize = 64;
    private CreativeTabs tab;
    private Item containerItem;

    public static int func_150891_b(final Item item) {
        return item == null ? 0 : field_150901_e.func_148757_b(item);
    }

    public static Item func_150899_d(final int id) {
        return (Item) field_150901_e.func_148754_a(id);
    }

    /** The item of a block (its ItemBlock), null if it has none. */
    public static Item func_150898_a(final Block block) {
        return func_150899_d(Block.field_149771_c.func_148757_b(block));
    }

    public Item func_77655_b(final String name) {
        unlocalizedName = name;
        return this;
    }

    public String func_77658_a() {
        return "item." + unlocalizedName;
    }

    public String func_77667_c(final ItemStack stack) {
        return func_77658_a();
    }

    public Item func_111206_d(final String texture) {
        field_111218_cA = texture;
        return this;
    }

    protected String func_111208_A() {
        return field_111218_cA;
    }

    public Item func_77625_d(final int size) {
        maxStackSize = size;
        return this;
    }

    public int func_77639_j() {
        return maxStackSize;
    }

    /** Sets the item that this one leaves behind when it is used up in crafting. */
    public Item func_77642_a(final Item container) {
        containerItem = container;
        return this;
    }

    public boolean hasContainerItem(final ItemStack stack) {
        return containerItem != null;
    }

    /** What the stack leaves behind in crafting, null for nothing. */
    public ItemStack getContainerItem(final ItemStack stack) {
        return containerItem == null ? null : new ItemStack(containerItem);
    }

    public Item func_77637_a(final CreativeTabs tab) {
        this.tab = tab;
        return this;
    }

    public void func_94581_a(final IIconRegister register) {
        field_77791_bV = register.func_94245_a(func_111208_A());
    }

    public IIcon func_77617_a(final int damage) {
        return field_77791_bV;
    }

    public void func_77624_a(final ItemStack stack, final EntityPlayer player, final List lines, final boolean advanced) {
    }

    public boolean func_77648_a(final ItemStack stack, final EntityPlayer player, final World world, final int x, final int y,
                                final int z, final int side, final float hitX, final float hitY, final float hitZ) {
        return false;
    }
}

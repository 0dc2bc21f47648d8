// Stand-in for Minecraft's net.minecraft.item.ItemStack: an amount of an item with damage and NBT.
package net.minecraft.item;

import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;
import net.minecraft.util.StatCollector;

/** A stack: item, size, damage and an optional tag. */
public class ItemStack {

    public int field_77994_a;
    public NBTTagCompound field_77990_d;
    private Item item;
    private int damage;

    public ItemStack(final Block block) {
        this(block, 1);
    }

    public ItemStack(final Block block, final int size) {
        this(block, size, 0);
    }

    public ItemStack(final Block block, final int size, final int damage) {
        this(Item.func_150898_a(block), size, damage);
    }

    public ItemStack(final Item item) {
        this(item, 1);
    }

    public ItemStack(final Item item, final int size) {
        this(item, size, 0);
    }

    public ItemStack(final Item item, final int size, final int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.damage = damage;
    }

    private ItemStack() {
    }

    /** Reads a stack written by {@link #func_77955_b}; null when its item is unknown. */
    public static ItemStack func_77949_a(final NBTTagCompound tag) {
        final ItemStack stack = new ItemStack();
        stack.item = Item.func_150899_d(tag.func_74765_d("id"));
        stack.field_77994_a = tag.func_74771_c("Count");
        stack.damage = Math.max(0, tag.func_74765_d("Damage"));
        if (tag.func_74764_b("tag")) {
            // The read tag is copied here; the real method keeps the stored compound itself.
            stack.field_77990_d = (NBTTagCompound) tag.func_74775_l("tag").func_74737_b();
        }
        return stack.item == null ? null : stack;
    }

    public NBTTagCompound func_77955_b(final NBTTagCompound tag) {
        tag.func_74777_a("id", (short) Item.func_150891_b(item));
        tag.func_74774_a("Count", (byte) field_77994_a);
        tag.func_74777_a("Damage", (short) damage);
        if (field_77990_d != null) {
            // A copy is stored here; the real method puts the stack's own compound into the tag.
            tag.func_74782_a("tag", field_77990_d.func_74737_b());
        }
        return tag;
    }

    public Item func_77973_b() {
        return item;
    }

    public int func_77960_j() {
        return damage;
    }

    public NBTTagCompound func_77978_p() {
        return field_77990_d;
    }

    public void func_77982_d(final NBTTagCompound tag) {
        field_77990_d = tag;
    }

    public int func_77976_d() {
        return item.func_77639_j();
    }

    public IIcon func_77954_c() {
        return item.func_77617_a(damage);
    }

    public String func_82833_r() {
        // Any custom name under the tag's display compound is ignored; the real method returns
        // that name when present.
        return StatCollector.func_74838_a(item.func_77667_c(this) + ".name").trim();
    }

    /** A deep copy (the tag is copied too). */
    public ItemStack func_77946_l() {
        final ItemStack copy = new ItemStack(item, field_77994_a, damage);
        if (field_77990_d != null) {
            copy.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        }
        return copy;
    }

    /** Same item and damage. */
    public boolean func_77969_a(final ItemStack other) {
        return other != null && other.item == item && other.damage == damage;
    }

    /** Same item, damage, size and tag (both null counts as equal). */
    public static boolean func_77989_b(final ItemStack a, final ItemStack b) {
        return a == null || b == null ? a == b
            : a.func_77969_a(b) && a.field_77994_a == b.field_77994_a && Objects.equals(a.field_77990_d, b.field_77990_d);
    }

    @Override
    public String toString() {
        return field_77994_a + "x" + item.func_77667_c(this) + "@" + damage;
    }
}

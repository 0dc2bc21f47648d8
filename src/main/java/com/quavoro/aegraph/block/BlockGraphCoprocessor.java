package com.quavoro.aegraph.block;

import appeng.block.crafting.BlockCraftingUnit;
import appeng.client.texture.FlippableIcon;
import appeng.core.CreativeTab;
import appeng.core.sync.GuiBridge;
import appeng.util.Platform;

import com.quavoro.aegraph.ae.GraphCpus;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The Graph Coprocessor: a crafting CPU block. Being a real {@link BlockCraftingUnit} keeps the
 * crafting CPU multiblock intact while the plan-graph UI is hung off it.
 *
 * <p>The metadata bit {@link #FLAG_FORMED} marks a block that is part of a formed multiblock.
 */
public class BlockGraphCoprocessor extends BlockCraftingUnit {

    /** Meta flag: this instance is part of a formed multiblock (off == unformed). */
    private static final int FLAG_FORMED = 8;

    @SideOnly(Side.CLIENT)
    private IIcon iconUnformed;
    @SideOnly(Side.CLIENT)
    private IIcon iconFit;

    public BlockGraphCoprocessor() {
        setTileEntity(TileGraphCoprocessor.class);
        func_149663_c("aegraph.coprocessor");
        func_149658_d("aegraph:coprocessor");
        // Falls back to a vanilla creative tab when AE's tab instance is still null at the time
        // this constructor runs.
        func_149647_a(CreativeTab.instance != null
            ? CreativeTab.instance
            : CreativeTabs.field_78028_d);
    }

    // ---------------------------------------------------------------------------------
    // Icons: one for the 'unformed' crafting-unit state, another once the multiblock forms
    // (the "_fit" texture).
    // ---------------------------------------------------------------------------------

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister registry) {
        this.iconUnformed = registry.func_94245_a("aegraph:coprocessor");
        this.iconFit = registry.func_94245_a("aegraph:coprocessor_fit");
        this.field_149761_L = this.iconUnformed;
        // Every face of the renderer gets the unformed icon here; the formed texture is picked per
        // metadata in the icon lookup below.
        FlippableIcon f = new FlippableIcon(this.iconUnformed);
        this.getRendererInstance().updateIcons(f, f, f, f, f, f);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        // Only bit 8 is tested, so other metadata bits never change the texture: meta 9 gives the
        // fit icon and meta 1 the unformed one.
        return (meta & FLAG_FORMED) != 0 ? this.iconFit : this.iconUnformed;
    }

    @Override
    public int func_149692_a(final int meta) {
        // Formed (meta 8 and up) and unformed blocks drop the same stack with damage 0.
        return 0; // one sub-block; the formed-state flag shouldn't drop as a separate item
    }

    // ---------------------------------------------------------------------------------
    // Interaction. Sneak+click with an empty hand on a formed, active block opens AE's
    // crafting CPU GUI. A plain click sends the plan graph to the player regardless of the
    // multiblock state.
    // ---------------------------------------------------------------------------------

    @Override
    public boolean onActivated(final World world, final int x, final int y, final int z,
                               final EntityPlayer player, final int side, final float hitX,
                               final float hitY, final float hitZ) {
        final TileGraphCoprocessor te = this.getTileEntity(world, x, y, z);
        // Sneaking clicks that don't meet every condition return false, so the click is not
        // reported as handled.
        if (player.func_70093_af()) {
            if (te != null && player.func_70694_bm() == null && te.isFormed() && te.isActive()) {
                // The GUI is opened only on the server side; the client still returns true, so
                // both sides treat the click as handled.
                if (!world.field_72995_K) {
                    Platform.openGUI(player, te, ForgeDirection.getOrientation(side), GuiBridge.GUI_CRAFTING_CPU);
                }
                return true;
            }
            return false;
        }
        // The graph is sent only from the server and only to a server-side player; the client side
        // still returns true below.
        if (!world.field_72995_K && te != null && player instanceof EntityPlayerMP) {
            // Plain right-click: show the plan graph to the player, ignoring multiblock state.
            GraphCpus.showGraph(te, (EntityPlayerMP) player);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------
    // Inventory.
    // ---------------------------------------------------------------------------------

    @Override
    @SideOnly(Side.CLIENT)
    public void getCheckedSubBlocks(final Item item, final CreativeTabs tabs,
            final List<ItemStack> itemStacks) {
        // Only damage 0 is listed, matching the single dropped item.
        itemStacks.add(new ItemStack(this, 1, 0));
    }

    @Override
    public String getUnlocalizedName(final ItemStack is) {
        // The stack's damage is ignored, so every stack shares the block's own name.
        return this.func_149739_a();
    }
}

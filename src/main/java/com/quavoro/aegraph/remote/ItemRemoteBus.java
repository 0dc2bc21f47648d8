package com.quavoro.aegraph.remote;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.core.CreativeTab;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The Remote Crafting Bus item. AE2 makes the part from it, and placing it on a cable goes through
 * AE2's part placement. Its icon is the front texture of the bus.
 */
public class ItemRemoteBus extends Item implements IPartItem {

    public ItemRemoteBus() {
        func_77655_b("aegraph.remoteBus");
        func_111206_d("aegraph:remote_bus");
        if (CreativeTab.instance != null) {
            func_77637_a(CreativeTab.instance);
        }
    }

    @Override
    public IPart createPartFromItemStack(ItemStack is) {
        return new PartRemoteBus(is);
    }

    /** Places the bus on the clicked side of a cable bus; the server places, the client only swings. */
    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
                                float hitX, float hitY, float hitZ) {
        TileEntity te = world.func_147438_o(x, y, z);
        if (!(te instanceof IPartHost)) {
            return false;
        }
        if (world.field_72995_K) {
            return true;
        }
        ItemStack one = stack.func_77946_l();
        one.field_77994_a = 1;
        if (((IPartHost) te).addPart(one, ForgeDirection.getOrientation(side), player) == null) {
            return false;
        }
        stack.field_77994_a--;
        return true;
    }
}

package com.quavoro.aegraph.remote;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * The pattern stack of a {@link RemotePattern}. AE2 turns pattern items back into their details
 * (a CPU's tasks after a world load), so the pattern is read back from the stack. No creative tab;
 * the client hides it from NEI.
 */
public class ItemRemotePattern extends Item implements ICraftingPatternItem {

    public ItemRemotePattern() {
        func_77655_b("aegraph.remotePattern");
        func_111206_d("aegraph:remote_pattern");
    }

    @Override
    public ICraftingPatternDetails getPatternForItem(ItemStack is, World w) {
        return RemotePattern.read(is);
    }
}

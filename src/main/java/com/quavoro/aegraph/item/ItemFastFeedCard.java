/*
 * Item for the Fast Feed upgrade card. It reports FastFeed's added type as its AE2 upgrade type
 * and builds its tooltip from a localized string, adding a warning line when that type is null.
 */
package com.quavoro.aegraph.item;

import appeng.api.config.Upgrades;
import appeng.api.implementations.items.IUpgradeModule;
import appeng.core.CreativeTab;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

/**
 * Upgrade card for AE2 interfaces: pending stacks waiting in
 * {@code DualityInterface.waitingToSend} get pushed out at once. Works through
 * AE2's upgrade inventory; see {@link FastFeed}.
 */
public class ItemFastFeedCard extends Item implements IUpgradeModule {
    public ItemFastFeedCard() {
        func_77655_b("aegraph.fastFeedCard");
        func_111206_d("aegraph:fast_feed_card");
        func_77625_d(64);
        // The card joins AE2's creative tab only when that tab exists; otherwise no tab is set.
        if (CreativeTab.instance != null) {
            func_77637_a(CreativeTab.instance);
        }
    }

    @Override
    public Upgrades getType(final ItemStack itemstack) {
        // This is null whenever FastFeed could not add or verify the type, so the card then names
        // no upgrade type.
        return FastFeed.type();
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_94581_a(final IIconRegister register) {
        this.field_77791_bV = register.func_94245_a(this.func_111208_A());
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_77624_a(final ItemStack stack, final EntityPlayer player, final List lines,
            final boolean advanced) {
        // The pattern matches a literal backslash followed by n, so the localized text marks line
        // breaks with those two characters; for example "A\nB" gives the lines "A" and "B".
        for (final String line : StatCollector
                .func_74838_a("item.aegraph.fastFeedCard.tooltip").split("\\\\n")) {
            lines.add(line);
        }
        if (FastFeed.type() == null) {
            lines.add("\u00a7caegraph: upgrade type unavailable, see log");
        }
    }
}

package com.quavoro.aegraph.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.config.Upgrades;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.parts.IPartHost;
import appeng.api.util.AEColor;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.parts.automation.StackUpgradeInventory;

import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: the Fast Feed Card's upgrade type, its slot in ME interfaces, and its at-once push of pending stacks. */
@RunWith(GameRunner.class)
public class FastFeedTest {

    static final ItemStack COBBLE = new ItemStack(Blocks.field_150347_e);
    static final ItemStack STONE = new ItemStack(Blocks.field_150348_b);

    @Test
    public void typeIsAddedToUpgradesAndInterfacesTakeOneCard() {
        final Upgrades type = FastFeed.type();
        final Upgrades[] all = Upgrades.values();
        // The card's type is appended to the Upgrades enum, so it is the last value and valueOf
        // finds it by its name.
        assertSame(type, all[all.length - 1]);
        assertSame(type, Upgrades.valueOf("AEGRAPH_FAST_FEED"));

        final Network n = new Network(false);
        final DualityInterface duality = n.iface.getInterfaceDuality();
        assertFalse(FastFeed.isInstalled(duality));
        final IInventory upgrades = n.iface.getInventoryByName("upgrades");
        // The first card goes to slot 0; a second finds no slot that takes it, so the interface
        // holds one card at most.
        assertEquals(0, install(upgrades));
        assertTrue(FastFeed.isInstalled(duality));
        assertEquals(1, ((StackUpgradeInventory) upgrades).getInstalledUpgrades(type));
        assertEquals(-1, install(upgrades));

        // The same check on the part form: a cable bus with a glass cable in the centre and an
        // interface part on its top face.
        n.world.func_147465_d(n.x + 3, n.y + 2, n.z, AEApi.instance().definitions().blocks().multiPart()
            .maybeBlock().get(), 0, 3);
        final IPartHost host = (IPartHost) n.world.func_147438_o(n.x + 3, n.y + 2, n.z);
        host.addPart(AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1),
            ForgeDirection.UNKNOWN, null);
        host.addPart(AEApi.instance().definitions().parts().iface().maybeStack(1).get(), ForgeDirection.UP, null);
        final DualityInterface part = ((IInterfaceHost) host.getPart(ForgeDirection.UP)).getInterfaceDuality();
        assertEquals(0, install(part.getInventoryByName("upgrades")));
        assertTrue(FastFeed.isInstalled(part));
    }

    @Test
    public void cardSendsPendingStacksWhenAskedSoTheCpuPushesEveryTick() throws Exception {
        final Network with = stoneNetwork(true);
        final Network without = stoneNetwork(false);
        // both planned before either starts, so both CPUs push from the same tick on
        final ICraftingJob withJob = with.plan(with.source, STONE, 20);
        final ICraftingJob withoutJob = without.plan(without.source, STONE, 20);
        with.crafting().submitJob(withJob, null, null, false, with.source);
        without.crafting().submitJob(withoutJob, null, null, false, without.source);
        Network.tick(1);
        // the CPU pushed one run to each interface: asking sends it at once only with the card
        assertFalse(with.iface.getInterfaceDuality().hasItemsToSend());
        assertEquals(1, inChest(with, COBBLE));
        assertTrue(without.iface.getInterfaceDuality().hasItemsToSend());
        assertEquals(0, inChest(without, COBBLE));

        Network.tick(9);
        // the CPU's busy check empties the carded interface each tick; the other sends on its 5-tick tick
        assertEquals(10, with.stored(STONE));
        assertEquals(2, without.stored(STONE));
    }

    /** A network whose interface turns cobblestone into stone, left until its interface sleeps. */
    private static Network stoneNetwork(final boolean card) {
        // One cobblestone makes one stone; 64 cobblestone are stored for the jobs.
        final Network n = new Network(false, new Network.Process(new ItemStack[]{COBBLE}, STONE));
        n.inject(new ItemStack(Blocks.field_150347_e, 64));
        if (card) {
            // The slot returned is not needed here; the first test shows slot 0 takes the card.
            install(n.iface.getInventoryByName("upgrades"));
        }
        // Both networks idle six ticks before any job, so both tests start their interfaces from
        // the same state.
        Network.tick(6);
        return n;
    }

    /** Puts a card into the first free slot that takes it, as SelfTest stage 7 does; the slot or -1. */
    private static int install(final IInventory upgrades) {
        final ItemStack card = new ItemStack(AEGraphMod.fastFeedCard);
        for (int s = 0; s < upgrades.func_70302_i_(); s++) {
            if (upgrades.func_70301_a(s) == null && upgrades.func_94041_b(s, card)) {
                upgrades.func_70299_a(s, card);
                return s;
            }
        }
        return -1;
    }

    private static int inChest(final Network n, final ItemStack what) {
        // The interface's pushed inputs land in the chest at x + 4; matching stacks are summed
        // over all its slots.
        final IInventory chest = (IInventory) n.world.func_147438_o(n.x + 4, n.y, n.z);
        int count = 0;
        for (int s = 0; s < chest.func_70302_i_(); s++) {
            final ItemStack is = chest.func_70301_a(s);
            count += is != null && is.func_77969_a(what) ? is.field_77994_a : 0;
        }
        return count;
    }
}

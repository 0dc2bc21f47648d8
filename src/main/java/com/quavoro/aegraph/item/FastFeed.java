package com.quavoro.aegraph.item;

import appeng.api.AEApi;
import appeng.api.config.Upgrades;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.parts.automation.StackUpgradeInventory;

import com.quavoro.aegraph.AEGraphMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.EnumHelper;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Fast Feed upgrade card for an AE2 interface.
 * <p>
 * The card's upgrade type is added to AE2's {@link Upgrades} enum through
 * EnumHelper. When the card is installed, the interface's pending
 * {@code waitingToSend} stacks are pushed out to its targets right away through
 * the private {@code pushItemsOut}, reached by reflection. Any reflection
 * failure disables the card.
 */
public final class FastFeed {
    private static Upgrades type;

    /**
     * Once set it is never cleared, so one failure disables the card for every interface until
     * restart.
     */
    private static boolean reflectionBroken;

    private static Field hostField;

    private static Field waitingField;

    private static Method pushItemsOut;

    /**
     * Set only while pushItemsOut runs, so a call that leads back into beforeHasItemsToSend during
     * the push returns at once instead of pushing again.
     */
    private static boolean flushing;

    private FastFeed() {}

    public static Upgrades type() {
        return type;
    }

    /**
     * Adds the card's upgrade type to AE2's Upgrades enum. On failure the type
     * stays null and the card is disabled.
     */
    public static void createType() {
        try {
            // Throwable is caught so that errors, not only exceptions, leave the type null and the
            // card disabled instead of stopping loading.
            type = EnumHelper.addEnum(Upgrades.class, "AEGRAPH_FAST_FEED",
                    new Class[] { int.class }, new Object[] { 1 });
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Could not add the Fast Feed upgrade type to AE2", t);
            type = null;
        }
    }

    /**
     * Lets the AE2 interfaces (block and part) accept the card and checks that
     * AE2's upgrade inventory can handle the new type; disables the card
     * otherwise.
     */
    public static void registerSupport() {
        if (type == null) {
            return;
        }
        try {
            type.registerItem(AEApi.instance().definitions().blocks().iface(), 1);
            type.registerItem(AEApi.instance().definitions().parts().iface(), 1);

            // throws if this AE2 cannot count the added upgrade type
            final ItemStack iface = AEApi.instance().definitions().blocks().iface().maybeStack(1).orNull();
            new StackUpgradeInventory(iface, null, 1).getInstalledUpgrades(type);
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Fast Feed upgrade type does not work with this AE2, the card is disabled", t);
            // With type null, isInstalled, beforeHasItemsToSend and the card's getType all treat
            // the card as absent.
            type = null;
        }
    }

    public static boolean isInstalled(final DualityInterface duality) {
        if (type == null) {
            return false;
        }
        final IInventory upgrades = duality.getInventoryByName("upgrades");
        if (upgrades != null) {
            // The card is found by item identity in any slot; an interface without an "upgrades"
            // inventory never has it.
            for (int i = 0; i < upgrades.func_70302_i_(); i++) {
                final ItemStack stack = upgrades.func_70301_a(i);
                if (stack != null && stack.func_77973_b() == AEGraphMod.fastFeedCard) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called before {@code DualityInterface.hasItemsToSend()}: if the card is
     * installed, pushes the pending {@code waitingToSend} stacks out to the
     * interface's targets at once.
     */
    public static void beforeHasItemsToSend(final DualityInterface duality) {
        if (flushing || reflectionBroken || type == null) {
            return;
        }

        try {
            // hostField is assigned last in init, so non-null means all three reflective handles
            // are ready.
            if (hostField == null) {
                init();
            }

            final List<?> waiting = (List<?>) waitingField.get(duality);
            // The cheap empty check runs before the slot scan in isInstalled.
            if (waiting == null || waiting.isEmpty() || !isInstalled(duality)) {
                return;
            }

            final IInterfaceHost host = (IInterfaceHost) hostField.get(duality);
            final EnumSet<ForgeDirection> targets = host.getTargets();

            flushing = true;
            try {
                pushItemsOut.invoke(duality, targets);
            } finally {
                // Cleared in finally so a push that throws cannot leave every later call skipped.
                flushing = false;
            }
        } catch (Throwable t) {
            // A failure inside pushItemsOut itself also lands here, and disables the card for all
            // interfaces.
            reflectionBroken = true;
            AEGraphMod.LOG.error("Fast Feed card disabled", t);
        }
    }

    private static synchronized void init() throws ReflectiveOperationException {
        // Rechecked under the lock because two callers can both see hostField null before
        // entering.
        if (hostField != null) {
            return;
        }

        waitingField = DualityInterface.class.getDeclaredField("waitingToSend");
        waitingField.setAccessible(true);

        pushItemsOut = DualityInterface.class.getDeclaredMethod("pushItemsOut", EnumSet.class);
        pushItemsOut.setAccessible(true);

        final Field host = DualityInterface.class.getDeclaredField("iHost");
        host.setAccessible(true);
        hostField = host;
    }
}

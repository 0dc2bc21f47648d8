// Stand-in for AE2's appeng.helpers.DualityInterface: the ME interface logic shared by block and part.
package appeng.helpers;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.implementations.IUpgradeableHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.events.MENetworkCraftingPatternChange;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.parts.automation.StackUpgradeInventory;
import appeng.tile.inventory.IAEAppEngInventory;
import appeng.util.inv.AppEngInternalInventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * An ME interface: 9 pattern slots offered to the grid as crafting options, 4 upgrade slots, and the inputs of
 * pushed patterns, which wait in {@code waitingToSend} until the interface's tick hands them to the
 * inventories on its target sides.
 */
public class DualityInterface implements ICraftingProvider, IUpgradeableHost, IAEAppEngInventory {

    private final AENetworkProxy gridProxy;
    private final IInterfaceHost iHost;
    private final AppEngInternalInventory patterns = new AppEngInternalInventory(this::patternsChanged, 9);
    private final StackUpgradeInventory upgrades;
    private List<ItemStack> waitingToSend;

    public DualityInterface(final AENetworkProxy proxy, final IInterfaceHost host, final ItemStack hostStack) {
        this.gridProxy = proxy;
        this.iHost = host;
        this.upgrades = new StackUpgradeInventory(hostStack, this, 4);
    }

    public IInventory getInventoryByName(final String name) {
        // Only the pattern and upgrade inventories are found by name here; AE2's interface also
        // gives its config and storage inventories by name.
        return "patterns".equals(name) ? patterns : "upgrades".equals(name) ? upgrades : null;
    }

    public IUpgradeableHost getHost() {
        return iHost;
    }

    @Override
    public void provideCrafting(final ICraftingProviderHelper helper) {
        if (!gridProxy.isActive()) {
            return;
        }
        final TileEntity te = iHost.getTileEntity();
        for (int i = 0; i < patterns.func_70302_i_(); i++) {
            final ItemStack is = patterns.func_70301_a(i);
            if (is != null && is.func_77973_b() instanceof ICraftingPatternItem) {
                final ICraftingPatternDetails d = ((ICraftingPatternItem) is.func_77973_b())
                    .getPatternForItem(is, te == null ? null : te.func_145831_w());
                if (d != null) {
                    helper.addCraftingOption(this, d);
                }
            }
        }
    }

    @Override
    public boolean pushPattern(final ICraftingPatternDetails details, final InventoryCrafting table) {
        if (hasItemsToSend() || !gridProxy.isActive()) {
            return false;
        }
        // Here the inputs only wait for the interface's next tick, while AE2's interface inserts
        // them into an adjacent inventory during the push and refuses the push when none can take
        // them.
        waitingToSend = new ArrayList<>();
        for (int i = 0; i < table.func_70302_i_(); i++) {
            if (table.func_70301_a(i) != null) {
                waitingToSend.add(table.func_70301_a(i));
            }
        }
        saveChanges();
        return true;
    }

    @Override
    public boolean isBusy() {
        return hasItemsToSend();
    }

    public boolean hasItemsToSend() {
        return waitingToSend != null && !waitingToSend.isEmpty();
    }

    /** Hands the waiting stacks to the inventories on the given sides (not to other interfaces). */
    private void pushItemsOut(final EnumSet<ForgeDirection> sides) {
        final TileEntity self = iHost.getTileEntity();
        for (ForgeDirection d : sides) {
            final TileEntity te = self.func_145831_w().func_147438_o(self.field_145851_c + d.offsetX,
                self.field_145848_d + d.offsetY, self.field_145849_e + d.offsetZ);
            if (te instanceof IInventory && !(te instanceof IInterfaceHost)) {
                for (Iterator<ItemStack> it = waitingToSend.iterator(); it.hasNext();) {
                    if (insert((IInventory) te, it.next())) {
                        it.remove();
                    }
                }
            }
        }
        saveChanges();
    }

    /** Merges the stack into the inventory's slots; true when all of it went in. */
    private static boolean insert(final IInventory inv, final ItemStack is) {
        // Slots are filled here without regard to the side the interface faces, while AE2 goes
        // through sided access for inventories that have it.
        for (int pass = 0; pass < 2 && is.field_77994_a > 0; pass++) {
            for (int i = 0; i < inv.func_70302_i_() && is.field_77994_a > 0; i++) {
                final ItemStack in = inv.func_70301_a(i);
                if (pass == 1 && in == null && inv.func_94041_b(i, is)) {
                    inv.func_70299_a(i, is.func_77946_l());
                    is.field_77994_a = 0;
                } else if (pass == 0 && in != null && ItemStack.func_77989_b(sized(in, 1), sized(is, 1))) {
                    final int move = Math.min(is.field_77994_a, in.func_77976_d() - in.field_77994_a);
                    if (move > 0) {
                        in.field_77994_a += move;
                        is.field_77994_a -= move;
                        inv.func_70299_a(i, in);
                    }
                }
            }
        }
        return is.field_77994_a <= 0;
    }

    private static ItemStack sized(final ItemStack is, final int size) {
        final ItemStack c = is.func_77946_l();
        c.field_77994_a = size;
        return c;
    }

    public TickingRequest getTickingRequest(final IGridNode node) {
        return new TickingRequest(5, 5, !hasItemsToSend(), true);
    }

    public TickRateModulation tickingRequest(final IGridNode node, final int ticksSinceLastCall) {
        // Only the waiting stacks are handled in this tick, while AE2's interface tick also keeps
        // its storage stocked to match its config slots.
        if (hasItemsToSend()) {
            pushItemsOut(iHost.getTargets());
        }
        return hasItemsToSend() ? TickRateModulation.SAME : TickRateModulation.SLEEP;
    }

    /** Something changed: the host is saved, and a sleeping tick wakes (its next tick a tick rate away). */
    @Override
    public void saveChanges() {
        final TileEntity te = iHost.getTileEntity();
        if (te != null) {
            te.func_70296_d();
        }
        try {
            gridProxy.getTick().wakeDevice(gridProxy.getNode());
        } catch (GridAccessException e) {
            // Not on a grid: nothing to wake.
        }
    }

    /** The patterns changed: the grid learns of them. */
    private void patternsChanged() {
        saveChanges();
        try {
            gridProxy.getGrid().postEvent(new MENetworkCraftingPatternChange(this, gridProxy.getNode()));
        } catch (GridAccessException e) {
            // Not on a grid yet; it learns of the patterns when it joins.
        }
    }

    public void writeToNBT(final NBTTagCompound data) {
        AppEngInternalInventory.write(patterns, data, "patterns");
        AppEngInternalInventory.write(upgrades, data, "upgrades");
        final NBTTagList waiting = new NBTTagList();
        for (int i = 0; hasItemsToSend() && i < waitingToSend.size(); i++) {
            waiting.func_74742_a(waitingToSend.get(i).func_77955_b(new NBTTagCompound()));
        }
        data.func_74782_a("toSend", waiting);
    }

    public void readFromNBT(final NBTTagCompound data) {
        AppEngInternalInventory.read(patterns, data, "patterns");
        AppEngInternalInventory.read(upgrades, data, "upgrades");
        final NBTTagList waiting = data.func_150295_c("toSend", 10);
        waitingToSend = new ArrayList<>();
        for (int i = 0; i < waiting.func_74745_c(); i++) {
            waitingToSend.add(ItemStack.func_77949_a(waiting.func_150305_b(i)));
        }
    }
}

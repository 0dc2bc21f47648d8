// Stand-in for AE2's appeng.tile.networking.TileCableBus: the block that holds a cable and parts.
package appeng.tile.networking;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.parts.AEBasePart;
import appeng.parts.networking.PartCable;
import appeng.tile.AEBaseTile;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A cable bus: a cable in the centre (side UNKNOWN) and a part on each side. The cable's node serves every side
 * no part occupies; each part's node is joined to the cable's. Parts are saved with their item stacks.
 */
public class TileCableBus extends AEBaseTile implements IPartHost, IGridHost {

    private final IPart[] parts = new IPart[7];
    private boolean inWorld;

    @Override
    public IPart getPart(final ForgeDirection side) {
        return parts[side.ordinal()];
    }

    @Override
    public TileEntity getTile() {
        return this;
    }

    @Override
    public ForgeDirection addPart(final ItemStack is, final ForgeDirection side, final EntityPlayer owner) {
        if (is == null || !(is.func_77973_b() instanceof IPartItem)) {
            return null;
        }
        final IPart part = ((IPartItem) is.func_77973_b()).createPartFromItemStack(is);
        final ForgeDirection at = part instanceof PartCable ? ForgeDirection.UNKNOWN : side;
        if (part == null || parts[at.ordinal()] != null || (at == ForgeDirection.UNKNOWN) != part instanceof PartCable) {
            return null;
        }
        place(at, part);
        func_70296_d();
        return at;
    }

    private void place(final ForgeDirection at, final IPart part) {
        parts[at.ordinal()] = part;
        part.setPartHostInfo(at, this, this);
        if (inWorld) {
            final IPart cable = parts[6];
            if (cable != null && cable != part) {
                cable.removeFromWorld();
                cable.addToWorld();
            }
            part.addToWorld();
        }
    }

    public void onNeighborChanged() {
        for (IPart p : parts) {
            if (p != null) {
                p.onNeighborChanged();
            }
        }
    }

    @Override
    public void func_145829_t() {
        super.func_145829_t();
        inWorld = true;
        for (int i = 6; i >= 0; i--) {
            if (parts[i] != null) {
                parts[i].addToWorld();
            }
        }
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        inWorld = false;
        for (IPart p : parts) {
            if (p != null) {
                p.removeFromWorld();
            }
        }
    }

    @Override
    public IGridNode getGridNode(final ForgeDirection dir) {
        // In this stub a side that holds a part gives null; AE2 gives that part's outward node
        // there, and otherwise the cable's.
        return parts[6] == null || (dir != ForgeDirection.UNKNOWN && parts[dir.ordinal()] != null)
            ? null : parts[6].getGridNode();
    }

    @Override
    public AECableType getCableConnectionType(final ForgeDirection dir) {
        // This stub gives GLASS whenever a cable is present, whatever the cable's kind and the
        // side asked; AE2 asks the cable or the part on that side.
        return parts[6] == null ? AECableType.NONE : AECableType.GLASS;
    }

    @Override
    public void securityBreak() {
        field_145850_b.func_147468_f(field_145851_c, field_145848_d, field_145849_e);
    }

    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_TileCableBus(final NBTTagCompound data) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                final NBTTagCompound extra = new NBTTagCompound();
                parts[i].writeToNBT(extra);
                data.func_74782_a("part" + i, ((AEBasePart) parts[i]).getItemStack().func_77955_b(new NBTTagCompound()));
                data.func_74782_a("partData" + i, extra);
            }
        }
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_TileCableBus(final NBTTagCompound data) {
        for (int i = 0; i < parts.length; i++) {
            final ItemStack is = data.func_74764_b("part" + i) ? ItemStack.func_77949_a(data.func_74775_l("part" + i)) : null;
            if (is != null && is.func_77973_b() instanceof IPartItem) {
                final IPart part = ((IPartItem) is.func_77973_b()).createPartFromItemStack(is);
                place(ForgeDirection.getOrientation(i), part);
                part.readFromNBT(data.func_74775_l("partData" + i));
            }
        }
    }
}

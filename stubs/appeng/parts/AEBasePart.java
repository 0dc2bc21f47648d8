// Stand-in for AE2's appeng.parts.AEBasePart: base of the parts mounted on a cable bus.
package appeng.parts;

import appeng.api.implementations.IUpgradeableHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartCollisionHelper;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartRenderHelper;
import appeng.api.parts.ISimplifiedBundle;
import appeng.api.util.AECableType;
import appeng.me.helpers.AENetworkProxy;

import java.util.List;

import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.util.ForgeDirection;

/** A part: made from its item stack, placed on a side of a host, with a grid node of its own. */
public class AEBasePart implements IPart, IActionHost, IUpgradeableHost {

    private final ItemStack is;
    private IPartHost host;
    private ForgeDirection side;
    private AENetworkProxy proxy;
    private ISimplifiedBundle renderCache;

    public AEBasePart(final ItemStack is) {
        this.is = is.func_77946_l();
        this.is.field_77994_a = 1;
    }

    @Override
    public void setPartHostInfo(final ForgeDirection side, final IPartHost host, final TileEntity tile) {
        this.side = side;
        this.host = host;
        // The grid proxy is made here, not in the constructor as in AE2, so before a host is set
        // getGridNode gives null in this stub.
        this.proxy = new AENetworkProxy(this, tile);
    }

    public IPartHost getHost() {
        return host;
    }

    public ForgeDirection getSide() {
        return side;
    }

    public AENetworkProxy getProxy() {
        return proxy;
    }

    public ItemStack getItemStack() {
        return is;
    }

    public void saveChanges() {
        if (host != null) {
            host.getTile().func_70296_d();
        }
    }

    public ISimplifiedBundle getRenderCache() {
        return renderCache;
    }

    public void setRenderCache(final ISimplifiedBundle cache) {
        renderCache = cache;
    }

    public boolean onPartActivate(final EntityPlayer player, final Vec3 pos) {
        return false;
    }

    @Override
    public void readFromNBT(final NBTTagCompound data) {
    }

    @Override
    public void writeToNBT(final NBTTagCompound data) {
    }

    @Override
    public void addToWorld() {
        proxy.onReady();
    }

    @Override
    public void removeFromWorld() {
        proxy.invalidate();
    }

    @Override
    public IGridNode getGridNode() {
        return proxy == null ? null : proxy.getNode();
    }

    @Override
    public void getDrops(final List<ItemStack> drops, final boolean wrenched) {
    }

    @Override
    public void onNeighborChanged() {
    }

    @Override
    public void getBoxes(final IPartCollisionHelper bch) {
    }

    @Override
    public int cableConnectionRenderTo() {
        return 3;
    }

    @Override
    public void renderInventory(final IPartRenderHelper rh, final RenderBlocks renderer) {
    }

    @Override
    public void renderStatic(final int x, final int y, final int z, final IPartRenderHelper rh,
                             final RenderBlocks renderer) {
    }

    @Override
    public IGridNode getGridNode(final ForgeDirection dir) {
        return getGridNode();
    }

    @Override
    public AECableType getCableConnectionType(final ForgeDirection dir) {
        return AECableType.GLASS;
    }

    @Override
    public void securityBreak() {
        // In this stub this only takes the part's node off the grid; AE2 also removes the part
        // from its host and drops its item.
        removeFromWorld();
    }

    @Override
    public IGridNode getActionableNode() {
        return getGridNode();
    }
}

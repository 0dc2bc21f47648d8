// Stand-in for AE2's appeng.block.AEBaseBlock: base of AE2's blocks.
package appeng.block;

import appeng.client.render.BlockRenderInfo;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** An AE2 block: right-clicks go to {@link #onActivated}; it lists its own creative stacks. */
public class AEBaseBlock extends Block {

    private final BlockRenderInfo renderInfo = new BlockRenderInfo();

    /**
     * The material is fixed here, where AE2's constructor takes it as an argument.
     */
    protected AEBaseBlock() {
        super(Material.field_151573_f);
    }

    @SideOnly(Side.CLIENT)
    public BlockRenderInfo getRendererInstance() {
        return renderInfo;
    }

    @Override
    public boolean func_149727_a(final World world, final int x, final int y, final int z, final EntityPlayer player,
                                 final int side, final float hitX, final float hitY, final float hitZ) {
        return onActivated(world, x, y, z, player, side, hitX, hitY, hitZ);
    }

    public boolean onActivated(final World world, final int x, final int y, final int z, final EntityPlayer player,
                               final int side, final float hitX, final float hitY, final float hitZ) {
        return false;
    }

    @SideOnly(Side.CLIENT)
    public void getCheckedSubBlocks(final Item item, final CreativeTabs tabs, final List<ItemStack> itemStacks) {
        itemStacks.add(new ItemStack(this, 1, 0));
    }

    public String getUnlocalizedName(final ItemStack is) {
        return func_149739_a();
    }
}

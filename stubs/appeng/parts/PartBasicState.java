// Stand-in for AE2's appeng.parts.PartBasicState: a part that shows its power and channel state.
package appeng.parts;

import appeng.api.parts.IPartRenderHelper;

import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.item.ItemStack;

/** A part with status lights; the lights draw nothing here. */
public abstract class PartBasicState extends AEBasePart {

    public PartBasicState(final ItemStack is) {
        super(is);
    }

    public void renderLights(final int x, final int y, final int z, final IPartRenderHelper rh,
                             final RenderBlocks renderer) {
    }
}

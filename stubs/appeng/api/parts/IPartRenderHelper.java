// Stand-in for AE2's appeng.api.parts.IPartRenderHelper: renders parts.
package appeng.api.parts;

import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.util.IIcon;

/** Helper parts render through. */
public interface IPartRenderHelper {
    void setBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ);

    void renderInventoryBox(RenderBlocks renderer);

    void renderBlock(int x, int y, int z, RenderBlocks renderer);

    ISimplifiedBundle useSimplifiedRendering(int x, int y, int z, IBoxProvider p, ISimplifiedBundle sim);

    void setTexture(IIcon down, IIcon up, IIcon north, IIcon south, IIcon west, IIcon east);
}

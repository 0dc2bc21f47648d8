// Stand-in for AE2's appeng.client.render.BlockRenderInfo: a block's render state (its six side icons).
package appeng.client.render;

import appeng.client.texture.FlippableIcon;

/** Holds the icons a block renders with. */
public class BlockRenderInfo {
    private final FlippableIcon[] icons = new FlippableIcon[6];

    public void updateIcons(final FlippableIcon bottom, final FlippableIcon top, final FlippableIcon north,
            final FlippableIcon south, final FlippableIcon east, final FlippableIcon west) {
        icons[0] = bottom;
        icons[1] = top;
        icons[2] = north;
        icons[3] = south;
        icons[4] = east;
        icons[5] = west;
    }
}

// Stand-in for AE2's appeng.client.render.BusRenderer: renders part items (draws nothing here).
package appeng.client.render;

import net.minecraftforge.client.IItemRenderer;

/** Item renderer for AE2 part items. */
public final class BusRenderer implements IItemRenderer {
    public static final BusRenderer INSTANCE = new BusRenderer();
}

// Stand-in for AE2's appeng.client.texture.FlippableIcon: an icon that may be drawn flipped.
package appeng.client.texture;

import net.minecraft.util.IIcon;

/** Wraps an icon so it can be flipped. */
public class FlippableIcon implements IIcon {
    private final IIcon original;

    public FlippableIcon(final IIcon original) {
        this.original = original;
    }
}

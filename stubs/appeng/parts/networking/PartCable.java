// Stand-in for AE2's appeng.parts.networking.PartCable: the cable at the centre of a cable bus.
package appeng.parts.networking;

import appeng.parts.AEBasePart;

import net.minecraft.item.ItemStack;

/** A cable: its node links the bus's neighbours and parts. */
public class PartCable extends AEBasePart {

    public PartCable(final ItemStack is) {
        super(is);
    }
}

// Stand-in for AE2's appeng.api.definitions.IParts: AE2's part definitions.
package appeng.api.definitions;

import appeng.api.util.AEColoredItemDefinition;

/** The AE2 parts the mod uses. */
public interface IParts {
    IItemDefinition storageBus();

    IItemDefinition iface();

    AEColoredItemDefinition cableGlass();
}

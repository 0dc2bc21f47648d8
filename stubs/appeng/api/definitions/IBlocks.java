// Stand-in for AE2's appeng.api.definitions.IBlocks: AE2's block definitions.
package appeng.api.definitions;

/** The AE2 blocks the mod uses. */
public interface IBlocks {
    ITileDefinition craftingAccelerator();

    ITileDefinition craftingStorage1k();

    ITileDefinition energyCellCreative();

    ITileDefinition drive();

    ITileDefinition multiPart();

    ITileDefinition iface();
}

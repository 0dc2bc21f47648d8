// Stand-in for AE2's appeng.api.definitions.ITileDefinition: an AE2 block that has a tile entity.
package appeng.api.definitions;

/** An AE2 block with a tile entity. */
public interface ITileDefinition extends IBlockDefinition {
}

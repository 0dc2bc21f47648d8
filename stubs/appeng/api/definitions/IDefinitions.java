// Stand-in for AE2's appeng.api.definitions.IDefinitions: AE2's blocks, items, materials and parts.
package appeng.api.definitions;

/** All of AE2's definitions. */
public interface IDefinitions {
    IBlocks blocks();

    IItems items();

    IMaterials materials();

    IParts parts();
}

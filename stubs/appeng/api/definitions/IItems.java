// Stand-in for AE2's appeng.api.definitions.IItems: AE2's item definitions.
package appeng.api.definitions;

/** The AE2 items the mod uses. */
public interface IItems {
    IItemDefinition cell64k();

    IItemDefinition encodedPattern();
}

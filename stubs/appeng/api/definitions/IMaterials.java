// Stand-in for AE2's appeng.api.definitions.IMaterials: AE2's crafting materials.
package appeng.api.definitions;

/** The AE2 materials the mod uses. */
public interface IMaterials {
    IItemDefinition logicProcessor();

    IItemDefinition calcProcessor();

    IItemDefinition engProcessor();

    IItemDefinition fluixPearl();

    IItemDefinition advCard();

    IItemDefinition cardSpeed();
}

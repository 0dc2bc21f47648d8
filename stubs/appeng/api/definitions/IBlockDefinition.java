// Stand-in for AE2's appeng.api.definitions.IBlockDefinition: an AE2 block definition.
package appeng.api.definitions;

import com.google.common.base.Optional;
import net.minecraft.block.Block;

/** An AE2 block; absent when disabled. */
public interface IBlockDefinition extends IItemDefinition {
    Optional<Block> maybeBlock();
}

// Stand-in for FML's cpw.mods.fml.relauncher.IFMLLoadingPlugin: a coremod's entry point.
package cpw.mods.fml.relauncher;

import java.util.Map;

/** A coremod: names its class transformers and optional set-up classes. */
public interface IFMLLoadingPlugin {

    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}

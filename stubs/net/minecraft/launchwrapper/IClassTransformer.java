// Stand-in for LaunchWrapper's net.minecraft.launchwrapper.IClassTransformer: rewrites a class's bytes as it loads.
package net.minecraft.launchwrapper;

/** Rewrites the bytes of a class before the {@link LaunchClassLoader} defines it. */
public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}

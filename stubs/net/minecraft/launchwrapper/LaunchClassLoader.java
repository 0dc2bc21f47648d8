// Stand-in for LaunchWrapper's net.minecraft.launchwrapper.LaunchClassLoader: loads game and mod classes through the transformers.
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's class loader: defines the game's and the mods' classes itself from the class path and runs every
 * registered {@link IClassTransformer} on their bytes. The JDK, log4j, LWJGL, JUnit and this package come from
 * the parent loader.
 */
public class LaunchClassLoader extends URLClassLoader {

    private static LaunchClassLoader instance;

    private final List<IClassTransformer> transformers = new ArrayList<>();

    private final List<String> classLoaderExceptions = new ArrayList<>(List.of("java.", "javax.", "sun.", "jdk.",
        "org.apache.logging.", "org.lwjgl.", "org.junit.", "junit.", "org.hamcrest.", "net.minecraft.launchwrapper."));

    public LaunchClassLoader(final URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    /** The loader over this JVM's class path, made once. */
    public static synchronized LaunchClassLoader instance() {
        if (instance == null) {
            final List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                try {
                    urls.add(new File(entry).toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(entry, e);
                }
            }
            instance = new LaunchClassLoader(urls.toArray(new URL[0]));
        }
        return instance;
    }

    public void registerTransformer(final String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // This stub throws when the transformer cannot be made, unlike LaunchWrapper, which
            // logs the error and goes on loading without it.
            throw new IllegalStateException("Could not register transformer " + transformerClassName, e);
        }
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions) {
            if (name.startsWith(prefix)) {
                return getParent().loadClass(name);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        final URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        for (IClassTransformer transformer : transformers) {
            // The stub passes the class name as both names; LaunchWrapper passes the untransformed
            // and the transformed name, which differ once a renaming transformer is registered.
            bytes = transformer.transform(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}

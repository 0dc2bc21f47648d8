package com.quavoro.aegraph;

import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside the game's {@link LaunchClassLoader}, after {@link Game} started the server with AE2 and
 * the mod as FML starts them, so AE2's classes arrive patched and the hooks are reached from AE2's code.
 */
public final class GameRunner extends BlockJUnit4ClassRunner {

    public GameRunner(final Class<?> testClass) throws InitializationError {
        // JUnit runs the copy of the class loaded by the game's loader, not the copy it was
        // handed.
        super(inGame(testClass));
    }

    private static Class<?> inGame(final Class<?> testClass) throws InitializationError {
        try {
            final LaunchClassLoader loader = LaunchClassLoader.instance();
            // Set first, so code run during the start resolves classes through the game's loader.
            Thread.currentThread().setContextClassLoader(loader);
            // Game is started by reflection through the loader, so its statics are the ones the
            // tests see.
            loader.loadClass(Game.class.getName()).getMethod("start").invoke(null);
            return loader.loadClass(testClass.getName());
        } catch (ReflectiveOperationException e) {
            throw new InitializationError(e);
        }
    }
}

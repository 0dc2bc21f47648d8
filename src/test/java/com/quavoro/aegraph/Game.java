/*
 * Starts one dedicated server for each class loader that loads this class, and keeps every log
 * message so tests can search them. `start` works only on its first call. It attaches a capturing
 * appender to the root logger, deletes the aegraph config so the mod writes its defaults afresh,
 * then starts the server; later calls return at once. Tests then drive time through `tick` and
 * query log text through `logged`.
 */
package com.quavoro.aegraph;

import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/** The one game of a test run, started once inside the LaunchClassLoader: the server ticks and its log is kept. */
public final class Game {

    public static final File DIR = new File("target/game");

    /** Every message logged since the start, formatted. */
    public static final List<String> LOG = new ArrayList<>();

    public static MinecraftServer server;

    private Game() {}

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // The name includes the list's identity hash, so each loader's copy, which has its own
        // `LOG`, registers an appender under a distinct name.
        final AbstractAppender capture = new AbstractAppender("test" + System.identityHashCode(LOG), null, null) {
            @Override
            public void append(final LogEvent event) {
                // Events can be appended from any thread that logs, so the add here and the search
                // in `logged` lock the same list.
                synchronized (LOG) {
                    LOG.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        // A Log4j appender must be started before it handles events.
        capture.start();
        ((Logger) LogManager.getRootLogger()).addAppender(capture);
        new File(DIR, "config/aegraph.cfg").delete();
        server = DedicatedServer.start(DIR, Side.CLIENT);
    }

    /**
     * Ticks run synchronously on the calling thread; zero or a negative count does nothing.
     */
    public static void tick(final int ticks) {
        for (int t = 0; t < ticks; t++) {
            server.tick();
        }
    }

    /**
     * Matches a substring of any message captured since `start`, not only recent ones.
     */
    public static boolean logged(final String text) {
        synchronized (LOG) {
            return LOG.stream().anyMatch(line -> line.contains(text));
        }
    }
}

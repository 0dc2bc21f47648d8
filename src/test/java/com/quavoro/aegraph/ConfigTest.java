/*
 * Checks that the config file written at start-up holds its default entries. It then edits that
 * file on disk, sends the reload command, and checks the parsed values, the logged error for a bad
 * cost entry, and that keys outside the defaults are gone once the file is saved again. The
 * `finally` block writes back the text read at the start and reloads, so later tests in the same
 * game see the defaults again.
 */
package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: config/aegraph.cfg is written with its defaults, and what is edited in it is read back on reload. */
@RunWith(GameRunner.class)
public class ConfigTest {

    @Test
    public void editedFileIsReadBackOnReload() throws Exception {
        // `Game.start` deletes this file before the server starts, so the text read here is what
        // the mod wrote itself.
        final File file = new File(Game.DIR, "config/aegraph.cfg");
        final String written = Files.readString(file.toPath());
        assertTrue(written.contains("# Replace the AE2 crafting calculator with the graph planner.\n"
            + "    # Default: true\n    B:enabled=true"));
        assertTrue(written.contains("I:maxPatterns=3000") && written.contains("D:defaultItemCost=1.0"));
        try {
            // The edits set `maxPatterns` to 50 and add four override lines: two valid ones, one
            // with a non-numeric value and one with no '='. They also put one unknown key into
            // `general` and one into `costs`, to show that both are dropped on save.
            Files.writeString(file.toPath(), written
                .replace("I:maxPatterns=3000", "I:maxPatterns=50")
                .replace("S:itemCostOverrides <", "S:itemCostOverrides <\n        minecraft:stone=5\n"
                    + "        minecraft:wool@3=0.5\n        minecraft:dirt=lots\n        noequals")
                .replace("general {", "general {\n    B:flushStuckInterfaces=true\n")
                .replace("costs {", "costs {\n    D:stockFirstPenalty=2.0\n"));
            Game.server.func_71187_D().func_71556_a(Game.server, "/aegraph reload");

            assertEquals(50, AEGraphConfig.maxPatterns);
            // Only the two parseable entries reach the map: "lots" is logged and skipped, and
            // "noequals" adds no entry.
            assertEquals(Map.of("minecraft:stone", 5.0, "minecraft:wool@3", 0.5), AEGraphConfig.costOverrides);
            assertTrue(Game.logged("Bad itemCostOverrides entry: minecraft:dirt=lots"));
            final String saved = Files.readString(file.toPath());
            assertFalse(saved.contains("flushStuckInterfaces") || saved.contains("stockFirstPenalty"));
        } finally {
            // Restoring the file alone is not enough, because the static fields keep the edited
            // values until `reload` runs.
            Files.writeString(file.toPath(), written);
            AEGraphConfig.reload();
        }
    }
}

/*
 * Drives the BetterTag plugin end to end through the Bukkit stub: enable() writes a one-second
 * config, captures standard output and loads the compiled plugin once, then each test feeds lines
 * through run() and compares the printed messages. Tests share one plugin and player map, so each
 * uses its own player names.
 */
package com.velrivio.bettertag;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;

import org.bukkit.Bukkit;
import org.junit.*;

public class BetterTagTest {

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void enable() throws Exception {
        Path folder = Files.createDirectories(Path.of("plugins/BetterTag"));
        Files.deleteIfExists(folder.resolve("lang.yml"));
        Files.writeString(folder.resolve("config.yml"), "combat-time: 1\nblocked-commands-during-combat: [/spawn]");
        // Must precede load and every run, since the stub's players and console print to
        // System.out.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Bukkit.load("target/classes");
    }

    private static String run(String... lines) throws Exception {
        for (String line : lines)
            Bukkit.handle(line);
        String printed = out.toString("UTF-8");
        out.reset();
        return printed;
    }

    @Test
    public void enableThenHitsTagSurvivalPlayersOnce() throws Exception {
        // c is creative and d holds the tag bypass, so only the a-b hit tags, and the repeat hit b
        // a prints nothing.
        assertEquals("[b] Tagged 1s\n[a] Tagged 1s\n", run("join a", "join b", "join c creative", "join d bettertag.tag.bypass", "hit c a", "hit a d", "hit a b", "hit b a"));
    }

    @Test
    public void tagBlocksCommandsAndShowsInCombatlogUntilItExpires() throws Exception {
        run("join e", "join f bettertag.commands.bypass", "hit e f");
        Thread.sleep(9);
        assertEquals("[e] Blocked\n[e] Tagged 0s\n[f] Unknown command\n", run("e /SPAWN", "e /combatlog", "f /spawn"));
        Thread.sleep(1500);
        // The Untagged lines are printed by the expiry task during the sleep, so they already sit
        // in the buffer ahead of this run's output, hence endsWith.
        assertTrue(run("e /spawn", "e /combatlog", "combatlog").endsWith("[f] Untagged\n[e] Untagged\n[e] Unknown command\n[e] \u00a7cYou aren't combat blocked!\n\u00a7cYou must be a player\n"));
    }

    @Test
    public void taggedPlayerWhoQuitsDies() throws Exception {
        assertTrue(run("join h", "join i", "hit h i", "quit h").matches("(?s).*\\[i] h died\n.*h's health is now 0.0\n"));
        assertEquals("", run("join j", "quit j"));
    }
}

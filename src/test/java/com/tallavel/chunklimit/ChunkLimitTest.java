/*
 * Drives the mod end to end through the console-playing server. start deletes the config, builds
 * one Main that is expected to write a fresh config while it loads the mod, and keeps that first
 * text. Each test feeds console lines through run, which returns everything printed, then checks
 * outcomes, chat lines or the config file. The server, its players, the world's blocks, the claims
 * and the config file are shared by every test, so tests use their own names, coordinates, chunks
 * and block ids, and the op_bypass test puts the setting back. Config edits go through edit, which
 * polls until LimitConfig reports the change.
 */
package com.tallavel.chunklimit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallavel.chunklimit.config.LimitConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChunkLimitTest {
    /**
     * Resolved against the working directory.
     */
    static final Path CONFIG = Path.of("config", "chunklimit-common.toml");
    static Main server;
    /**
     * Captured in start before any test edits the file, so job1 checks the defaults even though
     * later tests rewrite the file.
     */
    static String firstConfig;

    @BeforeAll
    static void start() throws Exception {
        // Without this, a file left by an earlier run, holding edited limits, would be loaded
        // instead of being written from defaults.
        Files.deleteIfExists(CONFIG);
        server = new Main();
        // Throws NoSuchFileException unless constructing the server wrote the file.
        firstConfig = Files.readString(CONFIG);
    }

    static String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All lines go to one run call, joined by newlines; the stream encodes UTF-8 to match the
        // decoding below, so § codes and ⚠ survive in the returned text.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    static void has(String text, String... parts) {
        // The part is the failure message, so a failed check names the missing fragment.
        for (String part : parts) assertTrue(text.contains(part), part);
    }

    /** The one-word outcomes of the console lines, in order. */
    static String outcomes(String out) {
        // Only lines made wholly of lowercase letters count, so player messages, ids with colons
        // and lines such as "2 joined, 1 cancelled" drop out; "claimed\nset\n[p2]
        // §c...\ncancelled" gives "claimed set cancelled".
        return out.lines().filter(l -> l.matches("[a-z]+")).collect(joining(" "));
    }

    /** Edits the config file by hand, then waits (on the file watcher, not on the mod's caches) until the server has read it. */
    static void edit(UnaryOperator<String> change, BooleanSupplier read) throws Exception {
        Files.writeString(CONFIG, change.apply(Files.readString(CONFIG)));
        // Polls every 20 ms and gives up after 20000 ms.
        for (long end = System.currentTimeMillis() + 20000; !read.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "the edit was not read");
        }
    }

    @Test
    void job1_configIsWrittenWithDefaultsAndComments() {
        has(firstConfig, "#TallaVel Limit Configuration\n[limits]", "op_bypass = true",
                "#Format: 'modid:block_id|limit'\n\tblock_limits = [\"minecraft:hopper|8\", \"mekanism:digital_miner|1\"]",
                "entity_limits = [\"minecraft:villager|20\", \"minecraft:cow|30\"]", "[protection]",
                "protected_blocks = [\"minecraft:spawner\", \"minecraft:nether_bricks\"]",
                "allowed_interact_items = [\"minecraft:comparator\", \"#minecraft:wool\"]");
    }

    @Test
    void job1_editedEntriesApplyWhileRunningAndBadOnesAreSkipped() throws Exception {
        // Each regex replaces one whole list line, since .* stops at the line end; both lists mix
        // a missing pipe, a non-number and an invalid id with good entries, and the entity list
        // adds zero limits for player and item and ends with pig|2.
        edit(t -> t.replaceAll("block_limits = \\[.*]", "block_limits = [\"test:nopipe\", \"test:nan|x\", \"test:three|1|2\", \"Bad Id|3\", \"test:good|4\"]")
                .replaceAll("entity_limits = \\[.*]", "entity_limits = [\"minecraft:cow|30\", \"minecraft:pig\", \"minecraft:pig|y\","
                        + " \"Bad:Id|1\", \"minecraft:player|0\", \"minecraft:item|0\", \"minecraft:pig|2\"]"),
                () -> LimitConfig.COMMON.entityLimits.get().contains("minecraft:pig|2"));
        // Three pigs at one spot show the pig|2 entry as 2 joined, 1 cancelled, while the walker
        // and the item still join despite their |0 entries.
        String out = run("/ftbchunklimit limit test:other 1", "/ftbchunklimit list", "join walker",
                "spawn minecraft:pig 300 64 300 3", "spawn minecraft:item 300 64 300");
        has(out, "§etest:good: §a4", "walker joined\n2 joined, 1 cancelled\n1 joined, 0 cancelled\n");
        // Rejected entries must not appear in the list output or in any error line.
        assertFalse(out.contains("nopipe") || out.contains("nan") || out.contains("three") || out.contains("Bad"));
    }

    @Test
    void job2_protectedBlockUseNeedsCreativeOpOrAnAllowedItem() throws Exception {
        // p2 is neither creative nor op, builder2 is creative only and admin2 is both; tagging
        // test:fluff as minecraft:wool lets the #minecraft:wool entry of allowed_interact_items
        // match it.
        String out = run("join p2", "join builder2 creative", "join admin2 op creative", "setblock 0 70 0 minecraft:spawner",
                "tag minecraft:wool test:fluff", "use p2 0 70 0 minecraft:stick", "use p2 0 70 0", "use builder2 0 70 0 minecraft:stick",
                "use admin2 0 70 0 minecraft:stick", "use p2 0 70 0 minecraft:comparator", "use p2 0 70 0 test:fluff", "use p2 0 70 0 minecraft:red_wool");
        // The stick, the empty hand and the creative non-op are cancelled; the op, the comparator,
        // the tagged fluff and red_wool pass.
        assertEquals("set tagged cancelled cancelled cancelled used used used used", outcomes(out));
        has(out, "[p2] §c[Server Protection] §fYou cannot use this item on this block!\ncancelled");
    }

    @Test
    void job3_protectedBlockBreakNeedsCreativeOp() throws Exception {
        String out = run("join p3", "join admin3 op creative", "setblock 0 70 20 minecraft:nether_bricks",
                "break p3 0 70 20", "break admin3 0 70 20", "get 0 70 20");
        // The op's creative break removes the block, and get then reads minecraft:air, which
        // outcomes skips because of its colon.
        assertEquals("set cancelled broken", outcomes(out));
        has(out, "[p3] §c[Server Protection] §fThis block is unbreakable!\n", "broken\nminecraft:air\n");
    }

    @Test
    void job4_explosionSparesProtectedBlocks() throws Exception {
        // Radius 2 around the spawner takes in the spawner and the stone one block away, 2 blocks
        // in all, so "1 destroyed" means the Detonate listener dropped the spawner from the list.
        String out = run("setblock 0 70 40 minecraft:spawner", "setblock 1 70 40 minecraft:stone", "explode 0 70 40 2", "get 0 70 40", "get 1 70 40");
        assertTrue(out.endsWith("1 destroyed\nminecraft:spawner\nminecraft:air\n"));
    }

    @Test
    void job5_listShowsLimitsOrNoneAndNeedsPermissionLevel2() throws Exception {
        // p5 has no op level, so the list node is hidden from it and the dispatcher reports an
        // unknown command; the console always has permission.
        String out = run("join p5", "join admin5 op", "/ftbchunklimit limit test:lamp 3", "as p5 /ftbchunklimit list", "as admin5 /ftbchunklimit list");
        has(out, "Error: Unknown or incomplete command", "[admin5] §etest:lamp: §a3\n");
        // Builds a removelimit line for each listed block: the prefix "[admin5] §e" is 11 chars
        // because § is one char, and the id ends at ": ". This clears every block limit from the
        // shared config, the defaults included.
        String removals = out.lines().filter(l -> l.startsWith("[admin5] §e"))
                .map(l -> "/ftbchunklimit removelimit " + l.substring(11, l.indexOf(": "))).collect(joining("\n"));
        assertTrue(run(removals, "/ftbchunklimit list").endsWith("§7No limits configured.\n"));
    }

    @Test
    void job6_limitSetsOrReplacesWritesTheFileAndRefusesBelow1() throws Exception {
        // The 0 is refused by the argument's minimum of 1 before the command runs, so the limit
        // stays at 7.
        String out = run("/ftbchunklimit limit test:widget 5", "/ftbchunklimit limit test:widget 7", "/ftbchunklimit limit test:widget 0",
                "/ftbchunklimit list");
        has(out, "Error: Integer must not be less than 1, found 0", "§etest:widget: §a7\n");
        String file = Files.readString(CONFIG);
        // 7 must replace the 5 entry in the file rather than add a second entry.
        assertTrue(file.contains("\"test:widget|7\"") && !file.contains("test:widget|5"));
    }

    @Test
    void job7_removelimitRemovesOnlyThatBlock() throws Exception {
        // pipe is a prefix of pipe_advanced, so the removal must match the whole id.
        String out = run("/ftbchunklimit limit mod:pipe 2", "/ftbchunklimit limit mod:pipe_advanced 4", "/ftbchunklimit removelimit mod:pipe",
                "/ftbchunklimit list");
        assertTrue(out.contains("§emod:pipe_advanced: §a4") && !out.contains("§emod:pipe: "));
        String file = Files.readString(CONFIG);
        assertTrue(file.contains("\"mod:pipe_advanced|4\"") && !file.contains("mod:pipe|"));
    }

    @Test
    void job8_overloadReportsChunksOfTeamsAboveTheLimitInThisDimension() throws Exception {
        // x 320 and 321 fall in chunk 20 and x 336 in chunk 21 (x / 16), all at z -960 / 16 = -60.
        // x 352 is chunk 22, which team8 claims only in the nether, so the overworld count is 3
        // against a limit of 2.
        String out = run("claim team8 20 -60", "claim team8 21 -60", "claim team8 22 -60 nether", "setblock 320 64 -960 test:crate",
                "setblock 321 64 -960 test:crate", "setblock 336 64 -960 test:crate", "setblock 352 64 -960 test:crate",
                "/ftbchunklimit limit test:crate 2", "/ftbchunklimit overload");
        // The teleport target is the chunk corner plus 8: 20*16+8 = 328 and -60*16+8 = -952, at y
        // 100.
        has(out, "Chunk [20, -60] (Team: ", "[TELEPORT] {/tp @s 328 100 -952}\n  §7- §ecrate §7(Local: 2 | Global: §c3/2§7)\n",
                "§7(Local: 1 | Global: §c3/2§7)\n§6⚠ Found 2 chunks with violations.\n");
        // At a limit of 3, the count of 3 is no longer above it.
        assertTrue(run("/ftbchunklimit limit test:crate 3", "/ftbchunklimit overload").endsWith("§a✔ No overloaded chunks found.\n"));
    }

    @Test
    void job9_placementNeedsAClaimAndStopsAtTheTeamLimit() throws Exception {
        // x 8 and 24 fall in chunks 0 and 1, and z -300 in chunk -19 (the floor of -18.75); the
        // first place comes before any claim, and its cancel restores the air, so it leaves
        // nothing to count.
        String out = run("join p9", "/ftbchunklimit limit test:miner 2", "place p9 8 64 -300 test:miner", "claim team9 0 -19", "claim team9 1 -19",
                "place p9 8 64 -300 test:miner", "place p9 24 64 -300 test:miner", "place p9 9 64 -300 test:miner");
        // The third miner, back in chunk 0, is refused because the team already holds 2 across its
        // two claimed chunks.
        assertEquals("cancelled claimed claimed placed placed cancelled", outcomes(out));
        has(out, "[p9] §c[Server Protection] §fYou must claim the chunk to place this block!\n",
                "[p9] §4[Global Limit] §cYour team has reached the limit of 2!\n");
    }

    @Test
    void job9_nonPlayerPlacersAreCheckedWithoutAMessage() throws Exception {
        // The enderman is not a joined player; nothing may print between the limit command's §a1
        // line and cancelled.
        assertTrue(run("/ftbchunklimit limit test:press 1", "place minecraft:enderman 8 64 -400 test:press").endsWith("§a1\ncancelled\n"));
    }

    @Test
    void job9_opBypassFollowsTheSetting() throws Exception {
        // With op_bypass on, the op places in the unclaimed chunk 0, -22 despite the limit of 1.
        assertEquals("placed", outcomes(run("join op9 op", "/ftbchunklimit limit test:drill 1", "place op9 8 64 -350 test:drill")));
        try {
            // This changes the shared file, so the finally block sets true again for the other
            // tests.
            edit(t -> t.replace("op_bypass = true", "op_bypass = false"), () -> !LimitConfig.COMMON.opBypass.get());
            assertEquals("cancelled", outcomes(run("join op9 op", "place op9 9 64 -350 test:drill")));
        } finally {
            edit(t -> t.replace("op_bypass = false", "op_bypass = true"), () -> LimitConfig.COMMON.opBypass.get());
        }
    }

    @Test
    void job10_nextTickDestroysACancelledBlockThatStillStands() throws Exception {
        // Each cancelled place puts the air back; setblock then forces a pump to stand at x 8 and
        // stone at x 9, so the tick must remove the pump but leave the stone.
        String out = run("join p10", "/ftbchunklimit limit test:pump 1", "place p10 8 64 -500 test:pump", "setblock 8 64 -500 test:pump",
                "place p10 9 64 -500 test:pump", "setblock 9 64 -500 minecraft:stone", "tick", "get 8 64 -500", "get 9 64 -500");
        assertTrue(out.endsWith("ticked\nminecraft:air\nminecraft:stone\n"));
    }

    @Test
    void job11_overloadedMachinesLockAboveTheLimit() throws Exception {
        // team11 claims chunk 0, -40 in the overworld but chunk 1 only in the nether, so the
        // reactor at x 17 is not counted. 3 reactors against a limit of 2 lock the machine, and
        // raising the limit to 3 frees it.
        String out = run("join p11", "claim team11 0 -40", "claim team11 1 -40 nether", "setblock 1 64 -640 test:reactor",
                "setblock 2 64 -640 test:reactor", "setblock 3 64 -640 test:reactor", "setblock 17 64 -640 test:reactor",
                "/ftbchunklimit limit test:reactor 2", "use p11 1 64 -640", "/ftbchunklimit limit test:reactor 3", "use p11 1 64 -640");
        assertEquals("claimed claimed set set set set cancelled used", outcomes(out));
        has(out, "[p11] §4⚠ OVERLOAD ⚠ §cLimit exceeded (3/2)\n[p11] §7Remove extra machines to access.\ncancelled");
    }

    @Test
    void job12_mobsAreCappedPerChunk() throws Exception {
        // 31 cows in one chunk give 30 joined against cow|30; one more at x 24, chunk 1, joins
        // because the count is per chunk.
        assertEquals("30 joined, 1 cancelled\n1 joined, 0 cancelled\n", run("spawn minecraft:cow 8 64 -800 31", "spawn minecraft:cow 24 64 -800"));
    }
}

/*
 * Builds the mod's common configuration: a static initializer produces one ModConfigSpec and its
 * matching Common holder, whose value handles the block protection events read. Limit settings and
 * protection settings sit in two separate sections of the config file, and every list is stored as
 * raw strings.
 */
package com.tallavel.chunklimit.config;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class LimitConfig {
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        // configure runs the Common constructor against the builder, so each define call there
        // becomes part of the returned spec; both halves come from the same pair and must stay
        // together.
        Pair<Common, ModConfigSpec> specPair = new ModConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    public static class Common {
        // --- LIMITATION SETTINGS ---
        public final ModConfigSpec.ConfigValue<Boolean> opBypass;
        public final ModConfigSpec.ConfigValue<List<? extends String>> blockLimits;
        public final ModConfigSpec.ConfigValue<List<? extends String>> entityLimits;

        // --- PROTECTED BLOCK SETTINGS ---
        public final ModConfigSpec.ConfigValue<List<? extends String>> protectedBlocks;

        // Allowed Items (Mixed list of items and #tags)
        public final ModConfigSpec.ConfigValue<List<? extends String>> allowedInteractItems;

        public Common(ModConfigSpec.Builder builder) {
            // push opens the 'limits' section; every key defined until the matching pop is nested
            // under it.
            builder.comment("TallaVel Limit Configuration").push("limits");

            opBypass = builder
                    .comment("If true, operators (OP) bypass the limits.")
                    .define("op_bypass", true);

            // Entries are kept as unparsed strings; the validator only checks that each element is
            // a String, so an id without a '|limit' part still passes here.
            blockLimits = builder
                    .comment("List of block limits (TileEntities).", "Format: 'modid:block_id|limit'")
                    .defineList("block_limits", Arrays.asList("minecraft:hopper|8", "mekanism:digital_miner|1"), o -> o instanceof String);

            entityLimits = builder
                    .comment("List of entity limits (Mobs/Vehicles).", "Format: 'modid:entity_id|limit'")
                    .defineList("entity_limits", Arrays.asList("minecraft:villager|20", "minecraft:cow|30"), o -> o instanceof String);

            // Closing the section here keeps the protection keys from nesting under 'limits'.
            builder.pop();

            builder.comment("Absolute Protection Settings").push("protection");

            protectedBlocks = builder
                    .comment("Blocks that cannot be broken or interacted with freely.", "Format: 'modid:block_id'")
                    .defineList("protected_blocks",
                            Arrays.asList("minecraft:spawner", "minecraft:nether_bricks"),
                            o -> o instanceof String);

            allowedInteractItems = builder
                    .comment("Allowed items (Whitelist) to interact with protected blocks.",
                            "Format: 'modid:item_id' or '#modid:tag_id'.",
                            "Example: '#minecraft:wool' allows all wool colors.")
                    .defineList("allowed_interact_items",
                            Arrays.asList("minecraft:comparator", "#minecraft:wool"),
                            o -> o instanceof String);

            builder.pop();
        }
    }
}

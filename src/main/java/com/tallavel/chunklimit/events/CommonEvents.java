/*
 * Enforces configured limits on blocks and entities and provides an admin command to inspect and
 * edit the block limits. Block limits apply per team, summed over the team's claimed chunks that
 * are loaded in the same level. Entity limits apply per chunk. Config lists of "id|number" strings
 * are parsed into two caches by refreshCache, which each handler and the list and overload
 * commands call before reading them. A refused placement is cancelled and also queued as a
 * CheckTask, which onServerTick processes after the tick to remove the block if it is still there.
 * The limit and removelimit commands rewrite the block list and force a cache reload so the change
 * applies at once.
 */
package com.tallavel.chunklimit.events;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.tallavel.chunklimit.ChunkLimitAddon;
import com.tallavel.chunklimit.config.LimitConfig;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = ChunkLimitAddon.MODID)
public class CommonEvents {

    /**
     * Block id to maximum number of matching block entities a team may hold; rebuilt from config
     * by refreshCache.
     */
    private static final Map<ResourceLocation, Integer> BLOCK_LIMIT_CACHE = new HashMap<>();
    /**
     * Entity type to maximum number of entities of that type in one chunk column; keyed by type so
     * onEntityJoin can look up entity.getType() directly.
     */
    private static final Map<EntityType<?>, Integer> ENTITY_LIMIT_CACHE = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last rebuild; 0 means the next refreshCache call always
     * reparses.
     */
    private static long lastCacheUpdate = 0;

    // Re-parses the config lists at most once every 2 seconds
    private static void refreshCache() {
        // Example: if the last rebuild was at 10000 and now is 11500, the difference of 1500 is
        // below 2000, so the caches are reused unchanged.
        if (System.currentTimeMillis() - lastCacheUpdate < 2000) return;

        // The cache is cleared before refilling, so entries removed from the config disappear
        // instead of lingering.
        BLOCK_LIMIT_CACHE.clear();
        for (String entry : LimitConfig.COMMON.blockLimits.get()) {
            try { 
                // The pipe is escaped because split takes a regex. An entry such as "mod:block|5"
                // yields two parts, so it is stored. Entries with no pipe or with extra pipes are
                // skipped.
                String[] parts = entry.split("\\|"); 
                // A bad id or a non-numeric count throws, and the empty catch drops just that
                // entry while parsing continues with the rest.
                if (parts.length == 2) BLOCK_LIMIT_CACHE.put(ResourceLocation.parse(parts[0]), Integer.parseInt(parts[1])); 
            } catch (Exception e) {}
        }

        ENTITY_LIMIT_CACHE.clear();
        for (String entry : LimitConfig.COMMON.entityLimits.get()) {
            try { 
                String[] parts = entry.split("\\|"); 
                if (parts.length == 2) {
                    ResourceLocation rl = ResourceLocation.parse(parts[0]);
                    ENTITY_LIMIT_CACHE.put(EntityType.byString(rl.toString()).orElse(null), Integer.parseInt(parts[1])); 
                }
            } catch (Exception e) {}
        }
        // The timestamp is taken after parsing, so the 2 second window starts once both caches are
        // complete.
        lastCacheUpdate = System.currentTimeMillis();
    }

    /**
     * Persists the block limit list and then zeroes the timestamp, so the following refreshCache
     * bypasses its 2 second gate and rereads the new values.
     */
    private static void saveConfig() {
        LimitConfig.COMMON.blockLimits.save();
        lastCacheUpdate = 0;
        refreshCache();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /ftbchunklimit with four subcommands: list, overload, limit <block_id> <limit>
        // and removelimit <block_id>. The whole tree is available only to sources with permission
        // level 2. The limit argument has a minimum of 1, so a value of 0 reaches updateLimit only
        // through removelimit.
        event.getDispatcher().register(Commands.literal("ftbchunklimit")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("list")
                .executes(context -> {
                    // Refreshed first so the listing reflects the config as of at most 2 seconds
                    // ago.
                    refreshCache();
                    context.getSource().sendSuccess(() -> Component.literal("§6[LimitWarden] §fActive Limits:"), false);
                    if (BLOCK_LIMIT_CACHE.isEmpty()) {
                        context.getSource().sendSuccess(() -> Component.literal("§7No limits configured."), false);
                    } else {
                        // Only block limits are printed; the loop sends one chat line per cached
                        // block id.
                        BLOCK_LIMIT_CACHE.forEach((id, limit) -> {
                            context.getSource().sendSuccess(() -> Component.literal("§e" + id + ": §a" + limit), false);
                        });
                    }
                    return 1;
                })
            )
            .then(Commands.literal("overload")
                .executes(context -> executeOverloadCheck(context))
            )
            .then(Commands.literal("limit")
                .then(Commands.argument("block_id", ResourceLocationArgument.id())
                    .then(Commands.argument("limit", IntegerArgumentType.integer(1))
                        .executes(context -> {
                            // The ids come from ResourceLocationArgument, so they are not checked
                            // against the block registry before being stored.
                            ResourceLocation blockId = context.getArgument("block_id", ResourceLocation.class);
                            int newLimit = IntegerArgumentType.getInteger(context, "limit");
                            updateLimit(context, blockId, newLimit);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("removelimit")
                .then(Commands.argument("block_id", ResourceLocationArgument.id())
                    .executes(context -> {
                        ResourceLocation blockId = context.getArgument("block_id", ResourceLocation.class);
                        // Passing 0 makes updateLimit delete the entry without adding a
                        // replacement.
                        updateLimit(context, blockId, 0);
                        return 1;
                    })
                )
            )
        );
    }

    /**
     * Scans in two passes. The first pass counts limited block entities per team and per chunk.
     * The second pass flags each chunk whose team total for a block exceeds the limit and sends
     * one clickable header plus a detail line per offending block.
     */
    private static int executeOverloadCheck(CommandContext<CommandSourceStack> context) {
        refreshCache();
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();

        source.sendSuccess(() -> Component.literal("§6[LimitWarden] §fStarting scan of claimed and loaded chunks..."), true);

        // Team id to block id to the team's total over all scanned chunks.
        Map<UUID, Map<ResourceLocation, Integer>> teamGlobalCounts = new HashMap<>();
        // Chunk to block id to the count in that chunk alone, which is shown as "Local".
        Map<ChunkDimPos, Map<ResourceLocation, Integer>> chunkLocalCounts = new HashMap<>();
        // Records the owning team of each scanned chunk so the second pass can find the team
        // totals.
        Map<ChunkDimPos, UUID> chunkOwners = new HashMap<>();

        // Without the claims API or its manager, nothing is counted and the scan reports no
        // overloaded chunks.
        if (FTBChunksAPI.api() != null && FTBChunksAPI.api().getManager() != null) {
            for (ClaimedChunk claimed : FTBChunksAPI.api().getManager().getAllClaimedChunks()) {
                // Only claims in the dimension of the command source are scanned; claims in other
                // dimensions are ignored.
                if (!claimed.getPos().dimension().equals(level.dimension())) continue;

                int x = claimed.getPos().x(); 
                int z = claimed.getPos().z();

                // Chunks that are not currently loaded are skipped, so the scan reads only chunks
                // already in memory.
                if (!level.getChunkSource().hasChunk(x, z)) continue;
                
                LevelChunk chunk = level.getChunk(x, z);
                ChunkDimPos chunkPos = claimed.getPos();
                UUID ownerId = claimed.getTeamData().getTeam().getId();

                chunkOwners.put(chunkPos, ownerId);

                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    var id = be.getBlockState().getBlock().builtInRegistryHolder().key().location();
                    
                    // Only limited blocks are counted, so chunkLocalCounts holds entries only for
                    // chunks that contain at least one limited block entity.
                    if (BLOCK_LIMIT_CACHE.containsKey(id)) {
                        teamGlobalCounts.computeIfAbsent(ownerId, k -> new HashMap<>()).merge(id, 1, Integer::sum);
                        chunkLocalCounts.computeIfAbsent(chunkPos, k -> new HashMap<>()).merge(id, 1, Integer::sum);
                    }
                }
            }
        }

        int violationsFound = 0;

        // Each chunk from the first pass is checked against its team's totals, which are complete
        // by now because all claims were counted first.
        for (var chunkEntry : chunkLocalCounts.entrySet()) {
            ChunkDimPos pos = chunkEntry.getKey();
            Map<ResourceLocation, Integer> blocksInChunk = chunkEntry.getValue();
            UUID ownerId = chunkOwners.get(pos);
            if (ownerId == null) continue;

            List<Component> violationsInThisChunk = new ArrayList<>();

            for (var blockEntry : blocksInChunk.entrySet()) {
                ResourceLocation blockId = blockEntry.getKey();
                int localCount = blockEntry.getValue();
                
                Map<ResourceLocation, Integer> teamCounts = teamGlobalCounts.get(ownerId);
                int globalCount = (teamCounts != null) ? teamCounts.getOrDefault(blockId, 0) : 0;
                int limit = BLOCK_LIMIT_CACHE.getOrDefault(blockId, 9999);

                // The test uses the team total, not the chunk count. Example: with a limit of 4, 3
                // in chunk A and 2 in chunk B, the total is 5, so both A and B are listed, showing
                // Local 3 and Local 2.
                if (globalCount > limit) {
                    violationsInThisChunk.add(Component.literal("  §7- §e" + blockId.getPath() 
                        + " §7(Local: " + localCount + " | Global: §c" + globalCount + "/" + limit + "§7)"));
                }
            }

            if (!violationsInThisChunk.isEmpty()) {
                violationsFound++;
                // Converts chunk coordinates to the block at the chunk centre. Chunk 3 gives
                // 3*16+8 = 56, and chunk -2 gives -32+8 = -24.
                int x = (pos.x() * 16) + 8; 
                int z = (pos.z() * 16) + 8;
                int y = 100;
                // The teleport height is fixed at 100 whatever the terrain.
                String tpCommand = "/tp @s " + x + " " + y + " " + z;

                // Clicking the button runs the tp command as the clicking player; hovering shows
                // the chunk coordinates.
                Component tpButton = Component.literal("§b[TELEPORT]")
                        .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCommand))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§7Go to Chunk " + pos.x() + ", " + pos.z())))
                );

                // Only the first 8 characters of the team UUID are shown to keep the line short.
                source.sendSuccess(() -> Component.literal("§c⚠ Chunk [" + pos.x() + ", " + pos.z() 
                    + "] (Team: " + ownerId.toString().substring(0, 8) + "...) ").append(tpButton), false);
                
                for (Component violation : violationsInThisChunk) {
                    source.sendSuccess(() -> violation, false);
                }
            }
        }

        // violationsFound counts chunks, not individual block entries, so one chunk with three
        // offending blocks adds 1.
        if (violationsFound == 0) {
            source.sendSuccess(() -> Component.literal("§a✔ No overloaded chunks found."), false);
        } else {
            final int countFinal = violationsFound;
            source.sendSuccess(() -> Component.literal("§6⚠ Found " + countFinal + " chunks with violations."), false);
        }
        return 1;
    }

    /**
     * Edits a copy of the configured list, because the list returned by get() is replaced through
     * set() instead of being changed in place.
     */
    private static void updateLimit(CommandContext<CommandSourceStack> context, ResourceLocation blockId, int newLimit) {
        List<String> currentLimits = new ArrayList<>(LimitConfig.COMMON.blockLimits.get());
        // Matching on "id|" as a prefix removes every existing entry for this exact id, including
        // duplicates. It leaves ids that merely start with the same text, such as
        // "mod:chest_large" when removing "mod:chest".
        currentLimits.removeIf(entry -> entry.startsWith(blockId.toString() + "|"));

        // Any positive limit replaces the old entry; 0 leaves the id with no limit at all.
        if (newLimit > 0) {
            currentLimits.add(blockId.toString() + "|" + newLimit);
            context.getSource().sendSuccess(() -> Component.literal("§a[LimitWarden] §fLimit set: §e" + blockId + " §f= §a" + newLimit), true);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§e[LimitWarden] §fLimit removed for: " + blockId), true);
        }

        // The list is stored before saveConfig, which writes it and forces an immediate cache
        // rebuild.
        LimitConfig.COMMON.blockLimits.set(currentLimits);
        saveConfig();
    }

    /**
     * Returns null on the client, when the claims API or its manager is unavailable, or when the
     * manager has no claim for that chunk.
     */
    private static ClaimedChunk getClaimedChunk(Level level, BlockPos pos) {
        if (level.isClientSide || FTBChunksAPI.api() == null || FTBChunksAPI.api().getManager() == null) return null;
        // Shifting by 4 turns a block coordinate into a chunk coordinate with floor rounding: 35
        // becomes 2, and -1 becomes -1.
        ChunkDimPos chunkPos = new ChunkDimPos(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
        return FTBChunksAPI.api().getManager().getChunk(chunkPos);
    }

    // Counts matching block entities across all loaded chunks claimed by the chunk's team in this level; -1 if unclaimed
    private static int getGlobalTeamCount(ServerLevel level, ClaimedChunk targetChunk, ResourceLocation blockId) {
        if (targetChunk == null) return -1;
        var teamChunks = targetChunk.getTeamData().getClaimedChunks();
        int totalCount = 0;
        for (var claimed : teamChunks) {
            // Only claims that are in this level and currently loaded are counted, so block
            // entities in the team's unloaded chunks do not add to the total.
            if (claimed.getPos().dimension().equals(level.dimension()) && level.getChunkSource().hasChunk(claimed.getPos().x(), claimed.getPos().z())) {
                LevelChunk chunk = level.getChunk(claimed.getPos().x(), claimed.getPos().z());
                // Each pass over a chunk streams all its block entities and counts those whose
                // block id equals the target.
                totalCount += (int) chunk.getBlockEntities().values().stream()
                    .filter(be -> be.getBlockState().getBlock().builtInRegistryHolder().key().location().equals(blockId))
                    .count();
            }
        }
        return totalCount;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs after each server tick and drains the whole queue, handling every check queued by
        // onBlockPlace since the previous tick.
        CheckTask task;
        while ((task = PENDING_CHECKS.poll()) != null) {
            var currentId = task.level.getBlockState(task.pos).getBlock().builtInRegistryHolder().key().location();
            // The block is removed only if the position still holds the expected block, so if the
            // cancelled placement never took effect, nothing else is broken.
            if (currentId.equals(task.expectedBlock)) {
                // The true argument makes the destroyed block drop its items.
                task.level.destroyBlock(task.pos, true);
                task.level.levelEvent(2001, task.pos, Block.getId(task.level.getBlockState(task.pos)));
            }
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Non-player placers leave player null; they are still checked, but they get no message.
        ServerPlayer player = (event.getEntity() instanceof ServerPlayer sp) ? sp : null;

        // Operators are exempt only while the opBypass option is enabled.
        if (player != null && LimitConfig.COMMON.opBypass.get() && player.hasPermissions(2)) return;

        // The cache is refreshed before the lookup so a limit just set by command applies to this
        // placement.
        refreshCache();
        ResourceLocation blockId = event.getPlacedBlock().getBlock().builtInRegistryHolder().key().location();
        
        if (BLOCK_LIMIT_CACHE.containsKey(blockId)) {
            ClaimedChunk chunk = getClaimedChunk((Level)event.getLevel(), event.getPos());
            boolean shouldBlock = false;
            String reason = "";

            // A limited block placed where no claim is found is always refused. This includes the
            // case where the claims API is unavailable, because getClaimedChunk then returns null
            // too.
            if (chunk == null) {
                shouldBlock = true;
                reason = "§c[Server Protection] §fYou must claim the chunk to place this block!";
            } else {
                int limit = BLOCK_LIMIT_CACHE.get(blockId);
                int currentCount = getGlobalTeamCount((ServerLevel)event.getLevel(), chunk, blockId);
                // The count already holds the block just placed, so placement, like right-click
                // access, is refused only above the limit.
                if (currentCount > limit) {
                    shouldBlock = true;
                    reason = "§4[Global Limit] §cYour team has reached the limit of " + limit + "!";
                }
            }

            // Both refusal reasons follow the same path: the event is cancelled, the player is
            // told why, and a removal check is queued.
            if (shouldBlock) {
                event.setCanceled(true);
                if (player != null) {
                    player.displayClientMessage(Component.literal(reason), true);
                    // Resends the open container's contents so the client's inventory view matches
                    // the server after the cancelled placement.
                    player.containerMenu.sendAllDataToRemote();
                }
                // Removes the block on the next tick if it still ended up in the world
                PENDING_CHECKS.add(new CheckTask((ServerLevel)event.getLevel(), event.getPos().immutable(), blockId));
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Access limits are enforced only on the server side; client-side events return at once.
        if (event.getLevel().isClientSide) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {

            if (LimitConfig.COMMON.opBypass.get() && player.hasPermissions(2)) {
                return;
            }
            
            refreshCache();
            BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
            // Only blocks with a block entity are subject to access limits, so a plain block is
            // never stopped here.
            if (be == null) return;

            ResourceLocation blockId = be.getBlockState().getBlock().builtInRegistryHolder().key().location();
            
            if (BLOCK_LIMIT_CACHE.containsKey(blockId)) {
                ClaimedChunk chunk = getClaimedChunk(event.getLevel(), event.getPos());
                // Unlike placement, right-clicking a limited block in an unclaimed chunk is not
                // restricted.
                if (chunk == null) return;
                
                int limit = BLOCK_LIMIT_CACHE.get(blockId);
                int currentCount = getGlobalTeamCount((ServerLevel) event.getLevel(), chunk, blockId);

                // Access is refused only while the team total is over the limit. With a limit of
                // 4, a total of 5 blocks interaction and a total of 4 allows it.
                if (currentCount > limit) {
                    event.setCanceled(true);
                    // The first message appears in the action bar, and the second goes to chat so
                    // it stays visible.
                    player.displayClientMessage(Component.literal("§4⚠ OVERLOAD ⚠ §cLimit exceeded (" + currentCount + "/" + limit + ")"), true);
                    player.displayClientMessage(Component.literal("§7Remove extra machines to access."), false);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide) return;
        refreshCache();
        // Players and dropped items are never limited, whatever the entity config says.
        if (event.getEntity() instanceof ServerPlayer || event.getEntity() instanceof ItemEntity) return;
        Entity entity = event.getEntity();
        
        if (ENTITY_LIMIT_CACHE.containsKey(entity.getType())) {
            LevelChunk chunk = event.getLevel().getChunkAt(entity.blockPosition());
            int limit = ENTITY_LIMIT_CACHE.get(entity.getType());
            // Counts entities of the same type inside a box covering the chunk's 16 by 16 column
            // from y -64 to 320. The box's max corners have 1 added so the box reaches the far
            // edge of the last block.
            long count = chunk.getLevel().getEntities(entity.getType(), 
                new AABB(chunk.getPos().getMinBlockX(), -64, chunk.getPos().getMinBlockZ(), 
                chunk.getPos().getMaxBlockX() + 1, 320, chunk.getPos().getMaxBlockZ() + 1), e -> true).size();
            // Joining is refused once the count reaches the limit. With a limit of 3 and 3 already
            // in the box, the new entity is cancelled.
            if (count >= limit) event.setCanceled(true);
        }
    }


    /**
     * Records where a refused placement happened and which block was expected there, for the next
     * tick to verify.
     */
    private record CheckTask(ServerLevel level, BlockPos pos, ResourceLocation expectedBlock) {}
    /**
     * A concurrent queue makes adds from the event handlers and draining in onServerTick
     * thread-safe.
     */
    private static final ConcurrentLinkedQueue<CheckTask> PENDING_CHECKS = new ConcurrentLinkedQueue<>();
}

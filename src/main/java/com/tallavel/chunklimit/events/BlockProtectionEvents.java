/*
 * Guards configured blocks on the server: right-clicks on them are cancelled unless the held item
 * is whitelisted, breaking them is cancelled, and explosions leave them out of the blocks they
 * destroy. Creative players with permission level 2 or higher are exempt from the click and break
 * checks. Every check goes through isProtected, which first refreshes three static caches parsed
 * from the config lists; isItemAllowed reads those caches without refreshing, so it relies on
 * isProtected having run first.
 */
package com.tallavel.chunklimit.events;

import com.tallavel.chunklimit.ChunkLimitAddon;
import com.tallavel.chunklimit.config.LimitConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = ChunkLimitAddon.MODID)
public class BlockProtectionEvents {

    /**
     * Parsed config ids; all three sets are cleared and refilled together by refreshCache.
     */
    private static final Set<ResourceLocation> PROTECTED_CACHE = new HashSet<>();
    private static final Set<ResourceLocation> ALLOWED_ITEMS_CACHE = new HashSet<>();
    private static final Set<TagKey<Item>> ALLOWED_TAGS_CACHE = new HashSet<>();

    /**
     * Zero makes the first refreshCache call parse the config immediately.
     */
    private static long lastCacheUpdate = 0;

    private static void refreshCache() {
        // Rebuilds at most once every 5000 ms, so a config edit may take up to five seconds to
        // reach the checks.
        if (System.currentTimeMillis() - lastCacheUpdate < 5000) return;

        PROTECTED_CACHE.clear();
        for (String id : LimitConfig.COMMON.protectedBlocks.get()) {
            // An entry that ResourceLocation.parse rejects is skipped without a message, and the
            // rest of the list stays in effect.
            try { PROTECTED_CACHE.add(ResourceLocation.parse(id)); } catch (Exception ignored) {}
        }

        ALLOWED_ITEMS_CACHE.clear();
        ALLOWED_TAGS_CACHE.clear();

        for (String entry : LimitConfig.COMMON.allowedInteractItems.get()) {
            try {
                if (entry.startsWith("#")) {
                    // Parse as Tag
                    ResourceLocation tagLoc = ResourceLocation.parse(entry.substring(1));
                    // For '#minecraft:wool', substring(1) gives 'minecraft:wool', which becomes a
                    // tag key on the item registry.
                    ALLOWED_TAGS_CACHE.add(TagKey.create(Registries.ITEM, tagLoc));
                } else {
                    // Parse as Single Item
                    ALLOWED_ITEMS_CACHE.add(ResourceLocation.parse(entry));
                }
            } catch (Exception ignored) {}
        }

        // Stamped after the rebuild, so the next five seconds reuse these sets.
        lastCacheUpdate = System.currentTimeMillis();
    }

    private static boolean isProtected(ResourceLocation blockId) {
        refreshCache();
        return PROTECTED_CACHE.contains(blockId);
    }

    private static boolean isItemAllowed(ItemStack stack) {
        // An empty hand never counts as allowed, so clicking a protected block bare-handed is
        // cancelled.
        if (stack.isEmpty()) return false;

        // 1. Check Single Item List
        ResourceLocation itemId = stack.getItem().builtInRegistryHolder().key().location();
        if (ALLOWED_ITEMS_CACHE.contains(itemId)) return true;

        // 2. Check Tags List
        for (TagKey<Item> tag : ALLOWED_TAGS_CACHE) {
            if (stack.is(tag)) return true;
        }

        // 3. Special Case: Wool Logic
        // Check if the ID path ends with "_wool" (e.g. white_wool, red_wool)
        if (itemId.getPath().endsWith("_wool")) return true;

        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        // Only the server side runs the check; client-side events pass through unchanged.
        if (event.getLevel().isClientSide) return;

        BlockState state = event.getLevel().getBlockState(event.getPos());
        ResourceLocation blockId = state.getBlock().builtInRegistryHolder().key().location();

        if (isProtected(blockId)) {
            Player player = event.getEntity();

            // Both conditions are needed: a creative player without level 2 permission is still
            // blocked.
            if (player.isCreative() && player.hasPermissions(2)) return;

            // Check the item in hand
            ItemStack itemInHand = event.getItemStack();

            if (isItemAllowed(itemInHand)) {
                return;
            }

            // Cancelling stops the use; the second argument true shows the text on the action bar
            // instead of in chat.
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("§c[Server Protection] §fYou cannot use this item on this block!"), true);
        }
    }

    // --- OTHER EVENTS ---
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        ResourceLocation blockId = event.getState().getBlock().builtInRegistryHolder().key().location();
        if (isProtected(blockId)) {
            Player player = event.getPlayer();
            // Same creative-and-level-2 exemption as for right-clicks.
            if (player.isCreative() && player.hasPermissions(2)) return;
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("§c[Server Protection] §fThis block is unbreakable!"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        List<BlockPos> affectedBlocks = event.getAffectedBlocks();
        // Removing a position from the affected list keeps the explosion from destroying that
        // block while other blocks still break. isProtected runs for each position, but the cache
        // rebuild happens at most once per five seconds.
        affectedBlocks.removeIf(pos -> {
            BlockState state = level.getBlockState(pos);
            ResourceLocation blockId = state.getBlock().builtInRegistryHolder().key().location();
            return isProtected(blockId);
        });
    }
}

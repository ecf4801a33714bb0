// Stand-in for NeoForge's PlayerInteractEvent.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerInteractEvent {
    public static class RightClickBlock extends Event implements ICancellableEvent {
        private final Player player;
        private final Level level;
        private final BlockPos pos;
        private final ItemStack itemStack;

        /**
         * Takes the held stack directly and has no hand, face, hit result or use results, unlike
         * NeoForge.
         */
        public RightClickBlock(Player player, Level level, BlockPos pos, ItemStack itemStack) {
            this.player = player;
            this.level = level;
            this.pos = pos;
            this.itemStack = itemStack;
        }

        public Player getEntity() { return player; }
        public Level getLevel() { return level; }
        public BlockPos getPos() { return pos; }
        public ItemStack getItemStack() { return itemStack; }
    }
}

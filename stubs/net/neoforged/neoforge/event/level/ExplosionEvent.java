// Stand-in for NeoForge's ExplosionEvent.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class ExplosionEvent {
    public static class Detonate extends Event {
        private final Level level;
        private final List<BlockPos> affectedBlocks;

        /**
         * Takes the block list directly, with no explosion or affected entities as in NeoForge.
         */
        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            this.level = level;
            this.affectedBlocks = affectedBlocks;
        }

        public Level getLevel() { return level; }
        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
    }
}

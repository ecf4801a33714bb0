// Stand-in for Minecraft's Level: blocks and entities in loaded chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(ResourceLocation.parse("the_nether"));
    public final boolean isClientSide = false;
    private final ResourceKey<Level> dimension;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }
    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Counts as loaded every chunk this level has touched, and none is ever unloaded.
     */
    public ChunkSource getChunkSource() { return new ChunkSource(); }

    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this, pos)); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /**
     * Any non-air block has a block entity here, unlike Minecraft, where only some blocks do.
     */
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? Block.AIR.defaultBlockState() : be.getBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        Map<BlockPos, BlockEntity> blocks = getChunkAt(pos).getBlockEntities();
        if (state.getBlock() == Block.AIR) blocks.remove(pos);
        else blocks.put(pos, new BlockEntity(state));
    }

    /**
     * Drops one item entity and plays no break effect, unlike Minecraft, which drops the block's
     * loot.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        if (getBlockState(pos).getBlock() == Block.AIR) return false;
        setBlock(pos, Block.AIR.defaultBlockState());
        if (drop) addFreshEntity(new ItemEntity(pos));
        return true;
    }

    /** A sound and particles on clients: nothing to do here. */
    public void levelEvent(int type, BlockPos pos, int data) {}

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        getChunkAt(entity.blockPosition());
        return entities.add(entity);
    }

    /**
     * Tests each entity's block position, not its bounding box as Minecraft does.
     */
    public List<Entity> getEntities(EntityType<?> type, AABB box, Predicate<? super Entity> filter) {
        return entities.stream().filter(e -> e.getType().equals(type) && box.contains(e.blockPosition()) && filter.test(e)).toList();
    }

    public class ChunkSource {
        public boolean hasChunk(int x, int z) { return chunks.containsKey(new ChunkPos(x, z)); }
    }
}

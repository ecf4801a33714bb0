// Stand-in for Minecraft's Block: any well-formed id names one; air is 0.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final Map<ResourceLocation, Block> BY_ID = new HashMap<>();
    public static final Block AIR = byId(ResourceLocation.parse("air"));

    private final int id = BY_ID.size();
    private final Holder.Reference<Block> holder;
    private final BlockState state = new BlockState(this);

    private Block(ResourceLocation id) { holder = new Holder.Reference<>(new ResourceKey<>(id)); }
    /**
     * Any id makes and caches a block, unlike Minecraft's registry; ids count up from air's 0 in
     * order of first use.
     */
    public static Block byId(ResourceLocation id) { return BY_ID.computeIfAbsent(id, Block::new); }
    public static int getId(BlockState state) { return state.getBlock().id; }
    public Holder.Reference<Block> builtInRegistryHolder() { return holder; }
    public BlockState defaultBlockState() { return state; }
}

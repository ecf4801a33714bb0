// Stand-in for Minecraft's BlockEntity: every block but air has one.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockState state;

    public BlockEntity(BlockState state) { this.state = state; }
    public BlockState getBlockState() { return state; }
}

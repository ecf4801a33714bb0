// Stand-in for Minecraft's Entity: a type at a position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {
    private final EntityType<?> type;
    private final BlockPos pos;

    public Entity(EntityType<?> type, BlockPos pos) {
        this.type = type;
        this.pos = pos;
    }

    public EntityType<?> getType() { return type; }
    public BlockPos blockPosition() { return pos; }
}

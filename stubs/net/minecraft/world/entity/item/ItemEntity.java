// Stand-in for Minecraft's ItemEntity: a dropped item.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ItemEntity extends Entity {
    public ItemEntity(BlockPos pos) { super(EntityType.ITEM, pos); }
}

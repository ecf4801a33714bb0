// Stand-in for Minecraft's AABB.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public boolean contains(BlockPos pos) {
        return minX <= pos.x() && pos.x() < maxX && minY <= pos.y() && pos.y() < maxY && minZ <= pos.z() && pos.z() < maxZ;
    }
}

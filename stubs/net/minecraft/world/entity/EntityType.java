// Stand-in for Minecraft's EntityType: any well-formed id names one.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record EntityType<T>(ResourceLocation id) {
    public static final EntityType<?> ITEM = byString("item").get(), PLAYER = byString("player").get();

    /**
     * Gives a type for any well-formed id, unlike Minecraft, which is empty for ids not in the
     * registry.
     */
    public static Optional<EntityType<?>> byString(String id) {
        try {
            return Optional.of(new EntityType<>(ResourceLocation.parse(id)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}

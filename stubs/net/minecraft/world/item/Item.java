// Stand-in for Minecraft's Item: any well-formed id names one.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Item {
    private static final Map<ResourceLocation, Item> BY_ID = new HashMap<>();
    public final Set<TagKey<Item>> tags = new HashSet<>();
    private final Holder.Reference<Item> holder;

    private Item(ResourceLocation id) { holder = new Holder.Reference<>(new ResourceKey<>(id)); }
    /**
     * Any id makes and caches an item, unlike Minecraft, where items come only from the registry.
     */
    public static Item byId(ResourceLocation id) { return BY_ID.computeIfAbsent(id, Item::new); }
    public Holder.Reference<Item> builtInRegistryHolder() { return holder; }
}

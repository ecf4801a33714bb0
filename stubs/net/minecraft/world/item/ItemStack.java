// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;

public record ItemStack(Item item) {
    public static final ItemStack EMPTY = new ItemStack(null);

    public boolean isEmpty() { return item == null; }
    /**
     * Gives null for the empty stack, unlike Minecraft, which gives air.
     */
    public Item getItem() { return item; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && item.tags.contains(tag); }
}

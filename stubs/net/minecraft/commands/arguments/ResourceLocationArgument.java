// Stand-in for Minecraft's ResourceLocationArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument {
    /**
     * Returns a lambda, where Minecraft returns a ResourceLocationArgument instance.
     */
    public static ArgumentType<ResourceLocation> id() {
        return word -> {
            try {
                return ResourceLocation.parse(word);
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException(e.getMessage());
            }
        };
    }
}

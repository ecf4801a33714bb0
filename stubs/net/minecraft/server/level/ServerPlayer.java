// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import java.io.PrintStream;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /**
     * A name, permission level, creative flag and output stream replace Minecraft's server, level
     * and profile arguments.
     */
    public ServerPlayer(String name, int permissionLevel, boolean creative, PrintStream out) {
        super(name, permissionLevel, creative, out);
    }
}

// Stand-in for Minecraft's CommandSourceStack: the console or a player.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player; // null for the console
    private final ServerLevel level;
    private final PrintStream out;

    public CommandSourceStack(ServerPlayer player, ServerLevel level, PrintStream out) {
        this.player = player;
        this.level = level;
        this.out = out;
    }

    public boolean hasPermission(int level) { return player == null || player.hasPermissions(level); }
    public ServerLevel getLevel() { return level; }

    /**
     * broadcastToAdmins is ignored, whereas Minecraft also shows such messages to other operators
     * when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (player == null) out.println(message.get());
        else player.displayClientMessage(message.get(), false);
    }
}

// Stand-in for Minecraft's Player; what it is sent prints as "[name] text".
package net.minecraft.world.entity.player;

import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class Player extends Entity {
    public final Menu containerMenu = new Menu();
    private final String name;
    private final int permissionLevel;
    private final boolean creative;
    private final PrintStream out;

    public Player(String name, int permissionLevel, boolean creative, PrintStream out) {
        super(EntityType.PLAYER, new BlockPos(0, 64, 0));
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.creative = creative;
        this.out = out;
    }

    public boolean isCreative() { return creative; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Chat and action bar alike print, as there is no client to tell them apart. */
    public void displayClientMessage(Component message, boolean actionBar) { out.println("[" + name + "] " + message); }

    public static class Menu {
        public void sendAllDataToRemote() {}
    }
}

// Stand-in for the Minecraft dedicated server: loads the mod as NeoForge does, then plays console lines.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Main {
    /**
     * There is one level only, unlike a Minecraft server, which also loads the Nether and the End;
     * nether claims use just the Level.NETHER key.
     */
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerPlayer> players = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new Main().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0); // the config file watcher's threads would keep the server up
    }

    /** Finds the mod through its neoforge.mods.toml, constructs its @Mod class and registers its subscribers, as NeoForge does. */
    public Main() throws Exception {
        URL modsToml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        List<Config> mods = new TomlParser().parse(modsToml).get("mods");
        String modId = mods.get(0).get("modId");
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, Main.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (mod != null && mod.value().equals(modId)) {
                    // The mod gets a fresh bus that never receives lifecycle events, unlike
                    // NeoForge, which posts setup events such as FMLCommonSetupEvent on each mod's
                    // bus.
                    type.getConstructor(IEventBus.class, ModContainer.class).newInstance(BusBuilder.builder().build(), new ModContainer(modId));
                }
                if (subscriber != null && subscriber.modid().equals(modId)) NeoForge.EVENT_BUS.register(type);
            }
        }
        // Posted once here, while a Minecraft server posts RegisterCommandsEvent again on each
        // /reload.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Plays each console line and prints its outcome; a line that fails prints why, and the next is read. */
    public void run(BufferedReader in, PrintStream out) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                String outcome = play(line.split(" +"), out);
                if (outcome != null) out.println(outcome);
            } catch (Exception e) {
                out.println("Error: " + e.getMessage());
            }
        }
    }

    private String play(String[] w, PrintStream out) throws Exception {
        return switch (w[0]) {
            case "join" -> {
                List<String> flags = Arrays.asList(w);
                ServerPlayer player = new ServerPlayer(w[1], flags.contains("op") ? 2 : 0, flags.contains("creative"), out);
                players.put(w[1], player);
                yield w[1] + (overworld.addFreshEntity(player) ? " joined" : " was refused");
            }
            case "claim" -> {
                UUID team = UUID.nameUUIDFromBytes(w[1].getBytes(StandardCharsets.UTF_8));
                ResourceKey<Level> dimension = w.length > 4 && w[4].equals("nether") ? Level.NETHER : overworld.dimension();
                FTBChunksAPI.api().getManager().claim(team, new ChunkDimPos(dimension, Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                yield "claimed";
            }
            case "setblock" -> {
                overworld.setBlock(pos(w, 1), block(w[4]));
                yield "set";
            }
            case "get" -> overworld.getBlockState(pos(w, 1)).getBlock().builtInRegistryHolder().key().location().toString();
            case "tag" -> {
                TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(w[1]));
                for (int i = 2; i < w.length; i++) item(w[i]).tags.add(tag);
                yield "tagged";
            }
            case "place" -> {
                BlockPos pos = pos(w, 2);
                BlockState state = block(w[5]);
                Entity placer = players.containsKey(w[1]) ? players.get(w[1]) : new Entity(entityType(w[1]), pos);
                BlockState before = overworld.getBlockState(pos);
                overworld.setBlock(pos, state);
                if (!cancelled(new BlockEvent.EntityPlaceEvent(overworld, pos, state, placer))) yield "placed";
                overworld.setBlock(pos, before);
                yield "cancelled";
            }
            case "use" -> {
                ItemStack hand = w.length > 5 ? new ItemStack(item(w[5])) : ItemStack.EMPTY;
                yield cancelled(new PlayerInteractEvent.RightClickBlock(player(w[1]), overworld, pos(w, 2), hand)) ? "cancelled" : "used";
            }
            case "break" -> {
                ServerPlayer player = player(w[1]);
                BlockPos pos = pos(w, 2);
                if (cancelled(new BlockEvent.BreakEvent(overworld, pos, overworld.getBlockState(pos), player))) yield "cancelled";
                overworld.destroyBlock(pos, !player.isCreative());
                yield "broken";
            }
            case "explode" -> {
                BlockPos centre = pos(w, 1);
                int r = Integer.parseInt(w[4]);
                List<BlockPos> affected = new ArrayList<>();
                for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                    BlockPos pos = new BlockPos(centre.x() + x, centre.y() + y, centre.z() + z);
                    if (x * x + y * y + z * z <= r * r && overworld.getBlockState(pos).getBlock() != Block.AIR) affected.add(pos);
                }
                NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld, affected));
                affected.forEach(pos -> overworld.destroyBlock(pos, false));
                yield affected.size() + " destroyed";
            }
            case "spawn" -> {
                EntityType<?> type = entityType(w[1]);
                BlockPos pos = pos(w, 2);
                int count = w.length > 5 ? Integer.parseInt(w[5]) : 1, joined = 0;
                for (int i = 0; i < count; i++) {
                    if (overworld.addFreshEntity(type.equals(EntityType.ITEM) ? new ItemEntity(pos) : new Entity(type, pos))) joined++;
                }
                yield joined + " joined, " + (count - joined) + " cancelled";
            }
            case "tick" -> {
                // Only Post is posted, and only on a tick line, while a running server posts
                // ServerTickEvent.Pre and Post every tick, 20 times a second.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
                yield "ticked";
            }
            default -> {
                boolean as = w[0].equals("as");
                if (!as && !w[0].startsWith("/")) throw new IllegalArgumentException("unknown action '" + w[0] + "'");
                String command = String.join(" ", Arrays.copyOfRange(w, as ? 2 : 0, w.length)).substring(1);
                dispatcher.execute(command, new CommandSourceStack(as ? player(w[1]) : null, overworld, out));
                yield null;
            }
        };
    }

    private static <T extends Event & ICancellableEvent> boolean cancelled(T event) {
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    private ServerPlayer player(String name) {
        return Optional.ofNullable(players.get(name)).orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static BlockState block(String id) { return Block.byId(ResourceLocation.parse(id)).defaultBlockState(); }
    private static Item item(String id) { return Item.byId(ResourceLocation.parse(id)); }

    private static EntityType<?> entityType(String id) {
        return EntityType.byString(id).orElseThrow(() -> new IllegalArgumentException("bad entity id " + id));
    }
}

/*
 * Mod entry point for the chunklimit id: its constructor registers LimitConfig's common spec with
 * the mod container, so the config file is created and loaded, and LOGGER gives the mod one shared
 * SLF4J logger.
 */
package com.tallavel.chunklimit;

import com.tallavel.chunklimit.config.LimitConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ChunkLimitAddon.MODID)
public class ChunkLimitAddon {
    public static final String MODID = "chunklimit";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public ChunkLimitAddon(IEventBus modEventBus, ModContainer modContainer) {
        // Register Config
        modContainer.registerConfig(ModConfig.Type.COMMON, LimitConfig.COMMON_SPEC);
    }
}

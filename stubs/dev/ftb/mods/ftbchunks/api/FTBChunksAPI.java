// Stand-in for FTB Chunks' API: one claim manager.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FTBChunksAPI {
    private static final FTBChunksAPI API = new FTBChunksAPI();
    private final ClaimManager manager = new ClaimManager();

    public static FTBChunksAPI api() { return API; }
    public ClaimManager getManager() { return manager; }

    public static class ClaimManager {
        private final Map<ChunkDimPos, ClaimedChunk> claims = new LinkedHashMap<>();
        private final Map<UUID, ClaimedChunk.TeamData> teams = new HashMap<>();

        public Collection<ClaimedChunk> getAllClaimedChunks() { return claims.values(); }

        public ClaimedChunk getChunk(ChunkDimPos pos) { return claims.get(pos); }

        /** Claims pos for the team; a chunk already claimed keeps its owner. */
        public ClaimedChunk claim(UUID team, ChunkDimPos pos) {
            return claims.computeIfAbsent(pos, p -> new ClaimedChunk(p, teams.computeIfAbsent(team, ClaimedChunk.TeamData::new)));
        }
    }
}

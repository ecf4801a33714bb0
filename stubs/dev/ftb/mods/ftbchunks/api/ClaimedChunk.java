// Stand-in for FTB Chunks' ClaimedChunk, with its team's data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClaimedChunk {
    private final ChunkDimPos pos;
    private final TeamData teamData;

    ClaimedChunk(ChunkDimPos pos, TeamData teamData) {
        this.pos = pos;
        this.teamData = teamData;
        teamData.claims.add(this);
    }

    public ChunkDimPos getPos() { return pos; }
    public TeamData getTeamData() { return teamData; }

    public static class TeamData {
        private final Team team;
        private final List<ClaimedChunk> claims = new ArrayList<>();

        TeamData(UUID id) { team = new Team(id); }

        public Team getTeam() { return team; }
        public List<ClaimedChunk> getClaimedChunks() { return claims; }
    }

    public record Team(UUID id) {
        public UUID getId() { return id; }
    }
}

// Stand-in for the Minecraft server: a square of loaded chunks, players, and processUnloads calls.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;

public class Server {

    public static ChunkMap world(int viewDistance, int radius, int... playerXZ) {
        List<ServerPlayer> players = new ArrayList<>();
        for (int i = 0; i + 1 < playerXZ.length; i += 2) players.add(new ServerPlayer(new ChunkPos(playerXZ[i], playerXZ[i + 1])));
        ChunkMap map = new ChunkMap(new ServerLevel(players, new MinecraftServer(new PlayerList(viewDistance))));
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) map.load(x, z);
        return map;
    }

    public static void main(String[] args) throws Exception {
        Class.forName(args[0]).getConstructor().newInstance();
        int[] v = Arrays.stream(args, 1, args.length).mapToInt(Integer::parseInt).toArray();
        ChunkMap map = world(v[0], v[1], Arrays.copyOfRange(v, 3, v.length));
        System.out.println("loaded before: " + map.loadedCount());
        // Always reports spare time, unlike the real server, which passes a tick time-budget
        // check.
        for (int i = 0; i < v[2]; i++) map.processUnloads(() -> true);
        System.out.println("loaded after: " + map.loadedCount());
    }
}

/*
 * Mixes into ChunkMap so that, on every tenth processUnloads call, chunk holders whose Chebyshev
 * distance from every player exceeds vd plus MARGIN are copied from the largest Long2Object map
 * field into the smallest one. The same method also has its int constant 200 replaced by 800.
 * Candidate fields are collected once by reflection in the static block, setup chooses the source
 * and destination maps by size, and queueFarChunks reuses that choice until a large size jump
 * forces a new pick. Any exception turns the whole scheme off.
 */
package com.vellafen.mixin;

import com.vellafen.VellaFen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 周期扫描 ChunkMap 中最大的 Long2Object chunk Map，
 * 把离所有玩家都较远的 chunk 放入最小的 Long2Object Map（卸载队列）。
 *
 * 策略：
 * - 每 10 次 processUnloads 扫描一次
 * - 每次扫描最多入队 128 个 chunk
 * - vanilla 每次卸载上限由 200 调大到 800
 */
@Mixin(ChunkMap.class)
public abstract class AggressiveChunkUnloadMixin {

    /**
     * The level whose player list and the value read into vd drive each scan.
     */
    @Shadow @Final private ServerLevel f_140133_;

    /**
     * Static, so the field list, the chosen src and dst, and the fail and ok flags are shared by
     * every ChunkMap instance, while the counters below are kept per instance.
     */
    private static final List<Field> fields = new ArrayList<>();
    private static Field src, dst;
    static {
        for (Field f : ChunkMap.class.getDeclaredFields())
            if (f.getType().getName().contains("Long2Object")) { f.setAccessible(true); fields.add(f); }
        // With fewer than two such fields there cannot be a separate source and destination, so
        // fail blocks every scan.
        if (fields.size() < 2) fail = true;
    }
    private static boolean fail, ok;
    private int calls, totalAdded, scans, lastSrc;

    // 过滤条件：Chebyshev 距离 > VD+MARGIN
    private static final int MARGIN = 1;

    // vanilla 每次卸载上限调大
    @ModifyConstant(method = "processUnloads", constant = @Constant(intValue = 200), require = 0)
    private int raiseUnloadCap(int cap) { return 800; }

    /**
     * Runs before the body of processUnloads on each call and only adds entries to dst; it never
     * removes anything from src.
     */
    @Inject(method = "processUnloads", at = @At("HEAD"))
    private void queueFarChunks(BooleanSupplier hasTimeLeft, CallbackInfo cb) {
        if (fail) return;
        // 扫描节流：每 10 tick 扫描一次
        if (++calls % 10 != 0) return;
        // Resets at calls = 1210, a multiple of 10, keeping the one-in-ten cadence.
        if (calls > 1200) calls = 0;

        // With no players no distance can be measured, so the scan is skipped and scans does not
        // advance.
        List<ServerPlayer> players = f_140133_.m_6907_();
        if (players.isEmpty()) return;

        try {
            // setup runs on the first scan and again after a drift reset; because ok is static,
            // one instance's resolve serves all of them.
            if (!ok) setup();
            if (src == null || dst == null) return;

            // 扫描前确认 Map 规模
            if (scans > 0 && scans % 120 == 0) {
                // Every 120th scan compares src's size with the last recorded size; for example,
                // with lastSrc 300 a current size of 700 is above 600, so the maps are picked
                // again.
                Map<?,?> current = (Map<?,?>) src.get(this);
                if (current != null && current.size() > lastSrc * 2) {
                    VellaFen.LOGGER.warn("[MS] src drift {}->{} re-resolve", lastSrc, current.size());
                    src = null; ok = false; setup();
                }
                // lastSrc is taken from the map read before any re-resolve, and the next check
                // compares against that size.
                lastSrc = current != null ? current.size() : lastSrc;
            }

            Map<Long, ChunkHolder> srcMap = (Map<Long, ChunkHolder>) src.get(this);
            if (srcMap == null || srcMap.isEmpty()) return;

            Map<Long, ChunkHolder> dstMap = (Map<Long, ChunkHolder>) dst.get(this);
            if (dstMap == null) return;

            // th is vd plus MARGIN; with vd 10, th is 11.
            int vd = f_140133_.m_7654_().m_6846_().m_11312_();
            int th = vd + MARGIN;

            // 缓存所有玩家的 chunk 坐标
            int pCount = players.size();
            // Player chunk coordinates are copied into arrays once, so the per-holder inner loop
            // does no further lookups.
            int[] pXs = new int[pCount], pZs = new int[pCount];
            for (int i = 0; i < pCount; i++) {
                ChunkPos p = players.get(i).m_146902_();
                pXs[i] = p.f_45578_;  pZs[i] = p.f_45579_;
            }

            // 扫描候选（只入队，不 remove）
            int added = 0;
            Iterator<Map.Entry<Long, ChunkHolder>> it = srcMap.entrySet().iterator();
            // Iteration stops as soon as 128 new entries have been added in this scan.
            while (it.hasNext() && added < 128) {
                ChunkHolder holder = it.next().getValue();
                ChunkPos pos = holder.m_140092_();
                int bestDist = Integer.MAX_VALUE;
                for (int i = 0; i < pCount; i++) {
                    // bestDist is the Chebyshev distance to the nearest player: a chunk at (20,5)
                    // with a player at (8,0) gives max(12,5) = 12, which exceeds th 11, so the
                    // chunk is queued.
                    int dist = Math.max(Math.abs(pos.f_45578_ - pXs[i]), Math.abs(pos.f_45579_ - pZs[i]));
                    if (dist < bestDist) bestDist = dist;
                }
                if (bestDist > th) {
                    long key = pos.m_45588_();
                    // Keys already in dst are skipped and not counted, so repeat scans spend the
                    // 128 budget on chunks that are not yet queued.
                    if (!dstMap.containsKey(key)) { dstMap.put(key, holder); added++; }
                }
            }

            totalAdded += added;
            scans++;
            // The first successful scan records lastSrc as the baseline for the drift check.
            if (scans == 1) {
                lastSrc = srcMap.size();
                VellaFen.LOGGER.info("[MS] init src={} dst={} add={} th={}",
                    srcMap.size(), dstMap.size(), added, th);
            }
            // Logs the cumulative number added every 120 scans; the first logged figure is scans
            // halved.
            if (scans % 120 == 0)
                VellaFen.LOGGER.info("[MS] {}s add={} src={} dst={}",
                    scans / 2, totalAdded, srcMap.size(), dstMap.size());

        } catch (Exception e) {
            // Any failure sets the static fail flag, which stops scans in every ChunkMap for the
            // rest of the run.
            fail = true;
            VellaFen.LOGGER.error("[MS] err", e);
        }
    }

    /**
     * Among fields whose current value is a Map, picks the largest as src and the smallest as dst;
     * the strict comparisons keep the first field on ties, and fields that throw on read are
     * skipped.
     */
    private void setup() {
        ok = true;
        Field srcField = null, dstField = null;
        int srcBest = -1, dstBest = Integer.MAX_VALUE;
        for (Field f : fields) {
            try {
                Object v = f.get(this);
                if (v instanceof Map<?,?> m) {
                    int s = m.size(); if (s > srcBest) { srcBest = s; srcField = f; }
                    if (s < dstBest) { dstBest = s; dstField = f; }
                }
            } catch (Exception ignored) {}
        }
        src = srcField; dst = dstField; lastSrc = srcBest;
        // With no Map field, srcField is null and this throw reaches queueFarChunks' catch.
        VellaFen.LOGGER.info("[MS] resolve src={}({}) dst={}({})",
            srcField.getName(), srcBest, dstField.getName(), dstBest);
    }
}

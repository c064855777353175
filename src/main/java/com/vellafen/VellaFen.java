/*
 * Registers the mod under the id vellafen and logs one startup line when Forge constructs the mod
 * class.
 */
package com.vellafen;

import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("vellafen")
public class VellaFen {

    public static final Logger LOGGER = LogManager.getLogger("VellaFen");

    public VellaFen() {
        LOGGER.info("[MS] VellaFen v2.5.0 — chunk unload + GC tuning");
    }
}

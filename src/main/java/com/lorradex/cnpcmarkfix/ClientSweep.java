/*
 * Counts client ticks and runs the MarkLeak backstop sweep once every SWEEP_TICKS ticks,
 * separately from the server-side counter.
 */
package com.lorradex.cnpcmarkfix;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = CnpcMarkFix.MOD_ID, value = Dist.CLIENT)
public final class ClientSweep {

  private static int ticks;

  private ClientSweep() {}

  @SubscribeEvent
  public static void onTick(ClientTickEvent.Post e) {
    // With SWEEP_TICKS at 200, the sweep fires on ticks 200, 400, 600 and so on.
    if (++ticks % CnpcMarkFix.SWEEP_TICKS == 0) MarkLeak.sweep();
  }
}

package com.lorradex.cnpcmarkfix;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Works around CustomNPCs' {@code MarkData} cache holding on to {@code Entity} objects. Since
 * CustomNPCs itself is not changed, this hooks in from the outside:
 *
 * <ul>
 *   <li>it <b>replaces {@code MarkData.dataMap} with a {@link java.util.concurrent.ConcurrentHashMap}</b>,
 *       so the cache can be read and written from several threads safely;</li>
 *   <li>it <b>evicts the entry when the entity leaves the level</b>, so the cache no longer keeps
 *       that entity reachable;</li>
 * </ul>
 *
 * plus a periodic sweep on both sides as a backstop.
 */
@Mod(CnpcMarkFix.MOD_ID)
public final class CnpcMarkFix {

  public static final String MOD_ID = "cnpc_markdata_fix";

  /** Ambient sweep period, 10s. The precise eviction is event-driven; this only backstops it. */
  static final int SWEEP_TICKS = 200;

  private static int serverTicks;

  public CnpcMarkFix(IEventBus modBus) {
    // Without CustomNPCs nothing is registered at all, so every MarkLeak entry point stays
    // inactive and the command does not exist.
    if (!ModList.get().isLoaded("customnpcs")) return;
    // swap the map during common setup
    modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(MarkLeak::install));
    // try again before the server starts; install() does nothing if already done
    NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> MarkLeak.install());
    // LOWEST priority so eviction runs after other listeners have seen the entity; onLeave only
    // removes the entry still owned by this exact entity.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityLeaveLevelEvent e) -> MarkLeak.onLeave(e.getEntity()));
    // Server sweep counts server ticks on its own counter: with SWEEP_TICKS at 200 and 20 ticks
    // per second, that is one sweep every 10 seconds.
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
      if (++serverTicks % SWEEP_TICKS == 0) MarkLeak.sweep();
    });
    NeoForge.EVENT_BUS.addListener(CnpcMarkFix::commands);
  }

  private static void commands(RegisterCommandsEvent e) {
    // Permission level 2 keeps the status query to operators.
    e.getDispatcher().register(Commands.literal("cnpcmarkfix").requires(s -> s.hasPermission(2))
      .executes(c -> {
        c.getSource().sendSuccess(
          () -> Component.literal("CustomNPCs MarkData fix: " + MarkLeak.status()
            + " | cached entities: " + MarkLeak.size() + " | released so far: " + MarkLeak.released()),
          false);
        // Returning the cache size makes the command's result value usable by command blocks or
        // execute chains.
        return MarkLeak.size();
      }));
  }
}

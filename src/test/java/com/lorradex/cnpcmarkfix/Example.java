/*
 * Drives the mod as the loader and game would. start builds the mod once and posts common setup on
 * every call, cached seeds MarkData.dataMap, post repeats fresh events, and commands collects the
 * mod's commands into a new dispatcher. main runs this flow, seeding entries before start so the
 * swap must carry them over.
 */
package com.lorradex.cnpcmarkfix;

import com.mojang.brigadier.CommandDispatcher;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import noppes.npcs.controllers.data.MarkData;

/** Plays NeoForge's part: loads the mod beside CustomNPCs, posts the game's events, runs the command. */
public final class Example {

  /**
   * Null until the first start(); once set, it skips setup, so the mod is built and ClientSweep is
   * registered a single time.
   */
  private static IEventBus modBus;

  /** Once: loads CustomNPCs, constructs the mod with its bus, registers ClientSweep. Then posts common setup. */
  static void start() {
    if (modBus == null) {
      // Marked before the mod is built, since a mod built without CustomNPCs registers nothing.
      ModList.get().markLoaded("customnpcs");
      modBus = BusBuilder.builder().build();
      new CnpcMarkFix(modBus);
      NeoForge.EVENT_BUS.register(ClientSweep.class);
    }
    modBus.post(new FMLCommonSetupEvent());
  }

  /**
   * Takes a supplier so each post gets its own event; a times of 0 posts none.
   */
  static void post(Supplier<Event> event, int times) {
    for (int i = 0; i < times; i++) NeoForge.EVENT_BUS.post(event.get());
  }

  /**
   * Replaces any entry under the same id and returns the entity so the caller can discard it or
   * post its leaving.
   */
  static Entity cached(int id) {
    MarkData mark = new MarkData();
    mark.entity = new Entity(id);
    MarkData.dataMap.put(id, mark);
    return mark.entity;
  }

  static CommandDispatcher<CommandSourceStack> commands() {
    CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    return dispatcher;
  }

  public static void main(String[] args) {
    // Entity 4 is never left, discarded or swept, so after both sweeps it alone should stay
    // cached, as the status line then shows.
    Entity left = cached(1), swept = cached(2), clientSwept = cached(3);
    cached(4);
    start();
    NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent());
    NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(left));
    swept.discard();
    post(ServerTickEvent.Post::new, 200);
    clientSwept.discard();
    post(ClientTickEvent.Post::new, 200);
    CommandDispatcher<CommandSourceStack> dispatcher = commands();
    System.out.println("operator's result: " + dispatcher.execute("cnpcmarkfix", new CommandSourceStack(2)));
    try {
      // Level 0 is refused, and the stub throws with an unknown command message.
      dispatcher.execute("cnpcmarkfix", new CommandSourceStack(0));
    } catch (IllegalArgumentException refused) {
      System.out.println("player: " + refused.getMessage());
    }
  }
}

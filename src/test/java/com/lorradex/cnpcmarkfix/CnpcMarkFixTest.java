/*
 * Checks the MarkData cache fix by seeding CustomNPCs' static MarkData.dataMap through Example,
 * starting the mod, posting game events, and reading back the map and MarkLeak. Between tests,
 * only the map's entries are reset. ModList's loaded set and Example's bus carry over, so test 1
 * must run before any start(), which marks CustomNPCs as loaded for good.
 */
package com.lorradex.cnpcmarkfix;

import static com.lorradex.cnpcmarkfix.Example.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import noppes.npcs.controllers.data.MarkData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One test a job, joined as Example does; the mod's state is static, so order matters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CnpcMarkFixTest {

  /**
   * Keeps the map object itself, so every test after test 2 runs on the swapped concurrent map.
   */
  @AfterEach
  void emptyCache() {
    MarkData.dataMap.clear();
  }

  @Test
  @Order(1)
  void withoutCustomNpcsNothingIsRegistered() {
    // Before any start(), CustomNPCs is not loaded, so a mod on its own bus must keep the map
    // object and register no command; the stub dispatcher reports the missing command as unknown.
    Map<Integer, MarkData> original = MarkData.dataMap;
    IEventBus bus = BusBuilder.builder().build();
    new CnpcMarkFix(bus);
    bus.post(new FMLCommonSetupEvent());
    assertSame(original, MarkData.dataMap);
    assertThrows(IllegalArgumentException.class, () -> commands().execute("cnpcmarkfix", new CommandSourceStack(4)));
  }

  @Test
  @Order(2)
  void commonSetupSwapsInAConcurrentMapWithTheSameEntries() {
    cached(1);
    cached(2);
    Map<Integer, MarkData> original = MarkData.dataMap;
    start();
    Map<Integer, MarkData> swapped = MarkData.dataMap;
    assertInstanceOf(ConcurrentHashMap.class, swapped);
    // Map.equals compares entries only, so this shows keys 1 and 2 were copied over.
    assertEquals(original, swapped);
    assertEquals("active", MarkLeak.status());
    assertTrue(MarkLeak.active());
    // A later server start must not swap the map again.
    NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent());
    assertSame(swapped, MarkData.dataMap);
  }

  @Test
  @Order(3)
  void leavingEntityIsEvictedButNotAnEntryItsIdNowOwns() {
    start();
    Entity leaving = cached(1);
    cached(2);
    // Taken as a baseline because the count runs on across tests.
    long released = MarkLeak.released();
    NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(leaving));
    // This entity has id 2 but is another object, so entry 2 stays and only one release is
    // counted.
    NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(new Entity(2)));
    assertEquals(Set.of(2), MarkData.dataMap.keySet());
    assertEquals(released + 1, MarkLeak.released());
  }

  @Test
  @Order(4)
  void serverSweepOnThe200thTickDropsOnlyRemovedEntities() {
    start();
    cached(1).discard();
    cached(2);
    // An entry with no entity, which is expected to survive the sweep.
    MarkData.dataMap.put(3, new MarkData());
    // No earlier test posts server ticks, so 199 ticks stay short and the 200th sweeps out
    // discarded entity 1.
    post(ServerTickEvent.Post::new, 199);
    assertEquals(3, MarkData.dataMap.size());
    post(ServerTickEvent.Post::new, 1);
    assertEquals(Set.of(2, 3), MarkData.dataMap.keySet());
  }

  @Test
  @Order(5)
  void clientSweepCountsClientTicksOnItsOwn() {
    start();
    cached(1).discard();
    cached(2);
    // These 100 server ticks stay below another server sweep, so only client ticks can drop entity
    // 1 here.
    post(ServerTickEvent.Post::new, 100);
    post(ClientTickEvent.Post::new, 199);
    assertEquals(2, MarkData.dataMap.size());
    post(ClientTickEvent.Post::new, 1);
    assertEquals(Set.of(2), MarkData.dataMap.keySet());
  }

  @Test
  @Order(6)
  void statusCommandAnswersOperatorsOnly() {
    start();
    cached(1);
    StringBuilder shown = new StringBuilder();
    // A level 2 source that captures the status text instead of printing it.
    CommandSourceStack operator = new CommandSourceStack(2) {
      @Override
      public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        shown.append(message.get().getString());
      }
    };
    CommandDispatcher<CommandSourceStack> dispatcher = commands();
    assertEquals(1, dispatcher.execute("cnpcmarkfix", operator));
    assertEquals("CustomNPCs MarkData fix: active | cached entities: 1 | released so far: " + MarkLeak.released(), shown.toString());
    // Level 0 is refused, which the stub reports as an unknown command.
    assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("cnpcmarkfix", new CommandSourceStack(0)));
  }
}

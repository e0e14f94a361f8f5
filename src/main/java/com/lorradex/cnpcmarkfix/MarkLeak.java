package com.lorradex.cnpcmarkfix;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * The actual fix: make {@code MarkData.dataMap} safe to read and write from several threads and
 * keep it from keeping entities alive.
 *
 * <p>The static map field is replaced by reflection with a {@link ConcurrentHashMap} holding the
 * same entries. Entries are then removed when their entity leaves the level, and a periodic sweep
 * drops any entry whose entity has been removed.
 */
public final class MarkLeak {

  private static final Logger LOG = LogUtils.getLogger();

  static final String MARK_DATA = "noppes.npcs.controllers.data.MarkData";

  private static Map<Integer, Object> map;
  private static Field entityField;

  private static final AtomicLong released = new AtomicLong();
  private static volatile String status = "not installed";

  private MarkLeak() {}

  public static boolean active() {
    return map != null;
  }

  public static String status() {
    return status;
  }

  public static long released() {
    return released.get();
  }

  public static int size() {
    return map == null ? 0 : map.size();
  }

  /** Swap in the thread safe map. Idempotent. */
  static synchronized void install() {
    if (map != null) return;
    try {
      // Initializing with MarkLeak's loader; a missing class lands in the ClassNotFoundException
      // branch instead of the generic failure.
      Class<?> md = Class.forName(MARK_DATA, true, MarkLeak.class.getClassLoader());
      Field data = md.getDeclaredField("dataMap");
      Field ent = md.getDeclaredField("entity");
      // Only a static, non-final Map field can be swapped with set(null, ...), and entityOf relies
      // on the entity field holding an Entity.
      if (!Modifier.isStatic(data.getModifiers()) || Modifier.isFinal(data.getModifiers())
        || !Map.class.isAssignableFrom(data.getType())
        || !Entity.class.isAssignableFrom(ent.getType())) {
        // leave an unknown layout alone rather than crash the game
        status = "CustomNPCs' MarkData has changed shape - fix not applied";
        LOG.warn("[cnpc_markdata_fix] {}", status);
        return;
      }
      data.setAccessible(true);
      ent.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<Integer, Object> old = (Map<Integer, Object>) data.get(null);
      ConcurrentHashMap<Integer, Object> safe = new ConcurrentHashMap<>();
      if (old != null) {
        // Copy while holding the old map's monitor so writers that lock on it cannot change it
        // mid-copy.
        synchronized (old) {
          safe.putAll(old);
        }
      }
      // Publish the new map to MarkData before setting map, so active() turns true only once the
      // swap has taken effect.
      data.set(null, safe);
      entityField = ent;
      map = safe;
      status = "active";
      LOG.info("[cnpc_markdata_fix] CustomNPCs MarkData cache is now thread-safe and cleaned as entities leave ({} entries carried over)", safe.size());
    } catch (ClassNotFoundException e) {
      // CustomNPCs is not installed (won't normally happen: load is conditional on it)
      status = "CustomNPCs not present";
    } catch (Throwable t) { // reflection failure must never interfere with the game
      status = "failed: " + t;
      LOG.warn("[cnpc_markdata_fix] could not apply the fix - CustomNPCs will keep leaking", t);
    }
  }

  private static Object entityOf(Object markData) {
    try {
      return entityField.get(markData);
    } catch (IllegalAccessException e) {
      // An unreadable entity is treated as unknown, so neither onLeave nor sweep evicts that
      // entry.
      return null;
    }
  }

  /**
   * Entity left its level: drop its cache entry if that entry still belongs to this entity.
   */
  static void onLeave(Entity e) {
    Map<Integer, Object> m = map;
    if (m == null) return;
    // Ids are reused, so the entry is removed only if it still points to this entity and is
    // unchanged; remove(key, value) guards against a concurrent replace.
    Object md = m.get(e.getId());
    if (md != null && entityOf(md) == e && m.remove(e.getId(), md)) released.incrementAndGet();
  }

  /** Backstop: purge everything whose entity has been removed. */
  static void sweep() {
    Map<Integer, Object> m = map;
    if (m == null || m.isEmpty()) return;
    // Entries whose entity is null or still present are kept; each removal counts toward released.
    m.entrySet().removeIf(en -> {
      Object ent = entityOf(en.getValue());
      if (ent instanceof Entity e && e.isRemoved()) {
        released.incrementAndGet();
        return true;
      }
      return false;
    });
  }
}

// Stand-in for FML's ModList: the loaded mods.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
  private static final ModList INSTANCE = new ModList();
  private final Set<String> loaded = new HashSet<>();

  public static ModList get() {
    return INSTANCE;
  }

  public boolean isLoaded(String modId) {
    return loaded.contains(modId);
  }

  /**
   * Not in FML, where mod loading fills the list.
   */
  public void markLoaded(String modId) {
    loaded.add(modId);
  }
}

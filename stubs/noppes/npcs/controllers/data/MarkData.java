// Stand-in for CustomNPCs' MarkData: the cache the mod swaps by reflection.
package noppes.npcs.controllers.data;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class MarkData {
  public static Map<Integer, MarkData> dataMap = new HashMap<>();
  public Entity entity;
}

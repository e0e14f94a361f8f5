// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

public class Entity {
  private final int id;
  private boolean removed;

  /**
   * The id is given here; Minecraft assigns it from a counter.
   */
  public Entity(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public boolean isRemoved() {
    return removed;
  }

  public void discard() {
    removed = true;
  }
}

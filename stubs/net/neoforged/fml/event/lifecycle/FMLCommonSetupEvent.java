// Stand-in for FML's common setup event (mod bus).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
  /** Runs the work at once; the loader runs it after the event. */
  public void enqueueWork(Runnable work) {
    work.run();
  }
}

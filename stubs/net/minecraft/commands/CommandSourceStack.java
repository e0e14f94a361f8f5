// Stand-in for Minecraft's CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
  private final int permissionLevel;

  public CommandSourceStack(int permissionLevel) {
    this.permissionLevel = permissionLevel;
  }

  public boolean hasPermission(int level) {
    return permissionLevel >= level;
  }

  /** Shows the message, as the server console does. */
  public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
    System.out.println(message.get().getString());
  }
}

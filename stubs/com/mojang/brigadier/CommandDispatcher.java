// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
  private final List<LiteralArgumentBuilder<S>> commands = new ArrayList<>();

  public void register(LiteralArgumentBuilder<S> command) {
    commands.add(command);
  }

  /** Returns the command's result; refuses one the source may not use as an unknown one. */
  public int execute(String input, S source) {
    for (LiteralArgumentBuilder<S> node : commands) {
      Command<S> command = node.build(input, source);
      if (command != null) return command.run(new CommandContext<>(source));
    }
    // Brigadier throws the checked CommandSyntaxException here instead.
    throw new IllegalArgumentException("Unknown or incomplete command: " + input);
  }
}

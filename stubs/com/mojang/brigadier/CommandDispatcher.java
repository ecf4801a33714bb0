// Stand-in for Brigadier's CommandDispatcher: runs a line through the registered tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(ArgumentBuilder<S> command) { root.then(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splits on spaces, where Brigadier reads the input with a StringReader.
        return root.run(input.trim().split(" +"), 0, source, new HashMap<>());
    }
}

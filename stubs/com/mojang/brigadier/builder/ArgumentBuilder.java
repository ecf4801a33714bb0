// Stand-in for Brigadier's ArgumentBuilder: a command node, literal or typed.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Runs commands itself, trying children in the order added and taking the first that accepts the
 * word. Brigadier instead parses through a CommandDispatcher and prefers a matching literal over
 * arguments.
 */
public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** Matches words[i..] against the children the source may use, and runs the node the line ends on. */
    public int run(String[] words, int i, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (i == words.length) {
            if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return command.run(new CommandContext<>(source, arguments));
        }
        CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command at '" + words[i] + "'");
        for (ArgumentBuilder<S> child : children) {
            if (!child.requirement.test(source) || (child.type == null && !child.name.equals(words[i]))) continue;
            try {
                if (child.type != null) arguments.put(child.name, child.type.parse(words[i]));
            } catch (CommandSyntaxException e) {
                error = e;
                continue;
            }
            return child.run(words, i + 1, source, arguments);
        }
        throw error;
    }
}

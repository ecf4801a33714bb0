// Stand-in for NeoForge's ModConfigSpec: a TOML file, reloaded when edited.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedFileConfig config;

    /** Reads the file, puts each default where a value is missing or invalid, writes it back with the comments, and watches it. */
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        config = CommentedFileConfig.builder(file).preserveInsertionOrder().concurrent().sync().writingMode(WritingMode.REPLACE_ATOMIC).build();
        config.load();
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) config.set(value.path, value.defaultValue);
        }
        comments.forEach(config::setComment);
        config.save();
        FileWatcher.defaultInstance().addWatchFuture(file, config::load).join();
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            takeComment();
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return entry(name, defaultValue, defaultValue.getClass()::isInstance);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return entry(name, defaultValue, v -> v instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        private <T> ConfigValue<T> entry(String name, T defaultValue, Predicate<Object> validator) {
            path.add(name);
            ConfigValue<T> value = new ConfigValue<>(spec, List.copyOf(path), defaultValue, validator);
            takeComment();
            pop();
            spec.values.add(value);
            return value;
        }

        private void takeComment() {
            if (comment != null) spec.comments.put(List.copyOf(path), comment);
            comment = null;
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) { return Pair.of(consumer.apply(this), spec); }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, Predicate<Object> validator) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** The value in the file as last loaded, or the default where that value is invalid. */
        @SuppressWarnings("unchecked")
        public T get() {
            // Reads the file's value on every call, unlike NeoForge, which caches it until a
            // reload; before load a null config throws NullPointerException, where NeoForge throws
            // IllegalStateException.
            Object value = spec.config.get(path);
            return validator.test(value) ? (T) value : defaultValue;
        }

        public void set(T value) { spec.config.set(path, value); }
        public void save() { spec.config.save(); }
    }
}

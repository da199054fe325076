// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from a new instance and one setter per keyed field. */
public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (Field<T, ?> f : fields) f.decode(data, value);
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        void decode(Map<String, String> data, T target) {
            codec.decodeInto(data, v -> setter.accept(target, v));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, List.copyOf(fields)); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}

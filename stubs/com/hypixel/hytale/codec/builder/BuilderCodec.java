// Stand-in for the game server's builder codec: builds an object from its keyed fields.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<BiConsumer<T, Map<String, String>>> fields;

    private BuilderCodec(Supplier<T> supplier, List<BiConsumer<T, Map<String, String>>> fields) {
        this.supplier = supplier;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) { return new Builder<>(supplier); }

    public T decode(Map<String, String> data) {
        T value = supplier.get();
        for (BiConsumer<T, Map<String, String>> field : fields) field.accept(value, data);
        return value;
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final List<BiConsumer<T, Map<String, String>>> fields = new ArrayList<>();

        Builder(Supplier<T> supplier) { this.supplier = supplier; }

        /**
         * The getter goes unused because this stub only decodes; the game's builder codec also
         * reads each field back through the getter when it encodes an object.
         */
        public <F> Field<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new Field<>(this, (value, data) -> {
                F field = codec.get(data);
                if (field != null) setter.accept(value, field);
            });
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(supplier, List.copyOf(fields)); }
    }

    public static class Field<T> {
        private final Builder<T> builder;
        private final BiConsumer<T, Map<String, String>> decoder;

        Field(Builder<T> builder, BiConsumer<T, Map<String, String>> decoder) {
            this.builder = builder;
            this.decoder = decoder;
        }

        public Builder<T> add() {
            builder.fields.add(decoder);
            return builder;
        }
    }
}

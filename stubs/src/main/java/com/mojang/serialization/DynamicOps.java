// Stand-in for the host (DataFixerUpper): how codecs build and read one serialized format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createInt(int v);
    T createBoolean(boolean v);
    T createString(String s);
    T createList(Stream<T> elements);

    DataResult<Number> getNumberValue(T input);
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    /** Adds the entries to map (an empty value counts as an empty map). */
    DataResult<T> mergeToMap(T map, Map<T, T> values);
}

package c.d;

import android.util.LongSparseArray;

/**
 * Map from a long key (the texture id) to a value, handed on to LongSparseArray.
 */
public class d_2<T> {
    private final LongSparseArray<T> map = new LongSparseArray<>();

    /** Puts value under key, replacing any earlier one. */
    public void c(long key, T value) {
        map.put(key, value);
    }

    /** The value under key, or null. */
    public T a(long key) {
        return map.get(key);
    }

    /** How many keys are held. */
    public int b() {
        return map.size();
    }

    /** Removes key. */
    public void b(long key) {
        map.remove(key);
    }
}

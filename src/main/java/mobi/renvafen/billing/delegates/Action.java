/*
 * Callback taking one value; the resolver passes payload strings through it.
 */
package mobi.renvafen.billing.delegates;

public interface Action<T> {
    void invoke(T value);
}

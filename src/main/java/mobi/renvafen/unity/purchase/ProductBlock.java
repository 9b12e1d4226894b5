/*
 * Callback receiving a single product from a lookup.
 */
package mobi.renvafen.unity.purchase;

public interface ProductBlock {
    void invoke(Product product);
}

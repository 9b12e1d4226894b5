/*
 * Callback receiving one product, or null when none is owned.
 */
package mobi.renvafen.billing.product;

public interface ProductBlock {
    void invoke(Product product);
}

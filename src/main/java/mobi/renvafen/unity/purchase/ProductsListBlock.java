/*
 * Callback receiving a list of products from a lookup.
 */
package mobi.renvafen.unity.purchase;

import java.util.List;

public interface ProductsListBlock {
    void invoke(List<Product> products);
}

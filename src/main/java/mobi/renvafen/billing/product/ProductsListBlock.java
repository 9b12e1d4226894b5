/*
 * Callback receiving a list of products, such as owned subscriptions.
 */
package mobi.renvafen.billing.product;

import java.util.List;

public interface ProductsListBlock {
    void invoke(List<Product> products);
}

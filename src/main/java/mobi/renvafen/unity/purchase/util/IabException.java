package mobi.renvafen.unity.purchase.util;

/**
 * Thrown by the synchronous IabHelper calls when the service refuses or fails.
 */
public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.toString());
    }
}

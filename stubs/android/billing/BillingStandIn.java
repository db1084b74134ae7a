/*
 * Stand-in for the app store's billing service, which is not served to this build. It takes no
 * payment and knows no purchases: every purchase it is asked for answers UNPAID. No key, setting
 * or preference changes that. Only tests replace the answering Store (the field "store") to act
 * out a paid purchase; the app's own code never writes it.
 */
package billing;

/**
 * The billing service as the app sees it: one call that asks to buy an item and answers whether
 * it was paid for.
 */
public final class BillingStandIn {

    /** What the store answers for a purchase. */
    public enum Answer { PAID, UNPAID }

    /** Whoever answers the purchase requests. */
    public interface Store {
        Answer purchase(String itemId);
    }

    /** The stand-in's own store: nothing is ever paid. */
    public static final Store UNPAID_STORE = new Store() {
        @Override
        public Answer purchase(String itemId) {
            return Answer.UNPAID;
        }
    };

    /** The store in use. Tests may put another Store here; nothing else does. */
    public static Store store = UNPAID_STORE;

    private BillingStandIn() {
    }

    /** Asks the store in use to buy the item. */
    public static Answer purchase(String itemId) {
        return store.purchase(itemId);
    }
}

package de.bravotix.util.billing;

/**
 * Test code only: marks an item as bought and not yet consumed in the billing stand-in's store.
 */
public final class TestStore {

    private TestStore() {
    }

    public static void own(String sku) {
        IabHelper.OWNED.put(sku, new Purchase(sku));
    }
}

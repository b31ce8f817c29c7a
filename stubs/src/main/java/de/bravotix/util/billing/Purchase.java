// Stand-in for the billing client's purchase record: the item that was bought.
package de.bravotix.util.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

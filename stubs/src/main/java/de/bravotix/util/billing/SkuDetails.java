// Stand-in for the billing client's item details: the store's price text of an item.
package de.bravotix.util.billing;

public class SkuDetails {

    private String price;

    public String getPrice() {
        return price;
    }
}

/*
 * OrderServices.domParse fills one of these for each order element. The licenses map is held as
 * given, not copied, and maps each license's onlineInstance to its trimmed text, such as OI1 to
 * "IFW,CSV,MKM".
 */
package com.dassault_systemes.i3dx.appsmodel.model.bean;

import java.util.Map;

/**
 * One order of an order file: its licenses are the trigrams (comma separated) by online instance.
 */
public class Order {

    private final String source;
    private final String customerSite;
    private final String userid;
    /**
     * Keys are unique, so a second license with the same onlineInstance replaces the first one.
     */
    private final Map<String, String> licenses;
    private final OrderAgreement agreement;

    public Order(String source, String customerSite, String userid, Map<String, String> licenses, OrderAgreement agreement) {
        this.source = source;
        this.customerSite = customerSite;
        this.userid = userid;
        this.licenses = licenses;
        this.agreement = agreement;
    }

    public String getSource() {
        return source;
    }

    public String getCustomerSite() {
        return customerSite;
    }

    public String getUserid() {
        return userid;
    }

    public Map<String, String> getLicenses() {
        return licenses;
    }

    public OrderAgreement getAgreement() {
        return agreement;
    }

    @Override
    public String toString() {
        // Leaves out userid and agreement.
        return "Order[source=" + source + ", customerSite=" + customerSite + ", licenses=" + licenses + "]";
    }
}

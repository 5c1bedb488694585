/*
 * Parses an order file into Order objects kept in this instance, and records the root's dsxmode
 * flag. Orders are appended, so parsing twice accumulates them. getLicenses merges the trigrams of
 * every kept order.
 */
package com.dassault_systemes.i3dx.appsservices.order;

import com.dassault_systemes.i3dx.appsmodel.model.bean.Order;
import com.dassault_systemes.i3dx.appsmodel.model.bean.OrderAgreement;
import com.dassault_systemes.i3dx.appsmodel.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an order file: {@code <orders dsxmode=".."><order source=".." customerSite=".." userid="..">
 * <license onlineInstance="..">IFW,CSV</license><agreement id=".."/></order></orders>}.
 */
public class OrderServices implements IOrderService {

    private static final Logger logger = LoggerFactory.getLogger(OrderServices.class);

    private final List<Order> orders = new ArrayList<>();
    /**
     * Parsed by Boolean.parseBoolean, so an absent attribute or any text other than "true", in any
     * case, gives false.
     */
    private boolean dsxmode;

    @Override
    public boolean domParse(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any file that declares a DOCTYPE fails to parse and makes domParse return false.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(file);
            dsxmode = Boolean.parseBoolean(document.getDocumentElement().getAttribute("dsxmode"));
            // Finds order elements at any depth, not only those directly under the root.
            NodeList orderNodes = document.getElementsByTagName("order");
            for (int i = 0; i < orderNodes.getLength(); i++) {
                Element order = (Element) orderNodes.item(i);
                Map<String, String> licenses = new LinkedHashMap<>();
                NodeList licenseNodes = order.getElementsByTagName("license");
                for (int j = 0; j < licenseNodes.getLength(); j++) {
                    Element license = (Element) licenseNodes.item(j);
                    // DOM gives "" for a missing attribute, so licenses without onlineInstance
                    // share the key "".
                    licenses.put(license.getAttribute("onlineInstance"), license.getTextContent().trim());
                }
                NodeList agreements = order.getElementsByTagName("agreement");
                // Only the first agreement counts; with none the order's agreement is null.
                OrderAgreement agreement = agreements.getLength() == 0 ? null : new OrderAgreement(((Element) agreements.item(0)).getAttribute("id"));
                orders.add(new Order(order.getAttribute("source"), order.getAttribute("customerSite"), order.getAttribute("userid"), licenses, agreement));
            }
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported only as false.
            logger.error("Cannot parse order file {}: {}", file, e.getMessage());
            return false;
        }
    }

    @Override
    public List<Order> getOrders() {
        // Returns the live list, not a copy.
        return orders;
    }

    @Override
    public Set<String> getLicenses() {
        // The LinkedHashSet keeps first-seen order and drops trigrams repeated across instances or
        // orders.
        Set<String> licenses = new LinkedHashSet<>();
        for (Order order : orders) {
            order.getLicenses().values().forEach(trigrams -> licenses.addAll(Util.csvToSet(trigrams)));
        }
        return licenses;
    }

    @Override
    public boolean isDsxmode() {
        return dsxmode;
    }
}

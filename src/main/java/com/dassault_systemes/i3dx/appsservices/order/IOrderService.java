/*
 * Reads an order file: domParse takes the file and answers a boolean, and the getters give its
 * orders, license names and DSX mode flag.
 */
package com.dassault_systemes.i3dx.appsservices.order;

import com.dassault_systemes.i3dx.appsmodel.model.bean.Order;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * The orders of an order file.
 */
public interface IOrderService {

    boolean domParse(File file);

    List<Order> getOrders();

    Set<String> getLicenses();

    boolean isDsxmode();
}

/*
 * Gathers the tenant's roles into one comma-joined string per login, then walks the tenant's
 * Person objects and fills each row column by column from attributes named like the headers.
 */
package com.dassault_systemes.i3dx.appsmodel.repository.flattable;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.Person;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.UserRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * Flat exports of a tenant: a header row, then a row a user whose columns are the Person's attributes, the roles
 * from the user's roles, and the last connection left null.
 */
public class ExportRepository {

    public enum Type {
        USER
    }

    private static final String[] USER_COLUMNS = {"Login", "First Name", "Last Name", "Company", "Title", "Email", "Country", "Language",
        "Roles", "Status", "Creation Date", "Modification Date", "Manager", "Phone", "Last Connection"};

    private final Matrix matrix;

    public ExportRepository(Context context, Type type) {
        this.matrix = new Matrix(context);
    }

    public List<String[]> getExport(String tenant, Locale locale, Map<Product, Product> prerequisites) throws MQLException {
        List<String[]> rows = new ArrayList<>();
        // A clone is added so callers changing the header row cannot alter USER_COLUMNS.
        rows.add(USER_COLUMNS.clone());
        // Sorting by product before grouping makes each login's list alphabetical: roles DRIVE and
        // ABC for u1 give ABC,DRIVE.
        Map<String, String> roles = FactoryRepository.getInstance().getUserRoleRepository(matrix).find(r -> r.getTenant().equals(tenant)).stream()
                .sorted(Comparator.comparing(UserRole::getProduct))
                .collect(Collectors.groupingBy(UserRole::getName, Collectors.mapping(UserRole::getProduct, Collectors.joining(","))));
        // Person keys end with the platform, so endsWith picks the tenant's persons; Person|u1|T1
        // matches tenant T1.
        for (Person person : matrix.query("Person", key -> new Person(key[1], key[2]), p -> p.getKey().endsWith("|" + tenant), null)) {
            String[] row = new String[USER_COLUMNS.length];
            // The bound row.length - 1 stops before the final column.
            for (int i = 0; i < row.length - 1; i++) {
                row[i] = person.getAttribute(USER_COLUMNS[i]);
            }
            // Login comes from the key's name, overriding any Login attribute.
            row[0] = person.getName();
            // Index 8 is the Roles column; a person with no role gets an empty string.
            row[8] = roles.getOrDefault(person.getName(), "");
            rows.add(row);
        }
        return rows;
    }
}

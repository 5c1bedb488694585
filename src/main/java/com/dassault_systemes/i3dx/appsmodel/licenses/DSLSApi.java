/*
 * Fetches the per-user product usage of one online instance and turns each JSON object in the
 * reply into a DSLSLicenseUsage. The request goes to the dsls.url system property plus /usage,
 * with optional from and to bounds. A non-200 status, or an I/O or URI error, is logged, and the
 * method then returns the list built so far.
 */
package com.dassault_systemes.i3dx.appsmodel.licenses;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks DSLS (-Ddsls.url) for the licence usage of an online instance; no usage when it refuses.
 */
public class DSLSApi {

    private static final Logger logger = LoggerFactory.getLogger(DSLSApi.class);

    /**
     * onlineInstance is always sent; from and to are passed as given and left out when null.
     */
    public static List<DSLSLicenseUsage> getUsage(String onlineInstance, String from, String to) {
        List<DSLSLicenseUsage> usages = new ArrayList<>();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            URIBuilder uri = new URIBuilder(System.getProperty("dsls.url", "") + "/usage").addParameter("onlineInstance", onlineInstance);
            if (from != null) {
                uri.addParameter("from", from);
            }
            if (to != null) {
                uri.addParameter("to", to);
            }
            try (CloseableHttpResponse response = client.execute(new HttpGet(uri.build()))) {
                // The body is read before the status check, so the response entity is consumed on
                // both paths.
                String body = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    logger.warn("DSLS refused the usage of {}: {}", onlineInstance, response.getStatusLine());
                    return usages;
                }
                // Expects a JSON array of objects; for example
                // {"trigram":"ABC","user":"u1","days":12} becomes a usage of ABC by u1 twelve days
                // ago.
                for (JsonObject usage : Json.createReader(new StringReader(body)).readArray().getValuesAs(JsonObject.class)) {
                    usages.add(new DSLSLicenseUsage(usage.getString("trigram"), usage.getString("user"), usage.getJsonNumber("days").longValue()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            logger.warn("DSLS usage of {} failed: {}", onlineInstance, e.getMessage());
        }
        return usages;
    }
}

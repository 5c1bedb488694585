/*
 * Posts a tenant's first manager to the tenant's 3DCompass, with the tenant's OTTs and the roles
 * to grant, and maps the outcome to SUCCESS or FAILURE. grantPlatform retries that call with a
 * pause between attempts and reports 0 or 1. autoConsumeFirstManager makes one attempt with
 * packages as the roles. firstManager looks up the service URL under a DB-admin session, signs the
 * request with the HashUtil header, and reads the answer's status field.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsservices.url.URLServices;
import com.dassault_systemes.i3dx.appsservices.util.HashUtil;

import jakarta.json.Json;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a tenant's first manager, with the tenant's OTTs and the roles to grant, to the tenant's 3DCompass.
 */
public class FirstManagerServices {

    private static final Logger logger = LoggerFactory.getLogger(FirstManagerServices.class);

    public enum FIRST_MANAGER_STATUS {
        SUCCESS, FAILURE
    }

    /**
     * Returns 0 on the first SUCCESS and 1 once every try fails; with tries=3 and delay=1000 it
     * calls at most three times with two one-second sleeps, and tries of 0 or less returns 1 with
     * no call.
     */
    public static int grantPlatform(String user, String tenant, Set<String> roles, Map<String, String> otts, int tries, long delay) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            // No sleep before the first attempt, only between attempts.
            if (i > 0) {
                Thread.sleep(delay);
            }
            if (FIRST_MANAGER_STATUS.SUCCESS.equals(firstManager(user, tenant, otts, roles))) {
                return 0;
            }
        }
        return 1;
    }

    public static FIRST_MANAGER_STATUS autoConsumeFirstManager(String user, String tenant, Map<String, String> otts, Set<String> packages) {
        return firstManager(user, tenant, otts, packages);
    }

    /**
     * Every exception is caught and logged, so callers only ever see the enum.
     */
    private static FIRST_MANAGER_STATUS firstManager(String user, String tenant, Map<String, String> otts, Set<String> roles) {
        try {
            Matrix matrix = new Matrix();
            matrix.authenticateAsDBAdmin();
            // Only services with a non-empty URL are returned, so a 3DCompass entry without a URL
            // shows up here as null.
            String url = URLServices.getServiceURL(matrix, tenant, true).get("3DCOMPASS");
            if (url == null) {
                logger.error("No 3DCompass service for tenant {}", tenant);
                return FIRST_MANAGER_STATUS.FAILURE;
            }
            // Body shape: {"user":…, "platform":tenant, "otts":{name:value…}, "roles":[…]}.
            String body = Json.createObjectBuilder().add("user", user).add("platform", tenant)
                    .add("otts", Json.createObjectBuilder(new HashMap<String, Object>(otts))).add("roles", Json.createArrayBuilder(roles)).build().toString();
            HttpPost post = new HttpPost(url + "/resources/AppsMngt/api/v1/firstmanager");
            post.addHeader("X-3DCOMPASS", HashUtil.synchroSecurity(tenant));
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
                // The body is read before the status check so a refusal is logged with the
                // server's answer.
                String answer = EntityUtils.toString(response.getEntity());
                // Only exactly 200 is accepted; a 201 or 204 gives FAILURE.
                if (response.getStatusLine().getStatusCode() != 200) {
                    logger.error("First manager of {} refused: {} {}", tenant, response.getStatusLine(), answer);
                    return FIRST_MANAGER_STATUS.FAILURE;
                }
                // The status field must be SUCCESS or FAILURE; any other value or a missing field
                // throws, and the catch below turns that into FAILURE.
                return FIRST_MANAGER_STATUS.valueOf(Json.createReader(new StringReader(answer)).readObject().getString("status"));
            }
        } catch (Exception e) {
            logger.error("First manager of {} failed: {}", tenant, e.getMessage());
            return FIRST_MANAGER_STATUS.FAILURE;
        }
    }
}

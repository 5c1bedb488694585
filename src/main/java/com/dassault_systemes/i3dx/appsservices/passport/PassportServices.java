/*
 * Calls a service URL as a given user. It asks the platform's 3DPassport for an on-behalf ticket,
 * authenticated with the kept client credentials, then sends a GET to the service with that ticket
 * and returns the response body. The HTTP client comes from the caller and stays open here.
 */
package com.dassault_systemes.i3dx.appsservices.passport;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsservices.DSPassportServicesREST;
import com.dassault_systemes.i3dx.appsservices.url.URLServices;
import com.dassault_systemes.i3dx.appsservices.util.URLUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Calls a service as a user, with a ticket that the platform's 3DPassport gives on the user's behalf.
 */
public class PassportServices {

    /**
     * Only the two responses are closed here; the client is the caller's to close.
     */
    public static String performOnBehalf(Matrix matrix, CloseableHttpClient client, String user, String url, String platform)
            throws MQLException, GeneralSecurityException, IOException, URISyntaxException {
        String passportUrl = URLServices.getServiceURL(matrix, platform, true).get("3DPASSPORT");
        // A platform without a 3DPassport URL fails before any request is sent.
        if (passportUrl == null) {
            throw new IOException("No 3DPassport service for " + platform);
        }
        // The URL passed in is unused by authorization(), which only reads the kept key.
        String authorization = new DSPassportServicesREST(matrix, passportUrl).authorization();
        if (authorization == null) {
            // Turned into an IOException so the caller gets one failure type for a missing setup.
            throw new IOException("No passport secret key is kept");
        }
        // URIBuilder encodes user and service as query parameters of the on-behalf call.
        HttpPost ticketRequest = new HttpPost(new URIBuilder(URLUtil.addSlashIfNeeded(passportUrl) + "api/v1/onbehalf")
                .addParameter("user", user).addParameter("service", url).build());
        ticketRequest.addHeader("Authorization", authorization);
        String ticket;
        try (CloseableHttpResponse response = client.execute(ticketRequest)) {
            // The whole response body is the ticket; it is read before the status check, so the
            // entity is consumed whichever way the check goes.
            ticket = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("3DPassport refused a ticket for " + user + ": " + response.getStatusLine());
            }
        }
        // The ticket is added as a query parameter to the service URL, keeping any parameters
        // already there, and the body is returned whatever status comes back.
        try (CloseableHttpResponse response = client.execute(new HttpGet(new URIBuilder(url).addParameter("ticket", ticket).build()))) {
            return EntityUtils.toString(response.getEntity());
        }
    }
}

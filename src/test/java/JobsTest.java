/*
 * Runs each job end to end. java() starts a main class in a child JVM whose matrix.db is db.json
 * in the per-test temp directory, and returns its exit code. Tests write inputs with file() and
 * seed(), then inspect db() and attribute() or what StandInServer recorded in items and
 * firstManagers. Keys join the three BusinessObject constructor arguments with "|", as in
 * product|MyApp|.
 */
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each job as the kernel does: ExecuteProgram in a child JVM over a temp database file, the stand-in server
 * on a free port.
 */
class JobsTest {

    /**
     * url() sets this in this JVM before creating StandInServer, and run() passes it to each
     * child; a child given another secret is expected to fail where X-3DCOMPASS is checked.
     */
    private static final String SECRET = "s3cret";
    /**
     * Variants come from String.replace on exact substrings such as "tenant.type=tenant", "geo=EU"
     * and "3DPASSPORT="; a replace that stops matching leaves TENANT unchanged without error.
     */
    private static final String TENANT = "tenant.id.wa=T1\ntenant.id.wu=T1WU\ntenant.type=tenant\ntenant.version=R1\ngeo=EU\nclusterId=C42\n"
            + "deployedIn.iaaSTenancy=vpc\nservices=swym,3DCompass,space\nswym=http://swym\nswym.ott=OTTSWYM\n3DPASSPORT=http://passport\n";
    private static final String ORDER = "<orders dsxmode=\"false\"><order source=\"WEB\" customerSite=\"ACME\" userid=\"alice\">"
            + "<license onlineInstance=\"OI1\">IFW,CSV,MKM</license><agreement id=\"AG7\"/></order></orders>";

    /**
     * A fresh directory per test, so db.json is absent until written, which lets tests assert that
     * a job wrote nothing.
     */
    @TempDir
    Path dir;
    /**
     * output holds only the last child's merged stdout and stderr and serves as the assertion
     * message.
     */
    private StandInServer server;
    private String output;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.http.stop(0);
        }
    }

    private String url() throws Exception {
        if (server == null) {
            System.setProperty("synchro.secret", SECRET);
            server = new StandInServer(0);
        }
        return "http://localhost:" + server.http.getAddress().getPort();
    }

    /**
     * The relative classpath needs the tests to run from the project root. The output is read
     * fully before waitFor so a full pipe cannot block the child, and the exit code is what
     * ExecuteProgram takes from mxMain.
     */
    private int java(String secret, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes" + File.pathSeparator + "target/dependency/*", "-Dmatrix.db=" + dir.resolve("db.json"),
                "-Dsynchro.secret=" + secret, "-Ddsls.url=" + url() + "/dsls", "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", main));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private int run(String... args) throws Exception {
        return java(SECRET, "ExecuteProgram", args);
    }

    private String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /**
     * Single quotes become double quotes so JSON fits in Java strings; an apostrophe inside a
     * value would be turned as well.
     */
    private void seed(String json) throws Exception {
        file("db.json", json.replace('\'', '"'));
    }

    private JsonObject db() throws Exception {
        return Json.createReader(new StringReader(Files.readString(dir.resolve("db.json")))).readObject();
    }

    /**
     * An absent attribute gives "", the same as an empty value; an absent key makes getJsonObject
     * return null and getString throw NullPointerException.
     */
    private String attribute(String key, String attribute) throws Exception {
        return db().getJsonObject(key).getString(attribute, "");
    }

    /**
     * The -e value names /mnt/jobstest.ott, which the first test reads.
     */
    private int addTenant(String properties, String order) throws Exception {
        return run("MyAppsAddTenant", "-i", file("tenant.properties", properties), "-t", "OTT1", "-o", file("order.xml", order), "-e", "jobstest");
    }

    @Test
    void addTenantCreatesThePlatformThenUpdatesIt() throws Exception {
        // Although services lists swym, 3DCompass and space, 3DPASSPORT and both MYSOLIDWORKS
        // services must exist and SPACE must not. SWYM credentials read swymott:swym.ott:<ott>.
        assertEquals(0, addTenant(TENANT, ORDER), output);
        JsonObject db = db();
        assertEquals("OI1", attribute("ComputingEnvironment|T1|", "Online Instance"));
        assertEquals("AG7", attribute("ComputingEnvironment|T1|", "Agreement"));
        assertTrue(db.containsKey("AuthorizedAppOn|PowerByV5_CATIA|T1"));
        assertEquals("swymott:swym.ott:OTTSWYM", attribute("Service|SWYM|T1", "Service Credentials"));
        assertTrue(db.containsKey("Service|3DPASSPORT|T1") && db.containsKey("Service|MYSOLIDWORKSAPI|T1") && db.containsKey("Service|MYSOLIDWORKS|T1"));
        assertFalse(db.containsKey("Service|SPACE|T1"));
        assertEquals("NEW", attribute("Ticket|T1|PLATFORM", "Status"));
        assertEquals("EMP", attribute("ComputingEnvironment|T1_make|", "Environment Type"));
        assertTrue(db.containsKey("Ticket|T1|MAKE"));
        assertEquals("true", attribute("env|global|", "VPC"));
        assertEquals("C42", attribute("env|global|", "CLUSTER_ID"));

        // A second run on the same id must update rather than fail. Its OTT file lies outside the
        // temp directory, so finally deletes it; /mnt must be writable.
        Path ott = Path.of("/mnt/jobstest.ott");
        try {
            assertEquals(0, addTenant(TENANT.replace("geo=EU", "geo=US").replace("http://swym", "http://swym2"), ORDER), output);
            assertEquals("OTT1", Files.readString(ott));
        } finally {
            Files.deleteIfExists(ott);
        }
        assertEquals("US", attribute("ComputingEnvironment|T1|", "Geo"));
        assertEquals("http://swym2", attribute("Service|SWYM|T1", "Service URL"));
    }

    @Test
    void addTenantOrderAndTenantRules() throws Exception {
        // An admintenant exits 0 yet writes no database; an empty tenant.id.wa exits non-zero and
        // writes nothing.
        assertEquals(0, addTenant(TENANT.replace("tenant.type=tenant", "tenant.type=admintenant"), ORDER), output);
        assertFalse(Files.exists(dir.resolve("db.json")));
        assertNotEquals(0, addTenant(TENANT.replace("tenant.id.wa=T1", "tenant.id.wa="), ORDER), output);
        assertFalse(Files.exists(dir.resolve("db.json")));
        // A non-XML order still succeeds, and the online instance falls back to the tenant id T1.
        assertEquals(0, addTenant(TENANT, "empty\n"), output);
        assertEquals("NEW", attribute("Ticket|T1|PLATFORM", "Status"));
        assertEquals("T1", attribute("ComputingEnvironment|T1|", "Online Instance"));
    }

    @Test
    void updateTenantURLUpdatesServicesOfAnExistingTenant() throws Exception {
        assertEquals(0, addTenant(TENANT, ORDER), output);
        String urls = file("urls.properties", "tenant.version=R2\ngeo=AP\nservices=swym,drive,netvibes\nswym=http://swym2\nswym.ott=NEW\ndrive=http://drive\n");
        String order = file("order2.xml", ORDER.replace("AG7", "AG8"));
        // DRIVE is created and NETVIBES is not; version R2 reaches 3DPASSPORT; the agreement comes
        // from the new order.
        assertEquals(0, run("MyAppsUpdateTenantURL", "-t", "T1", "-f", order, "-i", urls), output);
        assertEquals("AP", attribute("ComputingEnvironment|T1|", "Geo"));
        assertEquals("AG8", attribute("ComputingEnvironment|T1|", "Agreement"));
        assertEquals("http://swym2", attribute("Service|SWYM|T1", "Service URL"));
        assertEquals("swymott:swym.ott:NEW", attribute("Service|SWYM|T1", "Service Credentials"));
        assertEquals("R2", attribute("Service|3DPASSPORT|T1", "Service Version"));
        assertEquals("http://drive", attribute("Service|DRIVE|T1", "Service URL"));
        assertFalse(db().containsKey("Service|NETVIBES|T1"));

        // None of the runs below may change the database: a bad order and a missing -f value exit
        // 1, while unknown tenant T2 and a wu tenant exit 0.
        String before = db().toString();
        assertEquals(1, run("MyAppsUpdateTenantURL", "-t", "T1", "-f", file("bad.xml", "not xml"), "-i", urls), output);
        assertEquals(0, run("MyAppsUpdateTenantURL", "-t", "T2", "-f", order, "-i", urls), output);
        assertEquals(0, run("MyAppsUpdateTenantURL", "-t", "T1", "-f", order, "-i", file("wu.properties", "tenant.type=wu\ngeo=X\n")), output);
        assertEquals(1, run("MyAppsUpdateTenantURL", "-t", "T1", "-f"), output);
        assertEquals(before, db().toString());
    }

    @Test
    void updateCEnvUpdatesOrCreatesServicesOfExistingPlatforms() throws Exception {
        seed("{'ComputingEnvironment|T1|':{},'Service|SWYM|T1':{'Service CEnv':'T1','Service URL':'http://old','Service Credentials':'c'}}");
        // Lines read tenant;service;url. SWYM keeps its credentials, SPACE is created, T9 has no
        // platform, and the two-field line is skipped. The spread entry matches what Cache.expire
        // creates.
        assertEquals(0, run("MyAppsUpdateCEnv", file("lines.txt", "T1;swym;http://new\nT1;space;http://space\nT9;swym;http://x\nT1;drive\n")), output);
        JsonObject db = db();
        assertEquals("http://new", attribute("Service|SWYM|T1", "Service URL"));
        assertEquals("c", attribute("Service|SWYM|T1", "Service Credentials"));
        assertEquals("T1", attribute("Service|SPACE|T1", "Service CEnv"));
        assertFalse(db.containsKey("Service|SWYM|T9") || db.containsKey("Service|DRIVE|T1"));
        assertTrue(db.containsKey("CacheManager|spread|"));
    }

    @Test
    void updateCEnvServicesNetvibesCountsPlatformsNetvibesServices() throws Exception {
        seed("{'ComputingEnvironment|T1|':{},'ComputingEnvironment|T2|':{},'ComputingEnvironment|T1_make|':{'Environment Type':'EMP'},"
                + "'Service|NETVIBES|T1':{'Service CEnv':'T1','Service URL':''},'Service|NETVIBES|T2':{'Service CEnv':'T2','Service URL':'http://nv'},"
                + "'Service|NETVIBES|T1_make':{'Service CEnv':'T1_make','Service URL':''},'Service|SWYM|T1':{'Service CEnv':'T1','Service URL':''}}");
        // The seed mixes an empty and a filled URL, an EMP platform and a SWYM service; only the
        // counts logged are checked.
        assertEquals(0, run("MyAppsUpdateCEnvServicesNetvibes"), output);
        assertTrue(output.contains("Done, Updated: 1, Skipped: 1"), output);
    }

    @Test
    void deleteTenantDeletesTheTenantAndWhatHangsOnIt() throws Exception {
        assertEquals(0, addTenant(TENANT.replace("tenant.id.wa=T1", "tenant.id.wa=T2"), ORDER), output);
        assertEquals(0, addTenant(TENANT, ORDER), output);
        // Adds roles on both tenants, plus an application, product, authorization and Push tied
        // only to T1.
        JsonObject seeded = Json.createObjectBuilder(db()).add("UserRole|alice|T1:CSV", JsonObject.EMPTY_JSON_OBJECT)
                .add("UserRole|alice|T2:CSV", JsonObject.EMPTY_JSON_OBJECT).add("Application|MyApp|", JsonObject.EMPTY_JSON_OBJECT)
                .add("product|MyApp|", JsonObject.EMPTY_JSON_OBJECT).add("Push|T1|", JsonObject.EMPTY_JSON_OBJECT)
                .add("AuthorizedAppOn|MyApp|T1", Json.createObjectBuilder().add("from", "Application|MyApp|").add("to", "ComputingEnvironment|T1|")).build();
        seed(seeded.toString());
        // assertEquals on JsonObject compares the maps, so both failed runs must leave every key
        // and value untouched.
        assertNotEquals(0, run("MyAppsDeleteTenant"), output);
        assertNotEquals(0, run("MyAppsDeleteTenant", "T9"), output);
        assertEquals(seeded, db());

        // Whatever hung only on T1 goes; the PowerByV5 app stays, still authorized on T2.
        assertEquals(0, run("MyAppsDeleteTenant", "T1"), output);
        JsonObject db = db();
        assertTrue(db.keySet().stream().noneMatch(k -> k.endsWith("|T1") || k.contains("|T1:") || k.equals("ComputingEnvironment|T1|")), db.toString());
        assertFalse(db.containsKey("Application|MyApp|") || db.containsKey("product|MyApp|") || db.containsKey("Push|T1|"));
        assertTrue(db.containsKey("Application|PowerByV5_CATIA|") && db.containsKey("AuthorizedAppOn|PowerByV5_CATIA|T2"));
        assertTrue(db.containsKey("UserRole|alice|T2:CSV") && db.containsKey("Service|SWYM|T2") && db.containsKey("Ticket|T2|PLATFORM"));
    }

    @Test
    void registerPassportSecretKeepsOrRemovesTheEncryptedSecret() throws Exception {
        // Runs as a main class, not through ExecuteProgram; without -s nothing is written.
        assertEquals(0, java(SECRET, "RegisterPassportSecret", "-c", "CLIENT"), output);
        assertFalse(Files.exists(dir.resolve("db.json")));
        assertEquals(0, java(SECRET, "RegisterPassportSecret", "-c", "CLIENT", "-s", "SECRET"), output);
        String kept = attribute("env|global|", "PASSPORT_SECRET_KEY");
        assertTrue(kept.startsWith("CLIENT:") && !kept.contains("SECRET"), kept);
        // Exits 1 with -r, yet the attribute ends up empty or absent, which attribute() both
        // reports as "".
        assertEquals(1, run("MyAppsRegisterPassportSecret", "-r"), output);
        assertEquals("", attribute("env|global|", "PASSPORT_SECRET_KEY"));
    }

    @Test
    void register3DPassportRegistersTheTriggerWithTheKeptSecret() throws Exception {
        String status = dir.resolve("status.ini").toString();
        String passport = url() + "/api/wsdl";
        // Without a kept secret the job exits 1 and writes SUCCESS=false.
        assertEquals(1, run("MyAppsRegister3DPassport", "-u", "http://compass/trigger", "-p", passport, "-f", status), output);
        assertEquals("[INFO]\nSUCCESS=false\n", Files.readString(Path.of(status)));

        assertEquals(0, java(SECRET, "RegisterPassportSecret", "-c", "CLIENT", "-s", "SECRET"), output);
        assertEquals(0, run("MyAppsRegister3DPassport", "-u", "http://compass/trigger", "-p", passport, "-f", status), output);
        assertEquals("[INFO]\nSUCCESS=true\n", Files.readString(Path.of(status)));
        server.http.stop(0);
        // Once the server is stopped the call fails and the status file goes back to false; the
        // last run lacks -p and -f.
        assertEquals(1, run("MyAppsRegister3DPassport", "-u", "http://compass/trigger", "-p", passport, "-f", status), output);
        assertEquals("[INFO]\nSUCCESS=false\n", Files.readString(Path.of(status)));
        assertEquals(1, run("MyAppsRegister3DPassport", "-u", "http://compass/trigger"), output);
    }

    @Test
    void updateOTTRewritesCredentialsAndWritesTheFirstAccessTicket() throws Exception {
        assertEquals(0, addTenant(TENANT.replace("3DPASSPORT=", "3DCompass=" + url() + "/compass\n3DPASSPORT="), ORDER), output);
        String otts = file("otts.properties", "swym.ott=SW2\nmyswk.ott=MY2\n");
        Path ticket = Path.of("/mnt/T1_first_access.ott");
        try {
            // A wrong secret exits 1 before any change.
            assertEquals(1, java("wrong", "ExecuteProgram", "MyAppsUpdateOTT", "-i", otts, "-t", "T1"), output);
            assertFalse(Files.exists(ticket));
            assertEquals("swymott:swym.ott:OTTSWYM", attribute("Service|SWYM|T1", "Service Credentials"));

            // swym.ott=SW2 gives swymott:swym.ott:SW2, and a first-access ticket is written under
            // /mnt.
            assertEquals(0, run("MyAppsUpdateOTT", "-i", otts, "-t", "T1"), output);
            assertFalse(Files.readString(ticket).isEmpty());
            assertEquals("swymott:swym.ott:SW2", attribute("Service|SWYM|T1", "Service Credentials"));
            assertEquals("myswkott:myswk.ott:MY2", attribute("Service|MYSOLIDWORKS|T1", "Service Credentials"));
        } finally {
            Files.deleteIfExists(ticket);
        }
        // A file with only space.ott, and unknown tenant T9, both exit 1.
        assertEquals(1, run("MyAppsUpdateOTT", "-i", file("none.properties", "space.ott=SP\n"), "-t", "T1"), output);
        assertEquals(1, run("MyAppsUpdateOTT", "-i", otts, "-t", "T9"), output);
    }

    @Test
    void consumeOTTHandsTheFirstManagerTo3DCompass() throws Exception {
        String platform = "'ComputingEnvironment|T1|':{},'Service|3DCOMPASS|T1':{'Service CEnv':'T1','Service URL':'" + url() + "/compass'}";
        // The IFWELOOP_ADMIN value supplies the user when an order has no userid.
        seed("{" + platform + ",'CacheManager|IFWELOOP_ADMIN|':{'Value':'admin1'}}");
        Files.createDirectories(dir.resolve("in"));
        String userOrder = file("in/order_T1_1.xml", ORDER);
        // The roles sent hold only IFW, which is ProductUtil's platform license, though the order
        // lists three; the SWYM OTT is built from -s2.
        assertEquals(0, run("MyAppsConsumeOTT", "-f", userOrder, "-s", "S", "-s2", "W", "-d", "D", "-c", "C", "-e", "E"), output);
        JsonObject request = Json.createReader(new StringReader(server.firstManagers.get(0))).readObject();
        assertEquals("alice", request.getString("user"));
        assertEquals("swymott:swymott:W", request.getJsonObject("otts").getString("SWYM"));
        assertEquals("[\"IFW\"]", request.getJsonArray("roles").toString());

        String adminOrder = file("in/order_T1_2.xml", ORDER.replace(" userid=\"alice\"", "").replace("IFW,CSV,MKM", "IWA"));
        assertEquals(0, run("MyAppsConsumeOTT", "-f", adminOrder, "-s2", "W"), output);
        assertTrue(server.firstManagers.get(1).contains("\"user\":\"admin1\""), server.firstManagers.get(1));
        // A wrong secret and a missing cache entry each exit 1 and record no request, so the count
        // stays 2.
        assertEquals(1, java("wrong", "ExecuteProgram", "MyAppsConsumeOTT", "-f", adminOrder, "-s2", "W"), output);
        seed("{" + platform + "}");
        assertEquals(1, run("MyAppsConsumeOTT", "-f", adminOrder, "-s2", "W"), output);
        assertEquals(2, server.firstManagers.size());
        assertEquals(1, run("MyAppsConsumeOTT", "-f", file("in/order_T1_3.xml", "not xml")), output);
    }

    @Test
    void pushSGIPushesThePlatformUsersToTheIndex() throws Exception {
        String sgi = url() + "/sgi";
        String persons = "'Person|alice|T1':{'First Name':'Alice','Last Name':'A','Email':'alice@x','Country':'FR','Status':'ACTIVE'},"
                + "'Person|bob|T1':{'Email':'bob@x'},'Person|carol|T1':{'Email':'carol@x'},'Person|dave|T2':{'Email':'dave@x'},"
                + "'UserRole|alice|T1:CSV':{},'UserRole|alice|T1:IFW':{},";
        String platforms = "'ComputingEnvironment|T1|':{'Online Instance':'OI1'},'ComputingEnvironment|T2|':{},"
                + "'Service|SEMANTICGRAPHINDEX|T1':{'Service CEnv':'T1','Service URL':'" + sgi + "'},"
                + "'Service|3DPASSPORT|T1':{'Service CEnv':'T1','Service URL':'" + url() + "/passport'}";
        seed("{" + persons + platforms + "}");
        assertEquals(0, run("MyAppsPushSGI"), output);
        assertTrue(server.items.isEmpty());

        assertEquals(0, java(SECRET, "RegisterPassportSecret", "-c", "CLIENT", "-s", "SECRET"), output);
        // The encrypted key is read before seed() replaces the whole database.
        seed("{'env|global|':{'PUSH_SGI':'true','PASSPORT_SECRET_KEY':'" + attribute("env|global|", "PASSPORT_SECRET_KEY") + "'}," + persons + platforms + "}");
        // This stale PlatformUser must be removed by the ingest's DeleteItemsWithPredicate.
        server.items.put("stale@x", Json.createObjectBuilder().add("class", "com.dassault_systemes.compass.PlatformUser").build());
        assertEquals(0, run("MyAppsPushSGI"), output);
        assertTrue(output.contains("ACTIVATED"), output);
        // Only T1 persons are pushed, keyed by email in push order; roles are joined as CSV,IFW
        // and a missing last connection is sent as the text null.
        assertEquals(List.of("alice@x", "bob@x", "carol@x"), new ArrayList<>(server.items.keySet()));
        JsonObject alice = server.items.get("alice@x");
        assertEquals("alice", alice.getString("login"));
        assertEquals("Alice", alice.getString("firstName"));
        assertEquals("FR", alice.getString("country"));
        assertEquals("CSV,IFW", alice.getString("rolesAssigned"));
        assertEquals("ACTIVE", alice.getString("status"));
        assertEquals("null", alice.getString("lastConnection"));
    }

    @Test
    void migrationProductTurnsCasualHoursIntoUserRoles() throws Exception {
        seed("{'ComputingEnvironment|T1|':{},'Person|alice|T1':{},'Person|bob|T1':{},'UserRole|bob|T1:CSV':{},"
                + "'person|alice|':{'onlineinstance[T1].casualhour[12].product':'CSV','onlineinstance[T9].casualhour[4].product':'XFO','email':'a'},"
                + "'person|bob|':{'onlineinstance[T1].casualhour[8].product':'CSV'},'person|carl|':{}}");
        // The first user gets CSV with Casual Hour 12 and IFW. The second keeps its empty role and
        // gets no IFW. Every casual-hour key is dropped, T9 included, while email stays.
        assertEquals(0, run("MyAppsMigrationProduct"), output);
        JsonObject db = db();
        assertEquals("12", attribute("UserRole|alice|T1:CSV", "Casual Hour"));
        assertTrue(db.containsKey("UserRole|alice|T1:IFW"));
        assertEquals(JsonObject.EMPTY_JSON_OBJECT, db.getJsonObject("UserRole|bob|T1:CSV"));
        assertFalse(db.containsKey("UserRole|bob|T1:IFW"));
        assertEquals("{\"email\":\"a\"}", db.getJsonObject("person|alice|").toString());
        assertEquals(JsonObject.EMPTY_JSON_OBJECT, db.getJsonObject("person|bob|"));
    }
}

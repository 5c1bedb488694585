/*
 * Pushes the platform's user list to a semantic graph index when the push feature is active. For
 * each platform with a SEMANTICGRAPHINDEX URL, it reads the 3dcompass index unit on behalf of a
 * service user. Only when that response mentions PlatformUser does it post a request deleting all
 * PlatformUser items, then one array with an AddOrReplaceItem event per exported user. The rows
 * come from export, which fills a last-connection column with a day-range label derived from
 * license usage. Errors inside one platform's block are printed and the loop goes on to the next
 * platform.
 */
import com.dassault_systemes.i3dx.appsmodel.licenses.DSLSApi;
import com.dassault_systemes.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.admin.Product;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.repository.flattable.ExportRepository;
import com.dassault_systemes.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.dassault_systemes.i3dx.appsservices.dsls.PackagingServices;
import com.dassault_systemes.i3dx.appsservices.passport.PassportServices;
import com.dassault_systemes.i3dx.appsservices.url.URLServices;
import com.dassault_systemes.i3dx.appsservices.util.NLSCatalog;
import com.dassault_systemes.i3dx.appsservices.util.URLUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsPushSGI_mxJPO {
	private static final Logger logger = LoggerFactory.getLogger(MyAppsPushSGI_mxJPO.class);
	


	public int mxMain(Context context, String[] args) throws Exception {
		final Matrix matrix = new Matrix( context);
		if(FeatureRepositoryImpl.isPushToSGIActivated( matrix)) {
			System.out.println("ACTIVATED");
			// Prints the run's timestamp; hh means hours are on the 12-hour clock.
			SimpleDateFormat simpl = new SimpleDateFormat ("'le' dd/MM/yyyy '\u00c3\u00a0' hh:mm:ss");
		    Date date = new Date();
		    System.out.println(simpl.format(date)) ;

			final Set<ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchAllPlatforms( matrix);
			for (ComputingEnvironment platform : platforms) {
				// getServiceURL returns a map keyed by service name; with no SEMANTICGRAPHINDEX
				// entry the value is null and the platform is skipped.
				final String url = URLServices.getServiceURL( matrix, platform.getName(), true).get("SEMANTICGRAPHINDEX");
				System.out.println("SemanticGraphURL :"+ url);
				if( url != null && !url.isEmpty())  {
					// One client serves the lookup, the clean and the push, and try-with-resources
					// closes it even after an exception.
					try(final CloseableHttpClient httpClient = HttpClients.createDefault()){
						
						String entity = PassportServices.performOnBehalf( matrix, httpClient, "svc_SGI_CloudUser", URLUtil.addSlashIfNeeded(url) + "data-factory/resources/v1/indexunit/name/3dcompass", platform.getName());
						// The clean and the push run only when the index unit response contains
						// PlatformUser; otherwise the platform is left untouched.
						if( !entity.isEmpty() && entity.contains("PlatformUser") ) {
							
									// The predicate expression true matches every PlatformUser
									// item, so the index unit's whole user set is deleted before
									// the full push.
									JsonObjectBuilder deleteOBJBuilder =Json.createObjectBuilder().add( "action", "DeleteItemsWithPredicate").add("expression", "true").add("itemClassName","com.dassault_systemes.compass.PlatformUser");
									
									String pushUserindexunit = URLUtil.addSlashIfNeeded(url)+"data-factory/resources/v1/indexunit/3dcompass/ingest";
									
									// lINES TO CLEAN ALL THE INDEX
									JsonArrayBuilder arrayDeleteUserBuilder = Json.createArrayBuilder();
									arrayDeleteUserBuilder.add(deleteOBJBuilder);
									String dataToDeleteUser = arrayDeleteUserBuilder.build().toString();
									System.out.println(dataToDeleteUser);
									HttpPost post = new HttpPost(pushUserindexunit);
									post.setEntity(new StringEntity(dataToDeleteUser, "UTF-8"));
									post.setHeader("Content-Type", "application/json;charset=UTF-8");
									
									CloseableHttpResponse response = httpClient.execute(post);
									
									// The status code is only printed, so a failed clean does not
									// stop the push that follows.
									System.out.println("CLEAN "+response.getStatusLine().getStatusCode());
									// Reads the response body line by line, appending a newline
									// after each, and prints it.
									if (response.getEntity() != null) {
										InputStream responseStream = response.getEntity().getContent();
										InputStreamReader inSR = new InputStreamReader(responseStream);
										StringBuilder data=new StringBuilder();
										BufferedReader bR = new BufferedReader(inSR);
										String lineCLEAN;
										while((lineCLEAN = bR.readLine()) != null){                                
											data.append(lineCLEAN).append("\n");
										}
										System.out.println("CLEAN Response : "+ data.toString());
									}
									
									
									// END CLEAN
								
									
								
								
								final PackagingServices packageServices = new PackagingServices();
								final Map<Product, Product> prerequisite = packageServices.prerequisite( new Matrix(context), platform);
								// The EN locale is passed to export, which uses it for both the
								// export and the catalog that supplies the day-range labels.
								List<String[]> userExport = export(matrix, platform, new Locale("EN"),prerequisite);
								
								System.out.println(userExport.size());
								
								JsonArrayBuilder arrayUser = 	Json.createArrayBuilder();
								for  (String[] user : userExport)	{
									// The row whose first cell is Login is the export header and
									// is not pushed.
									if (!user[0].equals("Login")) {
										
										String lastConnectionDays ;
										// jakarta.json's add(String, String) throws
										// NullPointerException on a null value, so a missing
										// last-connection cell is sent as the text null.
										if(user[14]==null) {
											lastConnectionDays="null";
										}
										else
										{lastConnectionDays=user[14];}
										
										// Column 5 supplies both the item uri and the email
										// address; columns 0, 1, 2, 6, 8 and 9 give login, first
										// and last name, country, roles and status.
										JsonObjectBuilder userOBJBuilder =Json.createObjectBuilder()
												.add( "uri", user[5])
												.add( "class", "com.dassault_systemes.compass.PlatformUser")
												.add( "login", user[0])
												.add("firstName", user[1])
												.add("lastName", user[2])
												.add("emailAddress",user[5])
												 .add("country", user[6])
												 .add("rolesAssigned", user[8])
												 .add("status", user[9])
										 		 .add("lastConnection", lastConnectionDays);
										
										
										
										// add userOBJBuilder to the events
										JsonObjectBuilder deltaBuilder = Json.createObjectBuilder().add( "action", "AddOrReplaceItem").add("item", userOBJBuilder);

										// Every user event goes into one array, so the whole list
										// is sent in a single POST.
										arrayUser.add(deltaBuilder.build());
									}
								}
								
								// FULL PUSH
								String pushEntry = URLUtil.addSlashIfNeeded(url)+"data-factory/resources/v1/indexunit/3dcompass/ingest";
								
								String entityUsers = arrayUser.build().toString();
								HttpPost postEntry = new HttpPost(pushEntry);
								postEntry.setEntity(new StringEntity(entityUsers, "UTF-8"));
								postEntry.setHeader("Content-Type", "application/json;charset=UTF-8");
								
								// Posts to the same ingest endpoint as the clean request.
								CloseableHttpResponse answer = httpClient.execute(postEntry);
								
								System.out.println("PUSHDETAIL Answer Code"+answer.getStatusLine().getStatusCode());
								if (answer.getEntity() != null) {
									InputStream responseStream = answer.getEntity().getContent();
									InputStreamReader inSR = new InputStreamReader(responseStream);
									StringBuilder data=new StringBuilder();
									BufferedReader bR = new BufferedReader(inSR);
									String lineAnswer;
									while((lineAnswer = bR.readLine()) != null){                                
										data.append(lineAnswer).append("\n");
									}
									System.out.println("PUSHDETAIL Answer details"+data.toString());
								}
								// END FULL PUSH
								
								
									
							}
						
						} catch (Exception e) {
							System.out.println(e.getMessage());
						}	
					} 
			}
		} else { logger.debug("PUSH_SGI variable not activated"); }
		
		return 0;
	}
	/**
	 * Reads the USER export of one platform as rows of String arrays, from a repository bound to
	 * the matrix context.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<String[]> getUserExport(Matrix matrix, final ComputingEnvironment _computingEnvironment, final Locale _locale, Map<Product,Product> lstPrerequisite) throws Exception {
		final ExportRepository repository = new ExportRepository( matrix.getContext(), ExportRepository.Type.USER);
		return repository.getExport( _computingEnvironment.getName(), _locale, lstPrerequisite);
	}
	
	/**
	 * Returns the export rows, with column 14 rewritten in place for users who have license usage.
	 * It builds its own prerequisite map for the platform and lists the platform products. From
	 * DSLS usage limited to those products it builds a user-to-days map, then runs
	 * supplyUserValues over the rows.
	 */
	public List<String[]> export(Matrix matrix, final ComputingEnvironment _computingEnvironment, final Locale locale, Map<Product,Product> lstPrerequisite) throws Exception {
		PackagingServices packaging = new PackagingServices();
		final List<String[]> users = getUserExport(matrix, _computingEnvironment, locale,  packaging.prerequisite(matrix, _computingEnvironment));
		
		final NLSCatalog catalog = new NLSCatalog( "i3DXAppsMngt", locale);
		final Set<String> products = packaging.platformProducts();
		final ComputingEnvironment parentComputingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, _computingEnvironment.getName());
		
		// Sorting by days since last usage, ascending, then keeping the first usage per user
		// leaves each user's most recent use: usages of 40 and 5 days for one user keep 5. Users
		// are then unique, so toMap meets no duplicate key.
		final Map<String, Long> userAndLastUsage = 
				DSLSApi.getUsage( _computingEnvironment.getOnlineInstance(), null, null).stream()
					.filter( usage -> products.contains( usage.getTrigram()))
					.sorted( Comparator.comparing( DSLSLicenseUsage::getNBDaysSinceLastUsage))
					.filter( distinctByKey( DSLSLicenseUsage::getUser))
					.map( usage -> new AbstractMap.SimpleEntry<>( usage.getUser(), usage.getNBDaysSinceLastUsage()))
					.collect( Collectors.toMap( AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
			
		
		// Running the stream fills the last connection column of each user row
		supplyUserValues(matrix.getContext(), users, catalog, userAndLastUsage,parentComputingEnvironment)
		.collect( Collectors.joining("\n"));
		return users;
		
	}
	
	/**
	 * Returns a stateful predicate that passes an element only the first time its key is seen,
	 * because Set.add is true for a new key and false after that. Each call makes a fresh set, so
	 * one predicate tracks a single stream, and the concurrent set lets parallel streams use it.
	 */
	public static <T> Predicate<T> distinctByKey(
		    Function<? super T, ?> keyExtractor) {
		  
		    Set<Object> seen = ConcurrentHashMap.newKeySet();
		    return t -> seen.add(keyExtractor.apply(t));
		}
	
	/**
	 * Maps each row to its semicolon-joined text and, as a side effect, sets column 14 to a
	 * day-range label. The stream is lazy, so rows change only when a terminal operation runs, as
	 * the joining collect in export does.
	 */
	private Stream<String> supplyUserValues(final Context context, final List<String[]> users, final NLSCatalog catalog, Map<String, Long> userAndLastUsage, final ComputingEnvironment computingEnvironment) throws MatrixException {
		return users.stream()
				.map( user -> {
					// Rows of users with no recorded usage, or with status PENDING, keep their
					// existing column 14.
					if( userAndLastUsage.containsKey( user[0]) && !user[9].equals( "PENDING")) {
						final long lastUsage = userAndLastUsage.get( user[0]);
						// Bounds are inclusive and checked upward: 10 days gives < 10, 15 gives <
						// 20, 45 gives > 30 and 400 gives > 360.
						if ( lastUsage <= 10) {
							user[14] = catalog.getMessage( "license.days", "< 10");
						} else if ( lastUsage <= 20) {
							user[14] = catalog.getMessage( "license.days", "< 20");
						} else if ( lastUsage <= 30) {
							user[14] = catalog.getMessage( "license.days", "< 30");
						} else if ( lastUsage <= 60) {
							user[14] = catalog.getMessage( "license.days", "> 30");
						} else if ( lastUsage <= 90) {
							user[14] = catalog.getMessage( "license.days", "> 60");
						} else if ( lastUsage <= 180) {
							user[14] = catalog.getMessage( "license.days", "> 90");
						} else if ( lastUsage <= 360) {
							user[14] = catalog.getMessage( "license.days", "> 180");
						} else {
							user[14] = catalog.getMessage( "license.days", "> 360");
						}
					}
					// The row is joined with ; into one export line; only export's terminal
					// collect consumes these lines.
					return Arrays.asList( user).stream().collect( Collectors.joining(";"));
				});
	}
	
}

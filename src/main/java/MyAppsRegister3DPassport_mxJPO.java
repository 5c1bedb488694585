/*
 * Registers a user update trigger URL with a passport REST service, using command-line options,
 * and records the outcome in an optional status file. mxMain parses -v, -u, -p and -f and requires
 * -u and -p. It appends a username placeholder query to the trigger URL, removes the WSDL suffix
 * from the service URL and calls registerUserUpdateTrigger. It returns 0 on success and 1
 * otherwise; the status file is written only after a registration attempt, never when arguments
 * are rejected.
 */
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsservices.DSPassportServicesREST;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import matrix.db.Context;

public class MyAppsRegister3DPassport_mxJPO {

	private boolean verbose = false;
	
	private String myapps_url;
	private String passport_url;
	private String output_file;
	
	private void log(String msg) {
		if(verbose)
			System.out.println(msg);
	}
	
	public int mxMain(Context ctx, String[] args) {

		// Fields are reset on each call, so options from an earlier run of the same instance do
		// not carry over.
		verbose = false;
		myapps_url = null;
		passport_url = null;
		output_file = null;
		
		// Extract parameters
		int curArg = 0;
		while (curArg < args.length) {
			// The post-increment steps past the flag, so an option's value is read from the next
			// slot; unknown arguments match no case and are skipped.
			switch (args[curArg++]) {
			case "-v":
				verbose = true;
				log("Verbose mode enabled");
				break;
			case "-u":
				if (curArg >= args.length) {
					System.err.println("Parameter -u requires one argument");
					return 1;
				}
				else
					myapps_url = args[curArg++].trim();
				break;
			case "-p":
				if (curArg >= args.length) {
					System.err.println("Parameter -p requires one argument");
					return 1;
				}
				else
					passport_url = args[curArg++].trim();
				break;
			case "-f":
				if (curArg >= args.length) {
					System.err.println("Parameter -f requires one argument");
					return 1;
				}
				else
					output_file = args[curArg++].trim();
				break;
			}
		}
			
		// Check that mandatory parameters are provided
		if (myapps_url == null) {
			
			System.err.println("Parameter -u <3DCompass_user_update_trigger_url> required");
			return 1;
		}
		if (passport_url == null) {
			
			System.err.println("Parameter -p <3DPassport_WSDL_endpoint> required");
			return 1;
		}
		
		// Build 3DCompass user update trigger URL
		myapps_url += "?username=###_USERNAME_###";
		// The trigger URL now ends with a placeholder query, so a value X has become
		// X?username=###_USERNAME_###.
		log("3DCompass user update trigger url is " + myapps_url);
		log("3DPassport WSDL endpoint is " + passport_url);

		try {
			
			// Remove trailing end of WSDL URL to target base API URL
			if (!passport_url.isEmpty()) {
				if (passport_url.contains("api/wsdl")) {
					// replace removes every occurrence of api/wsdl, so a value ending in api/wsdl
					// keeps the text before it, trailing slash included.
					passport_url = passport_url.replace("api/wsdl", "");
				}
			}
			
			DSPassportServicesREST svc = new DSPassportServicesREST( new Matrix( ctx), passport_url);
			if (!svc.registerUserUpdateTrigger(myapps_url)) {

				status(false);
				System.err.println("ERROR: cannot register 3DCompass user update trigger url in 3DPassport");
				return 1;
			}
		}
		catch(Exception ex) {
			
			status(false);
			System.err.println("ERROR: cannot register 3DCompass user update trigger url in 3DPassport");
			System.err.println(ex.getClass().getName() + " in MyAppsRegister3DPassport: " + ex.getMessage());
			return 1;
			
		}
		
		log("Sucessfully registered 3DCompass user update trigger url in 3DPassport");
		status(true);
		return 0;
	}
	
	/**
	 * Updates status file
	 */
	private void status(boolean ok) {
		
		// Update status file
		if (output_file != null && !output_file.isEmpty()) {
			
			// FileOutputStream truncates the file, so only the latest status remains; a write
			// error goes to stderr and does not change the exit code.
			try (
					Writer fw = new BufferedWriter(
							new OutputStreamWriter(
									new FileOutputStream(output_file), "UTF-8"));
			) {
				
				fw.write("[INFO]\nSUCCESS=" + (ok ? "true" : "false") + "\n");
				
			} catch (IOException e) {
				
				System.err.println("Unable to register status in file " + output_file);
				System.err.println(e.getMessage());
				
			}
		}
	}
}

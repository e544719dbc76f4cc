package com.lanvebex.asam.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import org.asam.ods.AoException;
import org.asam.ods.AoFactory;
import org.asam.ods.AoFactoryHelper;
import org.asam.ods.AoSession;
import org.asam.ods.NameValue;
import org.asam.ods.TS_Union;
import org.asam.ods.TS_Value;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * This class is responsible for opening sessions to an ASPE server.
 */

public class OdsSessionServices {

	// Constants used for displaying meaningful error messages:
	private static final String COMM_FAILURE_MSG = " Check that the naming service is running and that the Host and Port values are set correctly.";
	/**
	 * Used for every session-creation failure, including the file-based branch, so the message
	 * alone does not show which branch failed.
	 */
	private static final String AUTHENTICATE_MSG = " Authentication Failed. Please check your username/password.";

	// Holds the properties info such as host, port, etc. for a connection:
	private Properties properties = new Properties();

	// Holds the reference to the naming service:
	private org.omg.CORBA.Object corbaObj;

	// Underlying CORBA request broker initializes the ORB and CORBA services:
	private ORB orb = null;

	/**
	 * Chooses the line break inside error messages: "<br>" when true, the platform line separator
	 * when false.
	 */
	private boolean isWeb = true;

	// ###########################
	// ### OdsSessionServices ###
	// ###########################
	/**
	 * Initializes the instance variables for this class by setting the values
	 * of the keys for the CORBA connection to the corresponding parameters
	 * passed in the argument list. Requires the host name, the port number
	 * where to find the naming service, the aspe service name, username and
	 * password.
	 * 
	 * @param _host
	 * @param _port
	 * @param _serviceName
	 * @param _password
	 * @param _username
	 * @param _isWeb
	 */
	public OdsSessionServices(String _host, int _port, String _serviceName,
			String _password, String _username, boolean _isWeb) {

		isWeb = _isWeb;

		// Properties.getProperty returns null for non-String values, so the port is stored as
		// text; ORB.init reads these two keys to find the naming service.
		properties.put("org.omg.CORBA.ORBInitialHost", _host);
		properties.put("org.omg.CORBA.ORBInitialPort", Integer.toString(_port));
		properties.put("SERVICENAME", _serviceName);
		properties.put("USERNAME", _username);
		properties.put("PASSWORD", _password);
		// With this constructor the flag is always "TRUE", so connect always takes the text-string
		// newSession branch.
		properties.put("AUTHENTICATION.STRING.ONLY", "TRUE");

		// Sets the codeset values for byte and character streams:
		properties.put("com.sun.CORBA.codeset.charsets",
				"0x05010001, 0x00010109");
		properties.put("com.sun.CORBA.codeset.wcharsets",
				"0x00010109, 0x05010001");
	}

	// ###########################
	// ### OdsSessionServices ###
	// ###########################
	/**
	 * This constructor initializes the instance variables for this class by
	 * setting the value of the properties instance variable to the value passed
	 * in the argument list. It then sets the codeset values for converting byte
	 * and character streams.
	 */
	public OdsSessionServices(Properties _properties) {
		// Keeps the caller's object itself: the codeset entries below are written into it, and
		// later changes by the caller are seen by connect and by getProperties.
		properties = _properties;

		// Sets the codeset values for byte and character streams:
		properties.put("com.sun.CORBA.codeset.charsets",
				"0x05010001, 0x00010109");
		properties.put("com.sun.CORBA.codeset.wcharsets",
				"0x00010109, 0x05010001");
	}

	// ###################
	// ### getProperties
	// ###################
	/**
	 * Returns the properties instance variable.
	 */
	public Properties getProperties() {

		return properties;
	}

	// ###################
	// ### getConnection
	// ###################
	/**
	 * Attempts to connect to the ASPE server via the CORBA connection with the
	 * parameters that were set for this instance of the class.
	 * 
	 * @return an AoSession object representing the connection to the ASPE
	 *         server.
	 * @throws IOException 
	 * @throws InvalidName 
	 */
	public AoSession getConnection() throws Exception {

		// connect reads the ORB settings and the authentication flag from its argument but the
		// other keys from the field; here both are the same object.
		return connect(properties);
	}

	// ############
	// ### connect
	// ############
	private AoSession connect(Properties _params)
			throws IOException, InvalidName {

		// SERVICENAME must be set, because its toString() is used for the factory lookup once the
		// ORB is up.
		Object service = properties
				.get("SERVICENAME");
		NamingContextExt name_service = null;
		Object password = null;
		String newline = "<br>";

		if (isWeb == false) {
			newline = System.getProperty("line.separator");
		}

		String connectionInfo = "Host : "
				+ properties
						.getProperty("org.omg.CORBA.ORBInitialHost")
				+ newline
				+ "Port : "
				+ properties
						.getProperty("org.omg.CORBA.ORBInitialPort") + newline
				+ "Service Name: "
				+ properties
						.getProperty("SERVICENAME");

		// Every failure while starting the ORB or reaching the naming service leaves as
		// IllegalArgumentException. The specific CORBA catches must stay before SystemException
		// and Exception, or they become unreachable and the class no longer compiles.
		try {
			// Load properties
			orb = ORB.init(new String[] {}, _params);

			// Ask the ORB to return an initial reference which implements the
			// NamingService service:
			corbaObj = orb
					.resolve_initial_references("NameService");

			// Narrow the reference to an NamingContextExtHelper object:
			name_service = NamingContextExtHelper.narrow(corbaObj);
		} catch (COMM_FAILURE | TRANSIENT | INTERNAL exception) {
			// Test for COMM_FAILURE, TRANSIENT and INTERNAL:
			System.out.println(exception);
			String message;
			// Only the lowest byte of the minor code is compared, so any minor whose low byte is
			// 208 lands in the first case.
			switch (convertMinorCode(exception.minor)) {
			case 208:
				message = "Connection has been dropped ("
						+ convertMinorCode(exception.minor) + ").";
				break;
			case 209:
				message = "Port in use by another process ("
						+ convertMinorCode(exception.minor) + "), "
						+ properties.getProperty("org.omg.CORBA.ORBInitialPort");
				break;
			default:
				message = "Communication failure ("
						+ convertMinorCode(exception.minor)
						+ "). " + COMM_FAILURE_MSG + newline + connectionInfo;
				break;
			}

			throw new IllegalArgumentException(message);

		} catch (BAD_PARAM param) {

			System.out.println(param);
			throw new IllegalArgumentException("Bad parameter ("
					+ convertMinorCode(param.minor) + "). ");

		} catch (org.omg.CORBA.ORBPackage.InvalidName invalidName) {

			// This is the ORB's InvalidName from resolve_initial_references, not the
			// naming-context InvalidName declared by this method.
			System.out.println(invalidName);
			throw new IllegalArgumentException(
					"Invalid service name, no original reference to " + service);
		} catch (OBJECT_NOT_EXIST objectNotExist) {
			System.out.println(objectNotExist);
			String message = "Service not found (" + convertMinorCode(objectNotExist.minor)+ "), "+ service;			
			throw new IllegalArgumentException(message);
			
		} catch (NO_MEMORY noMemory) {

			// Test for insufficient memory for exception:
			System.out.println(noMemory);
			String msg = "Out of memory (" + convertMinorCode(noMemory.minor)
					+ ").";
			throw new IllegalArgumentException(msg);

		} catch (SystemException internalException) {

			// Test for any other system exception:
			System.out.println(internalException);
			String msg = "System failure ("
					+ convertMinorCode(internalException.minor) + "). "
					+ newline + connectionInfo;
			throw new IllegalArgumentException(msg);

		} catch (Exception e) {

			// Test for OTHER:
			String msg = "Unknown Connection failure. ";
			System.out.println(msg + e);
			throw new IllegalArgumentException(msg);
		}

		// Ask the NamingService for the resource service AOFactory:
		AoFactory ods_factory = null;

		// Find the AoFactory object from the naming service:
		try {
			// The naming-context InvalidName from resolve_str is not caught here and reaches the
			// caller as declared. After this line corbaObj holds the factory reference, not the
			// naming service.
			corbaObj = name_service.resolve_str(service.toString());
			ods_factory = AoFactoryHelper.narrow(corbaObj);
		} catch (NotFound e) {
			System.out.println("NotFound or CannotProceed ");
			System.out.println("service name: " + service + "  Error: " + e);
			throw new IllegalArgumentException(
					"Unable to retrieve service, " + service);

		} catch (CannotProceed e1) {
			System.out.println("NotFound or CannotProceed ");
			System.out.println("service name: " + service + "  Error: " + e1);
			throw new IllegalArgumentException(
					"Unable to retrieve service, " + service);
		}

		NameValue[] nameValueSeq;
		ArrayList<NameValue> plist = new ArrayList<NameValue>();

		// Build up a textString for creating the session
		StringBuffer textString = new StringBuffer();
		// Each credential is added twice, as a NameValue for newSessionNameValue and to the text
		// form, e.g. "USER=u,PASSWORD=p,CREATE_COSESSION_ALLOWED=true".
		Object user = properties.get("USERNAME");
		if (user != null) {
			textString.append("USER=").append(user.toString());
			TS_Union t = new TS_Union();
			t.stringVal(user.toString());
			plist.add(new NameValue("USER", new TS_Value(t, (short) 15)));
		}
		password = properties.get("PASSWORD");
		if (password != null) {
			TS_Union t = new TS_Union();
			t.stringVal(String.valueOf(password));
			TS_Value pw = new TS_Value(t, (short) 15);
			plist.add(new NameValue("PASSWORD", pw));
			// The comma goes only between entries, never at the start.
			if (textString.length() > 0)
				textString.append(',');
			textString.append("PASSWORD=").append(password);
		}
		// Always added, so the text string is never empty.
		TS_Union t = new TS_Union();
		t.stringVal("true");
		plist.add(new NameValue("CREATE_COSESSION_ALLOWED", new TS_Value(t,
				(short) 15)));
		if (textString.length() > 0)
			textString.append(',');
		textString.append("CREATE_COSESSION_ALLOWED=true");

		// Set the session
		AoSession ods_session = null;

		// To activate the connection string authentication format
		if (_params
				.get("AUTHENTICATION.STRING.ONLY") != null
				&& Boolean
						.parseBoolean(_params
								.getProperty("AUTHENTICATION.STRING.ONLY")) == true) {

			// To establish the connection with the regular format
			try {
				// Flag present and "true" in any letter case (Boolean.parseBoolean): only the
				// text-string session is tried.
				ods_session = ods_factory.newSession(textString.toString());
			} catch (AoException aoException) {
				System.out.println("username : "
						+ properties.get("USERNAME")
						+ " serviceName: "
						+ properties.get("SERVICENAME"));
				throw new IllegalArgumentException(AUTHENTICATE_MSG, aoException);
			}
		}
		else if (_params
				.get("AUTHENTICATION.STRING.ONLY") == null) {
			
			// Flag absent: the session is opened from the FILE property instead of from
			// credentials.
			try {
				// A missing FILE entry throws NullPointerException here, which the AoException
				// handler does not catch.
				String odsFileName = properties
						.get("FILE").toString();
				
				// File.toString gives the path as it was given, not made absolute.
				ods_session = ods_factory.newSession("FILENAME="
						+ new File(odsFileName));
			} catch (AoException aoException) {
				
				System.err.println(aoException.reason);
				throw new IllegalArgumentException(AUTHENTICATE_MSG, aoException);
			}
		} else {
			// Flag present but not "true": the name-value form is tried first. On an AoException
			// or any CORBA SystemException the text form is tried, and only its failure reaches
			// the caller.
			try {
				nameValueSeq = plist
						.toArray(new NameValue[plist.size()]);
				ods_session = ods_factory.newSessionNameValue(nameValueSeq);
			} catch (AoException | SystemException exception) {
				Logger.getLogger("Server doesn't support the mehtod AoFactory.newSessionNameValue!");

				// To establish the connection with the regular format
				try {
					ods_session = ods_factory.newSession(textString.toString());
				} catch (AoException aoException) {
					throw new IllegalArgumentException(AUTHENTICATE_MSG, aoException);
				}
			}
		}

		return ods_session;

	}

	// ###########################
	// ### closeCORBAConnection
	// ###########################
	/**
	 * This method closes the CORBA connection to the naming service.
	 */
	public void closeCORBAConnection() {
		// Needs a prior successful connect. corbaObj is null before that and after a first close,
		// so a second call throws NullPointerException.
		corbaObj._release();
		corbaObj = null;
		orb.destroy();
	}

	// ###########################
	// ### convertMinorCode
	// ###########################
	// Keeps only the lowest byte of a CORBA minor code.
	private int convertMinorCode(int errorCode) {
		// e.g. 1000 & 255 = 232, and 0x1D0 & 255 = 0xD0 = 208.
		return errorCode & 255;
	}
}

/*
 * Runs the library against the ODS stub server. @BeforeAll probes a free port, starts the stub
 * there over stubs/model.txt and opens one shared session for the read-only tests. Tests of
 * failures, properties, file models and closing build their own OdsSessionServices, so the shared
 * session is never disturbed. Expected values come from the model file and change with it: four
 * elements, Channel with id 4, Measurement with id 3, and channel instance 1002 under measurement
 * 101. @AfterAll destroys the stub's ORB, ending every session it served.
 */
package com.lanvebex.asam.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.asam.ods.AIDName;
import org.asam.ods.AIDNameUnitId;
import org.asam.ods.AoException;
import org.asam.ods.AoSession;
import org.asam.ods.ApplicationStructure;
import org.asam.ods.ApplicationStructureValue;
import org.asam.ods.AttrResultSet;
import org.asam.ods.ElemId;
import org.asam.ods.QueryStructure;
import org.asam.ods.SelOperator;
import org.asam.ods.SelOrder;
import org.asam.ods.SelValue;
import org.asam.ods.T_LONGLONG;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;

import com.lanvebex.asam.util.AsamUtils;
import com.lanvebex.asam.util.OdsServicesUtils;

import stubs.OdsServerStub;

/**
 * Jobs that need an ODS server, against the stand-in of stubs/ over
 * stubs/model.txt.
 */
public class OdsServerTest {

	/**
	 * Id of the Channel element in stubs/model.txt, whose base type is AoLocalColumn.
	 */
	private static final T_LONGLONG CHANNEL = AsamUtils.convertLongToT_LONGLONG(4);
	private static int port;
	private static ORB server;
	private static OdsSessionServices services;
	private static AoSession session;

	@BeforeAll
	public static void start() throws Exception {
		port = freePort();
		server = OdsServerStub.start(port, "ODS", "user", "secret", "stubs/model.txt");
		// Password comes before user in this constructor, matching the stub's user and secret.
		services = new OdsSessionServices("localhost", port, "ODS", "secret", "user", false);
		session = services.getConnection();
	}

	@AfterAll
	public static void stop() {
		server.destroy();
	}

	@Test
	public void opensSessionWithUserAndPassword() throws Exception {
		ApplicationStructureValue asv = session.getApplicationStructureValue();
		assertEquals(4, asv.applElems.length);
		assertEquals("Channel", OdsServicesUtils.getAidAndAeNameByBaseType("AoLocalColumn", asv).get("aeName"));
		// From Channel to Measurement (id 3) this gives measurement; the unit tests show that only
		// a relation of max 1, the one pointing at the father, is found.
		assertEquals("measurement", OdsServicesUtils.getRelationName(CHANNEL, AsamUtils.convertLongToT_LONGLONG(3), asv));
	}

	@Test
	public void saysWhyConnectionFailed() throws Exception {
		// Failures surface from getConnection as IllegalArgumentException with fixed messages,
		// compared whole with the leading space included; a wrong password and an unknown service
		// name each give their own text.
		assertFailure(" Authentication Failed. Please check your username/password.",
				new OdsSessionServices("localhost", port, "ODS", "wrong", "user", false));
		assertFailure("Unable to retrieve service, NoSuchService",
				new OdsSessionServices("localhost", port, "NoSuchService", "secret", "user", false));
		// The port was probed free and left unbound, so nothing answers there; the shortened
		// connect timeouts keep the attempt brief, and only the start of the message is checked.
		Properties properties = properties(freePort());
		properties.put("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "100:500:100");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new OdsSessionServices(properties).getConnection());
		assertTrue(e.getMessage().startsWith("Communication failure"), e.getMessage());
	}

	@Test
	public void opensSessionWithNameValues() throws Exception {
		Properties properties = properties(port);
		properties.put("AUTHENTICATION.STRING.ONLY", "false");
		OdsSessionServices nameValue = new OdsSessionServices(properties);
		assertEquals(4, nameValue.getConnection().getApplicationStructureValue().applElems.length);
		nameValue.closeCORBAConnection();
	}

	@Test
	public void opensSessionOverFile(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("other.txt");
		// One element line in the stub's format: id 7, application name Other, base type AoTest,
		// one attribute id of type DT_LONGLONG.
		Files.writeString(model, "element 7 Other AoTest id:id:DT_LONGLONG\n");
		Properties properties = properties(port);
		properties.put("FILE", model.toString());
		OdsSessionServices file = new OdsSessionServices(properties);
		ApplicationStructureValue asv = file.getConnection().getApplicationStructureValue();
		// Other is served instead of the shared model's elements, so the stub loaded the FILE
		// model for this session alone, without the shared credentials mattering.
		assertEquals("Other", asv.applElems[0].aeName);
		file.closeCORBAConnection();
		// A model that cannot be read makes the stub throw while opening, and the library reports
		// that with the same text as wrong credentials.
		properties.put("FILE", dir.resolve("missing.txt").toString());
		assertFailure(" Authentication Failed. Please check your username/password.", new OdsSessionServices(properties));
	}

	@Test
	public void closesConnection() throws Exception {
		OdsSessionServices closing = new OdsSessionServices("localhost", port, "ODS", "secret", "user", false);
		AoSession closed = closing.getConnection();
		closing.closeCORBAConnection();
		// Calls on a session taken before closing fail with a RuntimeException, the base class of
		// CORBA system exceptions.
		assertThrows(RuntimeException.class, () -> closed.getApplicationStructureValue());
	}

	@Test
	public void walksModelThroughServer() throws Exception {
		ApplicationStructure as = session.getApplicationStructure();
		// getDirectParent and getDirectChild take either an element id or an application name,
		// with the other left null; each answers with an array of application names.
		assertArrayEquals(new String[] { "Measurement" }, OdsServicesUtils.getDirectParent(CHANNEL, null, as));
		assertArrayEquals(new String[] { "Project" }, OdsServicesUtils.getDirectParent(null, "Campaign", as));
		assertArrayEquals(new String[] { "Channel" }, OdsServicesUtils.getDirectChild(AsamUtils.convertLongToT_LONGLONG(3), null, as));
		assertArrayEquals(new String[] { "Campaign" }, OdsServicesUtils.getDirectChild(null, "Project", as));
		// Item 2 of sequence_representation is its third name in the model file.
		assertEquals("implicit_linear", OdsServicesUtils.enumToString(2, "sequence_representation", as));
		assertThrows(AoException.class, () -> OdsServicesUtils.getDirectParent(null, "Unknown", as));
		assertThrows(AoException.class, () -> OdsServicesUtils.enumToString(9, "sequence_representation", as));
	}

	@Test
	public void queriesInstances() throws Exception {
		T_LONGLONG noUnit = new T_LONGLONG(0, 0);
		QueryStructure qs = new QueryStructure(new AIDNameUnitId[] {
				new AIDNameUnitId(new AIDName(CHANNEL, "id"), noUnit),
				new AIDNameUnitId(new AIDName(CHANNEL, "samples"), noUnit) },
				new SelValue[0], new SelOperator[0], new ElemId(CHANNEL, noUnit), "", new SelOrder[0]);
		AttrResultSet[] all = OdsServicesUtils.getInstances(qs, 0, session.getApplElemAccess())[0].attrValues;
		// Index 2 is the third Channel in model-file order, id 1002; samples is DS_DOUBLE, so each
		// instance yields a double array.
		assertEquals("1002", AsamUtils.convertT_LONGLONGToStr(all[0].attrValues.value.u.longlongVal()[2]));
		assertArrayEquals(new double[] { 1.5, 2.25, 3 }, all[1].attrValues.value.u.doubleSeq()[0]);
		assertEquals(2, OdsServicesUtils.getInstances(qs, 2, session.getApplElemAccess())[0].attrValues[0].attrValues.value.u.longlongVal().length);
	}

	@Test
	public void findsParentInstances() throws Exception {
		Map<String, List<String>> parents = OdsServicesUtils.getParentEidByCurrentAidAndEid(session, CHANNEL,
				AsamUtils.convertLongToT_LONGLONG(1002), null, null, null);
		// Parent instances are keyed by the parent element's base type name and listed as id
		// strings.
		assertEquals(Map.of("AoMeasurement", List.of("101")), parents);
		// An element id absent from the model (99) gives AoException rather than an empty map.
		assertThrows(AoException.class, () -> OdsServicesUtils.getParentEidByCurrentAidAndEid(session,
				AsamUtils.convertLongToT_LONGLONG(99), AsamUtils.convertLongToT_LONGLONG(1), null, null, null));
	}

	private static void assertFailure(String message, OdsSessionServices failing) {
		assertEquals(message, assertThrows(IllegalArgumentException.class, failing::getConnection).getMessage());
	}

	private static Properties properties(int port) {
		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBInitialHost", "localhost");
		properties.put("org.omg.CORBA.ORBInitialPort", Integer.toString(port));
		properties.put("SERVICENAME", "ODS");
		properties.put("USERNAME", "user");
		properties.put("PASSWORD", "secret");
		return properties;
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket closes before returning, so the
		// stub can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

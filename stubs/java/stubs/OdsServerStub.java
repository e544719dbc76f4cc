/*
 * Unlike a real ODS server, nothing is stored or written: every session reads the in-memory model
 * parsed from a text file, and a session opened with a FILENAME pair gets a model of its own.
 */
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.asam.ods.*;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import com.lanvebex.asam.util.AsamUtils;
import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

/**
 * Stand-in for an ASAM ODS server, for tests and tries only: not a real ODS
 * server. It serves a CORBA naming service on 127.0.0.1 and the given port,
 * binds an AoFactory under the service name and answers only the members the
 * library calls; any other member throws NO_IMPLEMENT. Every answer is computed
 * from a model file of plain lines split on spaces ('#' comments and blank
 * lines skipped):
 * 
 * <pre>
 * element  &lt;aid&gt; &lt;aeName&gt; &lt;beName&gt; &lt;aaName&gt;:&lt;baName&gt;:&lt;DT_STRING|DT_LONGLONG|DS_DOUBLE&gt; ...
 * relation &lt;aid1&gt; &lt;aid2&gt; &lt;arName&gt; &lt;max&gt;     (max 1 points at the father, -1 at the children)
 * enum     &lt;name&gt; &lt;item0&gt; &lt;item1&gt; ...
 * instance &lt;aid&gt; &lt;iid&gt; &lt;aaName&gt;=&lt;value&gt; ... &lt;arName&gt;=&lt;iid&gt;[,&lt;iid&gt;...]   (DS_DOUBLE values comma separated)
 * </pre>
 * 
 * Start: OdsServerStub port serviceName user password modelFile
 */
public class OdsServerStub {

	private final List<ApplElem> elems = new ArrayList<ApplElem>();
	private final List<ApplRel> rels = new ArrayList<ApplRel>();
	private final Map<String, String[]> enums = new HashMap<String, String[]>();
	// aid -> iid -> attribute or relation name -> value, in file order
	private final Map<String, Map<String, Map<String, String>>> instances = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	private final ORB orb;
	private String user;
	private String password;

	/**
	 * Starts the stand-in on 127.0.0.1 and the port; orb.destroy() stops it.
	 */
	public static ORB start(int port, String serviceName, String user,
			String password, String modelFile) throws Exception {
		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
		properties.put("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(port));
		properties.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		ORB orb = ORB.init(new String[] {}, properties);
		new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb);
		POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
		OdsServerStub factory = new OdsServerStub(orb, modelFile);
		factory.user = user;
		factory.password = password;
		NamingContextExt names = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
		names.rebind(names.to_name(serviceName),
				factory.serve(new AoFactoryPOATie(operations(AoFactoryOperations.class, factory))));
		return orb;
	}

	public static void main(String[] args) throws Exception {
		ORB orb = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		System.out.println("ODS stand-in server ready on 127.0.0.1:" + args[0] + ", service " + args[1]);
		orb.run();
	}

	private OdsServerStub(ORB orb, String modelFile) throws AoException {
		this.orb = orb;
		try {
			for (String line : Files.readAllLines(Paths.get(modelFile))) {
				String[] w = line.replaceAll("#.*", "").trim().split(" +");
				if (w[0].equals("element")) {
					ApplAttr[] attrs = new ApplAttr[w.length - 4];
					for (int i = 4; i < w.length; i++) {
						String[] a = w[i].split(":");
						attrs[i - 4] = new ApplAttr(a[0], a[1], (DataType) DataType.class.getField(a[2]).get(null),
								0, false, false, new T_LONGLONG(0, 0));
					}
					elems.add(new ApplElem(id(w[1]), w[3], w[2], attrs));
				} else if (w[0].equals("relation")) {
					short max = Short.parseShort(w[4]);
					rels.add(new ApplRel(id(w[1]), id(w[2]), w[3], "", "", "", RelationType.FATHER_CHILD,
							new RelationRange((short) 0, max), new RelationRange((short) 0, (short) (max == 1 ? -1 : 1))));
				} else if (w[0].equals("enum")) {
					enums.put(w[1], Arrays.copyOfRange(w, 2, w.length));
				} else if (w[0].equals("instance")) {
					Map<String, String> values = new HashMap<String, String>();
					for (int i = 3; i < w.length; i++) {
						String[] pair = w[i].split("=", 2);
						values.put(pair[0], pair[1]);
					}
					instances.computeIfAbsent(w[1], k -> new LinkedHashMap<String, Map<String, String>>()).put(w[2], values);
				}
			}
		} catch (Exception e) {
			throw error(ErrorCode.AO_NOT_FOUND, "Cannot read model " + modelFile + ": " + e);
		}
	}

	/**
	 * Serves the called members of an Operations interface by the target's
	 * public methods of the same signature; any other member: NO_IMPLEMENT.
	 */
	private static <T> T operations(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Method own;
			try {
				own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new NO_IMPLEMENT(method.getName());
			}
			try {
				return own.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	private org.omg.CORBA.Object serve(Servant tie) {
		try {
			return POAHelper.narrow(orb.resolve_initial_references("RootPOA")).servant_to_reference(tie);
		} catch (Exception e) {
			throw new INTERNAL(e.toString());
		}
	}

	private static AoException error(ErrorCode code, String reason) {
		return new AoException(code, SeverityFlag.ERROR, 0, reason);
	}

	private static T_LONGLONG id(String value) {
		return AsamUtils.convertLongStrToT_LONGLONG(value);
	}

	private static String key(T_LONGLONG value) {
		return AsamUtils.convertT_LONGLONGToStr(value);
	}

	private ApplElem elem(String aid) {
		for (ApplElem e : elems) {
			if (key(e.aid).equals(aid))
				return e;
		}
		return null;
	}

	// AoFactory
	public AoSession newSession(String auth) throws AoException {
		Map<String, String> pairs = new HashMap<String, String>();
		for (String pair : auth.split(",")) {
			String[] nv = pair.split("=", 2);
			pairs.put(nv[0].trim(), nv.length > 1 ? nv[1] : "");
		}
		return open(pairs);
	}

	public AoSession newSessionNameValue(NameValue[] nvs) throws AoException {
		Map<String, String> pairs = new HashMap<String, String>();
		for (NameValue nv : nvs) {
			pairs.put(nv.valName, nv.value.u.stringVal());
		}
		return open(pairs);
	}

	private AoSession open(Map<String, String> pairs) throws AoException {
		OdsServerStub model = this;
		if (pairs.containsKey("FILENAME"))
			model = new OdsServerStub(orb, pairs.get("FILENAME"));
		else if (!user.equals(pairs.get("USER")) || !password.equals(pairs.get("PASSWORD")))
			throw error(ErrorCode.AO_ACCESS_DENIED, "Wrong user or password");
		return AoSessionHelper.narrow(serve(new AoSessionPOATie(operations(AoSessionOperations.class, model))));
	}

	// AoSession
	public ApplicationStructureValue getApplicationStructureValue() {
		return new ApplicationStructureValue(elems.toArray(new ApplElem[0]), rels.toArray(new ApplRel[0]));
	}

	public ApplicationStructure getApplicationStructure() {
		return ApplicationStructureHelper.narrow(serve(new ApplicationStructurePOATie(operations(ApplicationStructureOperations.class, this))));
	}

	public ApplElemAccess getApplElemAccess() {
		return ApplElemAccessHelper.narrow(serve(new ApplElemAccessPOATie(operations(ApplElemAccessOperations.class, this))));
	}

	// ApplicationStructure
	public ApplicationElement getElementById(T_LONGLONG aid) throws AoException {
		return element(elem(key(aid)), key(aid));
	}

	public ApplicationElement getElementByName(String aeName) throws AoException {
		ApplElem found = null;
		for (ApplElem e : elems) {
			if (e.aeName.equals(aeName))
				found = e;
		}
		return element(found, aeName);
	}

	private ApplicationElement element(ApplElem e, String what) throws AoException {
		if (e == null)
			throw error(ErrorCode.AO_NOT_FOUND, "No application element " + what);
		return ApplicationElementHelper.narrow(serve(new ApplicationElementPOATie(operations(ApplicationElementOperations.class, new Element(key(e.aid))))));
	}

	public EnumerationDefinition getEnumerationDefinition(String name) throws AoException {
		if (!enums.containsKey(name))
			throw error(ErrorCode.AO_NOT_FOUND, "No enumeration " + name);
		return EnumerationDefinitionHelper.narrow(serve(new EnumerationDefinitionPOATie(operations(EnumerationDefinitionOperations.class, new Enumeration(enums.get(name))))));
	}

	// ApplElemAccess
	public T_LONGLONG[] getRelInst(ElemId elem, String relName) {
		String iids = instances.getOrDefault(key(elem.aid), Map.of()).getOrDefault(key(elem.iid), Map.of()).get(relName);
		return iids == null ? new T_LONGLONG[0] : Arrays.stream(iids.split(",")).map(OdsServerStub::id).toArray(T_LONGLONG[]::new);
	}

	/**
	 * A real server applies the query's selection conditions, relation selection and orderBy; here
	 * conditions and relation names are rejected with AO_NOT_IMPLEMENTED, orderBy and unit ids are
	 * ignored, and rows come in model-file order.
	 */
	public ElemResultSet[] getInstances(QueryStructure qs, int howMany) throws AoException {
		if (qs.condSeq.length > 0 || !qs.relName.isEmpty())
			throw error(ErrorCode.AO_NOT_IMPLEMENTED, "The stand-in does not filter");
		T_LONGLONG aid = qs.anuSeq[0].attr.aid;
		ApplElem queried = elem(key(aid));
		if (queried == null)
			throw error(ErrorCode.AO_NOT_FOUND, "No application element " + key(aid));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(instances.getOrDefault(key(aid), Map.of()).values());
		if (howMany > 0 && rows.size() > howMany)
			rows = rows.subList(0, howMany);
		AttrResultSet[] sets = new AttrResultSet[qs.anuSeq.length];
		for (int i = 0; i < sets.length; i++) {
			String name = qs.anuSeq[i].attr.aaName;
			ApplAttr attr = null;
			for (ApplAttr a : queried.attributes) {
				if (a.aaName.equals(name))
					attr = a;
			}
			if (attr == null)
				throw error(ErrorCode.AO_NOT_FOUND, "No attribute " + name);
			TS_UnionSeq u = new TS_UnionSeq();
			// Only DT_LONGLONG and DS_DOUBLE get their own union arm; every other data type comes
			// back as string values, where a real server returns the attribute's declared type.
			if (attr.dType == DataType.DT_LONGLONG)
				u.longlongVal(rows.stream().map(r -> id(r.get(name))).toArray(T_LONGLONG[]::new));
			else if (attr.dType == DataType.DS_DOUBLE)
				u.doubleSeq(rows.stream().map(r -> Arrays.stream(r.get(name).split(",")).mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new));
			else
				u.stringVal(rows.stream().map(r -> r.get(name)).toArray(String[]::new));
			short[] flags = new short[rows.size()];
			Arrays.fill(flags, (short) 15);
			sets[i] = new AttrResultSet(new NameValueSeqUnitId(name, new TS_ValueSeq(u, flags), new T_LONGLONG(0, 0)), null);
		}
		return new ElemResultSet[] { new ElemResultSet(aid, sets) };
	}

	/**
	 * ApplicationElement: its fathers (relations of max 1) and children (max -1).
	 */
	public class Element {
		private final String aid;

		Element(String aid) {
			this.aid = aid;
		}

		public String[] listRelatedElementsByRelationship(Relationship relationship) {
			// Relationships other than father and child map to max 0 and so list nothing, whereas
			// a real server also answers info, inheritance and ALL_REL relationships.
			int max = relationship.value() == Relationship._FATHER ? 1 : relationship.value() == Relationship._CHILD ? -1 : 0;
			List<String> names = new ArrayList<String>();
			for (ApplRel rel : rels) {
				if (key(rel.elem1).equals(aid) && rel.arRelationRange.max == max)
					names.add(elem(key(rel.elem2)).aeName);
			}
			return names.toArray(new String[0]);
		}
	}

	/**
	 * EnumerationDefinition: its items in file order.
	 */
	public class Enumeration {
		private final String[] items;

		Enumeration(String[] items) {
			this.items = items;
		}

		public String getItemName(int item) throws AoException {
			if (item < 0 || item >= items.length)
				throw error(ErrorCode.AO_NOT_FOUND, "No item " + item);
			return items[item];
		}
	}
}

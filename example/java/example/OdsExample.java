/*
 * Connects to an ODS server and finds the application element whose base type is AoLocalColumn,
 * then prints that element's name, its values attribute and its parent elements. It then queries
 * the id and values of every instance, printing each id and the parent instances of the first one.
 * The values of the first instance are wrapped back into a single-valued union so AsamUtils can
 * render them as text and write them to the output file. Every lookup goes through the one session
 * opened at the start, which is closed at the end.
 */
package example;

import java.util.Arrays;
import java.util.Map;

import org.asam.ods.AIDName;
import org.asam.ods.AIDNameUnitId;
import org.asam.ods.AoSession;
import org.asam.ods.ApplElemAccess;
import org.asam.ods.ApplicationStructure;
import org.asam.ods.ApplicationStructureValue;
import org.asam.ods.ElemId;
import org.asam.ods.ElemResultSet;
import org.asam.ods.NameValueUnit;
import org.asam.ods.QueryStructure;
import org.asam.ods.SelOperator;
import org.asam.ods.SelOrder;
import org.asam.ods.SelValue;
import org.asam.ods.TS_Union;
import org.asam.ods.TS_Value;
import org.asam.ods.T_LONGLONG;

import com.lanvebex.asam.service.OdsSessionServices;
import com.lanvebex.asam.util.AsamUtils;
import com.lanvebex.asam.util.OdsServicesUtils;

/**
 * Example of the library: reads the local columns of an ODS server and writes
 * the values of the first one to a file.
 * 
 * Arguments: host port serviceName user password outputFile
 */
public class OdsExample {

	public static void main(String[] args) throws Exception {
		// The constructor takes the password before the user, hence args[4] ahead of args[3]; the
		// server tests pass them in the same order.
		OdsSessionServices services = new OdsSessionServices(args[0],
				Integer.parseInt(args[1]), args[2], args[4], args[3], false);
		AoSession session = services.getConnection();
		ApplicationStructureValue asv = session.getApplicationStructureValue();
		ApplicationStructure as = session.getApplicationStructure();
		ApplElemAccess aea = session.getApplElemAccess();

		// Base-type names match without regard to case (the unit tests find "AOTEST"); the map
		// holds the element's id under "aid" and its application name under "aeName".
		Map<Object, Object> column = OdsServicesUtils.getAidAndAeNameByBaseType("AoLocalColumn", asv);
		T_LONGLONG aid = (T_LONGLONG) column.get("aid");
		// The query must name application attributes, so the base names id and values are mapped
		// to this server's own names; a base name the element lacks gives null.
		String id = OdsServicesUtils.getAttributeNameByBaseName(aid, "id", asv);
		String values = OdsServicesUtils.getAttributeNameByBaseName(aid, "values", asv);
		System.out.println("Element: " + column.get("aeName") + ", values attribute: " + values
				+ ", parents: " + Arrays.toString(OdsServicesUtils.getDirectParent(aid, null, as)));

		// A zero id serves as the unit id of both requested attributes and as the instance id of
		// the ElemId, which, with an empty relation name and no conditions, asks for all instances
		// of the element.
		T_LONGLONG noUnit = new T_LONGLONG(0, 0);
		QueryStructure qs = new QueryStructure(new AIDNameUnitId[] {
				new AIDNameUnitId(new AIDName(aid, id), noUnit),
				new AIDNameUnitId(new AIDName(aid, values), noUnit) },
				new SelValue[0], new SelOperator[0], new ElemId(aid, noUnit), "", new SelOrder[0]);
		// howMany 0 sets no row limit: against the stub server, 0 returns all three channels and 2
		// returns two.
		ElemResultSet[] columns = OdsServicesUtils.getInstances(qs, 0, aea);
		// One element result comes back, and its attribute sets follow the order of the query, so
		// [0] is the id column, with one id per instance.
		T_LONGLONG[] ids = columns[0].attrValues[0].attrValues.value.u.longlongVal();
		for (T_LONGLONG eid : ids) {
			System.out.println("Column id: " + AsamUtils.convertT_LONGLONGToStr(eid));
		}
		System.out.println("Parents of the first column: "
				+ OdsServicesUtils.getParentEidByCurrentAidAndEid(session, aid, ids[0], null, null, null));

		TS_Union u = new TS_Union();
		// doubleSeq gives one array per instance, and the first instance's array becomes the
		// single value for readAoLocalColumnData; for 1.5 and 2.25 that renders "1.5", a line
		// separator, then " 2.25".
		u.doubleSeq(columns[0].attrValues[1].attrValues.value.u.doubleSeq()[0]);
		AsamUtils.writeToFile(args[5], AsamUtils.readAoLocalColumnData(
				new NameValueUnit(values, new TS_Value(u, (short) 15), "")));
		services.closeCORBAConnection();
	}
}

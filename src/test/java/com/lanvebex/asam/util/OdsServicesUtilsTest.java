/*
 * Checks the name and id lookups of OdsServicesUtils on a hand-built model of two elements, Test
 * (id 1) and Measurement (id 2), joined by one relation in each direction. The lookups read only
 * the ApplicationStructureValue, so no server is needed. Base types and attribute names match
 * without regard to case, and unknown names give null or an empty map. Ids are compared by value,
 * while the id returned is the model's own object.
 */
package com.lanvebex.asam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.asam.ods.ApplAttr;
import org.asam.ods.ApplElem;
import org.asam.ods.ApplRel;
import org.asam.ods.ApplicationStructureValue;
import org.asam.ods.DataType;
import org.asam.ods.RelationRange;
import org.asam.ods.RelationType;
import org.asam.ods.T_LONGLONG;
import org.junit.jupiter.api.Test;

public class OdsServicesUtilsTest {

	private final T_LONGLONG test = new T_LONGLONG(0, 1);
	private final T_LONGLONG measurement = new T_LONGLONG(0, 2);
	/**
	 * Measurement's attribute Mea_Begin has base name measurement_begin, the only place where
	 * application and base names differ.
	 */
	private final ApplicationStructureValue asv = new ApplicationStructureValue(
			new ApplElem[] { new ApplElem(test, "AoTest", "Test", new ApplAttr[] { attr("id", "id") }),
					new ApplElem(measurement, "AoMeasurement", "Measurement",
							new ApplAttr[] { attr("id", "id"), attr("Mea_Begin", "measurement_begin") }) },
			new ApplRel[] { rel(test, measurement, "measurements", -1), rel(measurement, test, "test", 1) });

	@Test
	public void findsRelationsAndElements() throws Exception {
		// Only the measurement-to-test relation, of max 1, yields a name; the test-to-measurement
		// one, of max -1, gives null.
		assertEquals("test", OdsServicesUtils.getRelationName(measurement, test, asv));
		assertNull(OdsServicesUtils.getRelationName(test, measurement, asv));

		Map<Object, Object> byAeName = OdsServicesUtils.getAidAndbeNameByAeName("Measurement", asv);
		assertEquals("AoMeasurement", byAeName.get("beName"));
		assertSame(measurement, byAeName.get("aid"));
		assertTrue(OdsServicesUtils.getAidAndbeNameByAeName("Unknown", asv).isEmpty());

		// A new T_LONGLONG with the same value still finds Test, so ids are matched by value.
		Map<Object, Object> byId = OdsServicesUtils.getBaseAndAppNameBybaseID(new T_LONGLONG(0, 1), asv);
		assertEquals("AoTest", byId.get("beName"));
		assertEquals("Test", byId.get("aeName"));

		// Lower-case aomeasurement finds AoMeasurement; no element has base type AoSubTest, so
		// that lookup gives null.
		assertSame(measurement, OdsServicesUtils.getAidByBaseType("aomeasurement", asv));
		assertNull(OdsServicesUtils.getAidByBaseType("AoSubTest", asv));
		Map<Object, Object> byBaseType = OdsServicesUtils.getAidAndAeNameByBaseType("AOTEST", asv);
		assertSame(test, byBaseType.get("aid"));
		assertEquals("Test", byBaseType.get("aeName"));
	}

	@Test
	public void mapsAttributeNames() throws Exception {
		assertEquals("Mea_Begin", OdsServicesUtils.getAttributeNameByBaseName(measurement, "MEASUREMENT_BEGIN", asv));
		assertEquals("measurement_begin", OdsServicesUtils.getBaseNameByAttributeName(measurement, "mea_begin", asv));
		assertNull(OdsServicesUtils.getAttributeNameByBaseName(test, "measurement_begin", asv));
		assertNull(OdsServicesUtils.getBaseNameByAttributeName(measurement, "unknown", asv));
	}

	private static ApplAttr attr(String aaName, String baName) {
		return new ApplAttr(aaName, baName, DataType.DT_STRING, 0, false, false, new T_LONGLONG(0, 0));
	}

	/**
	 * max is the upper bound of the relation range: 1 on the side pointing at the father, -1 on
	 * the side listing children, as in the stub's model format.
	 */
	private static ApplRel rel(T_LONGLONG from, T_LONGLONG to, String name, int max) {
		return new ApplRel(from, to, name, "", "", "", RelationType.FATHER_CHILD,
				new RelationRange((short) 0, (short) max), new RelationRange((short) 0, (short) 1));
	}
}

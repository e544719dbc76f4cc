package com.lanvebex.asam.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.asam.ods.AoException;
import org.asam.ods.AoSession;
import org.asam.ods.ApplElemAccess;
import org.asam.ods.ApplicationElement;
import org.asam.ods.ApplicationStructure;
import org.asam.ods.ApplicationStructureValue;
import org.asam.ods.ElemId;
import org.asam.ods.ElemResultSet;
import org.asam.ods.QueryStructure;
import org.asam.ods.Relationship;
import org.asam.ods.T_LONGLONG;

/**
 * This class is responsible for providing utility methods for ASAM ODS services
 */
public class OdsServicesUtils {

	/**
	 * Get available relation Name between 2 AID
	 * 
	 * @param aid1
	 * @param aid2
	 * @param asv
	 * @return relation Name
	 */
	public static String getRelationName(T_LONGLONG aid1, T_LONGLONG aid2,
			ApplicationStructureValue asv) throws AoException {

		// Returns the first relation from aid1 to aid2 (direction matters) whose range maximum is
		// 1, or null if there is none.
		String relationName = null;

		for (int i = 0; i < asv.applRels.length; i++) {

			// Ids are compared by their high and low fields.
			if ((asv.applRels[i].elem1.low == aid1.low)
					&& (asv.applRels[i].elem1.high == aid1.high)
					&& (asv.applRels[i].elem2.low == aid2.low)
					&& (asv.applRels[i].elem2.high == aid2.high)
					&& (asv.applRels[i].arRelationRange.max == 1)) {
				relationName = asv.applRels[i].arName;
				break;
			}
		}

		return relationName;
	}

	/**
	 * Get direct parent Base elements ID
	 * 
	 * @param elementId
	 * @param baseElementName
	 * @param as
	 * @return array with base parent Base elements names
	 */
	public static String[] getDirectParent(T_LONGLONG elementId,
			String baseElementName, ApplicationStructure as)
			throws AoException {

		ApplicationElement ae = null;

		// An element id takes precedence; the name is used only when the id is null.
		if (elementId != null)
			ae = as.getElementById(elementId);
		else
			ae = as.getElementByName(baseElementName);

		// Callers use the returned strings as application element names, as
		// getParentEidByCurrentAidAndEid does.
		return ae.listRelatedElementsByRelationship(Relationship.FATHER);
	}

	/**
	 * Get direct child Base elements
	 * 
	 * @param elementId
	 * @param baseElementName
	 * @param as
	 * @return array with base child Base elements names
	 */
	public static String[] getDirectChild(T_LONGLONG elementId,
			String baseElementName, ApplicationStructure as)
			throws AoException {

		ApplicationElement ae = null;

		if (elementId != null)
			ae = as.getElementById(elementId);
		else
			ae = as.getElementByName(baseElementName);

		return ae.listRelatedElementsByRelationship(Relationship.CHILD);
	}

	/**
	 * Get AID And BAseElementName By AElementName
	 * 
	 * @param AelementName
	 * @param asv
	 * @return
	 */
	public static Map<Object, Object> getAidAndbeNameByAeName(String AelementName,
			ApplicationStructureValue asv) throws AoException {

		Map<Object, Object> map = new HashMap<Object, Object>();

		for (int i = 0; i < asv.applElems.length; i++) {
			// Exact, case-sensitive match, unlike the base-name lookups below. With no match the
			// map is empty, so get("aid") and get("beName") return null.
			if ((asv.applElems[i].aeName.compareTo(AelementName) == 0)) {
				map.put("beName", asv.applElems[i].beName);
				map.put("aid", asv.applElems[i].aid);
				break;

			}
		}

		return map;

	}

	/**
	 * Get base type and App name by base ID
	 * 
	 * @param aId
	 * @param asv
	 * @return map with base type and App name
	 */
	public static Map<Object, Object> getBaseAndAppNameBybaseID(T_LONGLONG aId,
			ApplicationStructureValue asv) throws AoException {

		Map<Object, Object> map = new HashMap<Object, Object>();

		// Returns an empty map when no element has this id.
		for (int i = 0; i < asv.applElems.length; i++) {
			if ((asv.applElems[i].aid.low == aId.low)
					&& (asv.applElems[i].aid.high == aId.high)) {
				map.put("beName", asv.applElems[i].beName);
				map.put("aeName", asv.applElems[i].aeName);
				break;
			}
		}

		return map;
	}

	/**
	 * Get the instance element based on the query structure
	 * 
	 * @return ElementResultSet[]
	 */
	public static ElemResultSet[] getInstances(QueryStructure qs, int maxValue,
			ApplElemAccess aea) throws AoException {

		return aea.getInstances(qs, maxValue);

	}

	/**
	 * enumToString
	 * 
	 * @param value
	 * @param enumName
	 * @param as
	 * @return value in String
	 */
	public static String enumToString(int value, String enumName,
			ApplicationStructure as) throws AoException {
		return as.getEnumerationDefinition(enumName).getItemName(value);
	}

	/**
	 * getAid By BaseType
	 * 
	 * @param baseType
	 * @param asv
	 * @return aid
	 */
	public static T_LONGLONG getAidByBaseType(String baseType,
			ApplicationStructureValue asv) throws AoException {

		T_LONGLONG aid = null;

		// Case-insensitive. The first element with this base name wins, and the result is null
		// when none matches.
		for (int i = 0; (i < asv.applElems.length) && (aid == null); i++) {
			if (asv.applElems[i].beName.compareToIgnoreCase(baseType) == 0) {
				aid = asv.applElems[i].aid;
			}
		}

		return aid;

	}

	/**
	 * Get Aid And AeName By BaseType
	 * 
	 * @param baseType
	 * @param asv
	 * @return map with aid, AelementName
	 */
	public static Map<Object, Object> getAidAndAeNameByBaseType(String baseType,
			ApplicationStructureValue asv) throws AoException {

		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < asv.applElems.length; i++) {
			// Same first-match, case-insensitive rule as getAidByBaseType; the map is empty when
			// none matches.
			if ((asv.applElems[i].beName.compareToIgnoreCase(baseType) == 0)) {
				map.put("aid", asv.applElems[i].aid);
				map.put("aeName", asv.applElems[i].aeName);
				break;
			}
		}
		return map;
	}

	/**
	 * Get attributeName By BaseName
	 * 
	 * @param aid
	 * @param baseName
	 * @param asv
	 * @return attributename
	 */
	public static String getAttributeNameByBaseName(T_LONGLONG aid,
			String baseName, ApplicationStructureValue asv) throws AoException {
		String attributeName = null;
		for (int i = 0; (i < asv.applElems.length) && (attributeName == null); i++) {

			if ((asv.applElems[i].aid.low == aid.low)
					&& (asv.applElems[i].aid.high == aid.high)) {

				// The inner loop does not stop at a match, so the last matching attribute of the
				// element wins; the outer loop stops once a name is found. Attributes with a null
				// base name are skipped.
				for (int j = 0; j < asv.applElems[i].attributes.length; j++) {

					if ((asv.applElems[i].attributes[j].baName != null)
							&& (asv.applElems[i].attributes[j].baName
									.compareToIgnoreCase(baseName) == 0)) {

						attributeName = asv.applElems[i].attributes[j].aaName;
					}

				}
			}
		}

		return attributeName;

	}

	/**
	 * Get baseName By AttributeName
	 * 
	 * @param aid
	 * @param attributeName
	 * @param asv
	 * @return baseName
	 */
	public static String getBaseNameByAttributeName(T_LONGLONG aid,
			String attributeName, ApplicationStructureValue asv)
			throws AoException {

		String baseName = null;

		for (int i = 0; (i < asv.applElems.length) && (baseName == null); i++) {

			if ((asv.applElems[i].aid.low == aid.low)
					&& (asv.applElems[i].aid.high == aid.high)) {

				// Same rule: the last matching attribute wins, compared ignoring case, and null
				// application names are skipped.
				for (int j = 0; j < asv.applElems[i].attributes.length; j++) {

					if ((asv.applElems[i].attributes[j].aaName != null)
							&& (asv.applElems[i].attributes[j].aaName
									.compareToIgnoreCase(attributeName) == 0)) {

						baseName = asv.applElems[i].attributes[j].baName;
					}
				}
			}
		}

		return baseName;
	}

	/**
	 * Get Parent Aid And Eid By Current Aid And Eid
	 * 
	 * @param session
	 * @param currentAid
	 * @param currentEid
	 * @param asv
	 * @param as
	 * @param aea
	 * @return a map with key the parent BaseType and value list of Eid
	 */
	public static Map<String, List<String>> getParentEidByCurrentAidAndEid(
			AoSession session, T_LONGLONG currentAid, T_LONGLONG currentEid,
			ApplicationStructureValue asv, ApplicationStructure as,
			ApplElemAccess aea) throws AoException {

		// Keyed by parent base type; when two parents share a base type, only the later one's list
		// is kept.
		Map<String, List<String>> result = new HashMap<String, List<String>>();

		// init instances
		if (asv == null)
			asv = session.getApplicationStructureValue();
		if (aea == null)
			aea = session.getApplElemAccess();
		if (as == null)
			as = session.getApplicationStructure();

		String[] directParent = OdsServicesUtils.getDirectParent(currentAid,
				null, as);

		for (int cnt = 0; cnt < directParent.length; cnt++) {

			ElemId currentElemId = new ElemId(currentAid, currentEid);

			String parentAeName = directParent[cnt];
			List<String> eidList = new ArrayList<String>();
			Map<Object, Object> result_map = OdsServicesUtils
					.getAidAndbeNameByAeName(parentAeName, asv);

			// If the parent name is not in asv, parentAid is null and getRelationName throws
			// NullPointerException.
			T_LONGLONG parentAid = (T_LONGLONG) result_map.get("aid");
			String parentBaseType = (String) result_map.get("beName");
			String relationName = OdsServicesUtils.getRelationName(
					currentAid, parentAid, asv);
			T_LONGLONG[] eidSeq = aea.getRelInst(currentElemId, relationName);

			for (int i = 0; i < eidSeq.length; i++) {
				// Each parent instance id is stored as its decimal string.
				eidList.add(AsamUtils.convertT_LONGLONGToStr(eidSeq[i]));
			}

			result.put(parentBaseType, eidList);

		}

		return result;

	}

}

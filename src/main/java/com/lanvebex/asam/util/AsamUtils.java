/*
 * Writes text to files and turns ASAM ODS values into display text. readAoLocalColumnData switches
 * on the data type of a column value and renders its sequence with one entry per line, calling
 * convertT_LONGLONGToStr for each element of a longlong sequence. The other helpers convert
 * between a Java long, its decimal string and the T_LONGLONG pair of high and low 32-bit halves.
 */
package com.lanvebex.asam.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.asam.ods.DataType;
import org.asam.ods.NameValueUnit;
import org.asam.ods.T_ExternalReference;
import org.asam.ods.T_LONGLONG;

/**
 * File management utility
 * 
 */
public class AsamUtils {

	protected static final String ODS_DATE_FORMAT = "yyyyMMddHHmmss";
	private static String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Creates any missing parent directories, then writes the whole content into the file,
	 * replacing what it held; null content writes nothing and only logs. An IOException is
	 * printed, not rethrown.
	 */
	public static void writeToFile(String filePath, String content) {
		
		BufferedWriter bWriter = null;

		try {
			if (content != null) {
				File file = new File(filePath);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				FileWriter fWriter = new FileWriter(file);
				bWriter = new BufferedWriter(fWriter);
				bWriter.write(content);
				System.out.println("File written Successfully : " + filePath);
			} else {
				System.out.println("no value : " + filePath);
			}

		}

		catch (IOException e) {
			e.printStackTrace();
		}

		finally {
			// Closing the BufferedWriter also flushes it; without this, buffered text may never
			// reach the file.
			try {
				if (bWriter != null) {
					bWriter.close();
				}
			} catch (Exception ex) {
				System.out.println("Error in closing the BufferedWriter" + ex);
			}
		}

	}

	/**
	 * read ASAM Local Column Data
	 * 
	 * @param nameValueUnit
	 * @return
	 */
	public static String readAoLocalColumnData(NameValueUnit nameValueUnit) {

		// Marks results already joined with NEW_LINE, so the bracket and comma cleanup at the end
		// is skipped for them.
		boolean isConvert = false;
		String result = null;
		// Special Type for Multi Values
		Map<String, Object> map = new HashMap<String, Object>();

		// The union's discriminator decides which sequence accessor is valid, so each case reads
		// only the accessor that matches it.
		int datatype = nameValueUnit.value.u.discriminator().value();

		switch (datatype) {
		case DataType._DT_BYTESTR:
			System.out.println("Not support DataType : _DT_BYTESTR");

			break;

		case DataType._DT_BLOB:
			System.out.println("Not support DataType : _DT_BLOB");

			break;

		case DataType._DS_STRING:
			if (nameValueUnit.value.u.stringSeq().length > 0) {
				result = String.join(NEW_LINE, nameValueUnit.value.u.stringSeq());
				isConvert = true;
			}
			break;

		case DataType._DS_SHORT:
			if (nameValueUnit.value.u.shortSeq().length > 0) {
				result = Arrays.toString(nameValueUnit.value.u.shortSeq());
			}
			break;

		case DataType._DS_FLOAT:
			if (nameValueUnit.value.u.floatSeq().length > 0) {
				result = Arrays.toString(nameValueUnit.value.u.floatSeq());
			}
			break;

		case DataType._DS_BOOLEAN:
			// This case checks for null, not for an empty array, so an empty sequence yields "[]",
			// which the cleanup turns into "".
			if (nameValueUnit.value.u.booleanSeq() != null) {
				result = Arrays.toString(nameValueUnit.value.u.booleanSeq());
			}
			break;

		case DataType._DS_BYTE:
			if (nameValueUnit.value.u.byteSeq().length > 0) {
				result = Arrays.toString(nameValueUnit.value.u.byteSeq());
			}
			break;

		case DataType._DS_LONG:
			if (nameValueUnit.value.u.longSeq().length > 0) {
				result = Arrays.toString(nameValueUnit.value.u.longSeq());
			}
			break;

		case DataType._DS_DOUBLE:
			if (nameValueUnit.value.u.doubleSeq().length > 0) {
				result = Arrays.toString(nameValueUnit.value.u.doubleSeq());
			}
			break;

		case DataType._DS_LONGLONG:

			// Every value is followed by NEW_LINE, so the result ends with a separator, and an
			// empty sequence gives "".
			int length = nameValueUnit.value.u.longlongSeq().length;
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < length; i++) {
				sb.append(AsamUtils
						.convertT_LONGLONGToStr(nameValueUnit.value.u
								.longlongSeq()[i])).append(NEW_LINE);
			}

			result = sb.toString();
			isConvert = true;

			break;

		case DataType._DT_DCOMPLEX:
			System.out.println("Not support DataType : _DT_DCOMPLEX");

			break;

		case DataType._DT_COMPLEX:
			System.out.println("Not support DataType : DT_COMPLEX");

			break;

		case DataType._DS_EXTERNALREFERENCE:

			T_ExternalReference[] extRefSeq = nameValueUnit.value.u
					.extRefSeq();
			StringBuilder refs = new StringBuilder();

			// One map is reused, so each pass overwrites the three keys and is rendered by
			// toString when appended. Since isConvert stays false, the cleanup later also turns
			// the commas between its entries into line breaks.
			for (int i = 0; i < extRefSeq.length; i++) {
				map.put("description",
						extRefSeq[i].description);
				map.put("location",
						extRefSeq[i].location);
				map.put("mimeType",
						extRefSeq[i].mimeType);
				refs.append(map).append(NEW_LINE);
			}
			result = refs.toString();

			break;

		case DataType._DT_ENUM:

			System.out.println("Not support DataType : _DT_ENUM");

			break;

		case DataType._DS_DATE:
			if (nameValueUnit.value.u.dateSeq().length > 0) {
				result = String.join(NEW_LINE, nameValueUnit.value.u.dateSeq());
				isConvert = true;
			}

			break;

		default:
			System.out.println("dataType: " + datatype);
			break;
		}

		// Example: a short sequence {1, 2} renders as "[1, 2]" and becomes "1", NEW_LINE, " 2",
		// keeping the space that followed the comma.
		if (isConvert == false && result != null) {
			result = result.replaceAll("\\[", "").replaceAll("\\]", "")
					.replaceAll(",", NEW_LINE);
		}

		return result;

	}


	/**
	 * Converts String value into T_LONGLONG
	 * 
	 * @param value
	 * @return new value
	 */
	public static T_LONGLONG convertLongStrToT_LONGLONG(String value) {
		T_LONGLONG retVal = new T_LONGLONG(0, 0);
		long valLong = Long.parseLong(value);
		// Example: 5000000000 gives high = 1 and low = 705032704; -1 gives -1 in both halves. A
		// value that is not a number makes parseLong throw NumberFormatException.
		retVal.high = (int) (valLong >> 32);
		retVal.low = (int) valLong;
		return retVal;
	}

	/**
	 * Converts long value into T_LONGLONG
	 * 
	 * @param valLong
	 * @return new value
	 */
	public static T_LONGLONG convertLongToT_LONGLONG(long valLong) {
		T_LONGLONG retVal = new T_LONGLONG(0, 0);
		retVal.high = (int) (valLong >> 32);
		retVal.low = (int) valLong;
		return retVal;
	}

	/**
	 * Converts T_LONGLONG to String
	 * 
	 * @param valLong
	 * @return new value
	 */
	public static String convertT_LONGLONGToStr(T_LONGLONG valLong) {
		// Masking low to unsigned keeps a negative low half from reducing the high half: high 0
		// with low -1 gives 4294967295, not -1.
		return Long.toString(((long) valLong.high << 32) + (valLong.low & 0xFFFFFFFFL));
	}

}

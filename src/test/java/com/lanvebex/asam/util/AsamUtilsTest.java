/*
 * Checks AsamUtils without a server: round trips between long values and T_LONGLONG, writing text
 * files under missing folders, and rendering each kind of column value as text. Expected strings
 * use the platform line separator, which the utilities put between values.
 */
package com.lanvebex.asam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.asam.ods.NameValueUnit;
import org.asam.ods.TS_Union;
import org.asam.ods.TS_Value;
import org.asam.ods.T_COMPLEX;
import org.asam.ods.T_ExternalReference;
import org.asam.ods.T_LONGLONG;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AsamUtilsTest {

	private static final String NL = System.lineSeparator();

	@Test
	public void convertsIdsBothWays() {
		// 5,000,000,000 needs more than 32 bits, so the high half is used; -7 checks that the sign
		// survives the round trip.
		for (long id : new long[] { 5_000_000_000L, -7L }) {
			assertEquals(Long.toString(id),
					AsamUtils.convertT_LONGLONGToStr(AsamUtils.convertLongToT_LONGLONG(id)));
		}
		// 4294967297 is 2^32 + 1, so the high half holds 1 and the low half 1.
		T_LONGLONG id = AsamUtils.convertLongStrToT_LONGLONG("4294967297");
		assertEquals(1, id.high);
		assertEquals(1, id.low);
	}

	@Test
	public void writesFileUnderNewFolders(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a/b/values.txt").toFile();
		AsamUtils.writeToFile(file.getPath(), "1.5" + NL + "2.5");
		assertEquals("1.5" + NL + "2.5", Files.readString(file.toPath()));

		File none = dir.resolve("c/none.txt").toFile();
		// null content writes nothing, so the file never appears.
		AsamUtils.writeToFile(none.getPath(), null);
		assertFalse(none.exists());
	}

	@Test
	public void turnsColumnValuesIntoText() {
		TS_Union u = new TS_Union();
		u.stringSeq(new String[] { "a", "b,c" });
		assertEquals("a" + NL + "b,c", text(u));

		u.dateSeq(new String[] { "20240101120000" });
		assertEquals("20240101120000", text(u));

		u.extRefSeq(new T_ExternalReference[] { new T_ExternalReference("d", "text/plain", "f.txt"),
				new T_ExternalReference("e", "image/png", "g.png") });
		String ref = text(u);
		// Only the fields are checked, not their layout or order.
		assertTrue(ref.contains("description=d") && ref.contains("location=f.txt")
				&& ref.contains("mimeType=text/plain") && ref.contains("location=g.png"), ref);

		u.doubleSeq(new double[] { 1.5, 2.25 });
		// Doubles come back with a space after each separator, here before 2.25.
		assertEquals("1.5" + NL + " 2.25", text(u));

		u.longlongSeq(new T_LONGLONG[] { AsamUtils.convertLongToT_LONGLONG(5_000_000_000L) });
		// Each long value ends with a line separator, the last one included.
		assertEquals("5000000000" + NL, text(u));

		u.complexSeq(new T_COMPLEX[] { new T_COMPLEX(1, 2) });
		// Complex values have no text form and give null.
		assertNull(text(u));
	}

	private static String text(TS_Union u) {
		return AsamUtils.readAoLocalColumnData(new NameValueUnit("v", new TS_Value(u, (short) 15), ""));
	}
}

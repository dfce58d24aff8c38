/*
 * Checks MaskCompilerLog.synthesis: infos built by info are logged into a file in a temporary
 * folder, the returned code is asserted, and the file's text is read back after close.
 */
package com.lanvebex.vplmposmaskcompiler.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.vplmsecurity.util.MsgCatalog;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaskCompilerLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUpClass() {
		// The catalog supplies the message text checked in the last assertion.
		MaskCompilerLogInfo.setMsgCatalog(new MsgCatalog("VPLMPosMaskCompiler"));
	}

	private static MaskCompilerLogInfo info(int level, String... keys) {
		// Keys are null when none are given; every info has category Attr_is_Unknown with
		// arguments E and A.
		return new MaskCompilerLogInfo(keys.length == 0 ? null : keys, level, "Attr_is_Unknown", new String[] { "E", "A" });
	}

	/** Logs the infos, checks the code of the synthesis and returns the log file. */
	private String synthesis(int code, MaskCompilerLogInfo... infos) throws Exception {
		File f = tmp.newFile();
		MaskCompilerLog log = new MaskCompilerLog();
		log.setLogFile(f.getPath());
		for (MaskCompilerLogInfo info : infos)
			log.log(info);
		assertEquals(code, log.synthesis());
		log.close();
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void synthesisCodesAndCounts() throws Exception {
		// Two infos but one warning, since only the level-2 one counts; a lone level-3 info gives
		// code 16, and a level-4 info gives 32.
		assertTrue(synthesis(0, info(1, "P"), info(2, "P", "E")).contains("### SUCCEEDED - 1 WARNING(S)\n"));
		assertTrue(synthesis(16, info(3, "P")).contains("### FAILED: 1 ERROR(S)\n"));

		// an info without keys is recorded nowhere
		String text = synthesis(32, info(3, "P", "E"), info(4, "P", "F"), info(2, "Q"), info(4));
		assertTrue(text.contains("### FAILED: 2 ERROR(S) (including 1 FATAL ERROR(S)) - 1 WARNING(S)\n"));
		// P holds the level-3 and level-4 infos, hence 2 errors; the keyless level-4 info adds to
		// no count.
		assertTrue(text.contains("  +-P (2 errors)\n"));
		assertTrue(text.contains("  +-Attr_is_Unknown (2 errors)\n      +---+"));
		assertTrue(text.contains("      |   | Use an attribute or a volatile of the entity, as the dictionary names it.\n"));
	}
}

/*
 * Runs MaskParser inside the test JVM against a dictionary that PLMDictionary parses from text.
 * compile writes the given lines to a temporary mask file, attaches it and the single modeler M to
 * a new MaskPackage, and compiles it as mask DEFAULT. Tests then check the infos recorded on the
 * package and the entity text that MaskEntity.write produces, compact or verbose. The message
 * catalog and the modeler are set once for the class, and a counter gives each compile a new
 * package name.
 */
package com.lanvebex.vplmposmaskcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLog;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogInfo;
import com.lanvebex.vplmposmaskcompiler.model.MaskAttr;
import com.lanvebex.vplmposmaskcompiler.model.MaskEntity;
import com.lanvebex.vplmposmaskcompiler.model.MaskFunctionAttr;
import com.lanvebex.vplmposmaskcompiler.model.MaskPackage;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionary;
import com.lanvebex.vplmsecurity.util.MsgCatalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of MaskParser, MaskParserExclusion and the mask model, on a small dictionary.
 */
public class MaskParserTest {

	/**
	 * One folder for the whole class; newFile gives each compile a file of its own inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IVPLMCoreDictionaryModeler modeler;
	/**
	 * Counter behind the names P1, P2 and so on, shared by all tests, so getPackage is never asked
	 * for a name already used in this JVM.
	 */
	private static int packages = 0;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Set before any MaskCompilerLogInfo is built, as MaskCompilerLogTest also does.
		MaskCompilerLogInfo.setMsgCatalog(new MsgCatalog("VPLMPosMaskCompiler"));
		// One modeler M of kind Core with one type T. ATTR fields are name, protection,
		// editability, mandatory, authorized values and properties. So V_auth has A and B, V_mand
		// is mandatory, and V_ui carries UIAccess=None and SetOnlyOnce=AtCreation.
		String dic = String.join("\n", "MODELER M;;Core", "TYPE T",
				"ATTR V_user;User;Read/Write;N",
				"ATTR V_sys;System;ReadOnly;N",
				"ATTR V_ext;External;Read/Write;N",
				"ATTR V_in;ExternalIN;Read/Write;N",
				"ATTR V_ro;ExternalRO;Read/Write;N",
				"ATTR V_mand;User;Read/Write;Y",
				"ATTR V_auth;User;Read/Write;N;A,B",
				"ATTR V_auth2;User;Read/Write;N;X,Y",
				"ATTR owner;External;ReadOnly;N",
				"ATTR V_custo;User;Read/Write;N;;CustoUserAccess=ReadOnly,UIAccess=None",
				"ATTR V_ui;External;Read/Write;N;;UIAccess=None,SetOnlyOnce=AtCreation",
				"ATTR V_odd;Free;Read/Write;N;;CustoUserAccess=Maybe");
		// PLMDictionary ignores the context, so null is passed; M is the only modeler.
		modeler = PLMDictionary.read(new ByteArrayInputStream(dic.getBytes(StandardCharsets.UTF_8))).getModelers(null).get(0);
	}

	/** Compiles the lines as the mask of M into a package of its own. */
	private static MaskPackage compile(String... lines) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		MaskPackage pack = MaskPackage.getPackage("P" + (++packages));
		pack.setModeler(modeler);
		pack.setMaskURL(f.toURI().toURL());
		// The log object is dropped; results are read back through the package.
		new MaskParser().Compile(pack, "DEFAULT", new MaskCompilerLog());
		return pack;
	}

	/** The package's infos as "line:category:level", one a line. */
	private static String infos(MaskPackage pack) {
		StringBuilder sb = new StringBuilder();
		for (Object o : pack.getInfos()) {
			MaskCompilerLogInfo info = (MaskCompilerLogInfo) o;
			// Link line is the mask line counted from 1; levels match MaskCompilerLogTest, where 4
			// is fatal, 3 an error and 2 a warning.
			sb.append(info.getLinkLine()).append(':').append(info.getCategory()).append(':').append(info.getSeverity()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Compact gives the one-letter SecurityMask records (E, a, v, m, ma); otherwise mask syntax is
	 * written.
	 */
	private static String write(MaskEntity entity, boolean compact) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		entity.write(os, compact);
		return os.toString();
	}

	@Test
	public void commandsOutOfOrderAreFatalAndABadMaskSkipsTheRest() throws Exception {
		MaskPackage pack = compile("ENTITY T", "MASK DEFAULT", "ENTITY T", "FUNC Read", "ATTR V_user;N;N",
				"MASK DEFAULT", "ENTITY T", "ATTR V_zzz;N;N");
		assertEquals("1:Command_is_Unknown:4\n5:Command_is_Unknown:4\n6:Command_is_Unknown:4\n", infos(pack));
		assertEquals(1, pack.getEntities().size());
	}

	@Test
	public void aBadEntityOrFunctionSkipsItsLinesUntilTheNextOne() throws Exception {
		MaskPackage pack = compile("MASK DEFAULT", "ENTITY Nope", "ATTR V_zzz;N;N", "FUNC Read", "FATTR V_zzz;N",
				"ENTITY T", "FUNC Bogus", "FATTR V_zzz;N", "FUNC Read", "FATTR V_zzz;N");
		assertEquals("2:Entity_is_Unknown:4\n7:Function_is_Unknown:3\n10:Attr_was_not_Previously_Defined:3\n", infos(pack));

		// the VALUE lines of an unknown ATTR are not given to the ATTR before it
		pack = compile("MASK DEFAULT", "ENTITY T", "ATTR V_auth;N;Y;A", "VALUE A", "ATTR V_zzz;N;Y;B", "VALUE B");
		assertEquals("5:Attr_is_Unknown:4\n", infos(pack));
		assertEquals("E|T\na|V_auth|N|Y|A\nv|A\n", write(pack.getEntity("T"), true));
	}

	@Test
	public void aMaskThatCannotBeReadIsFatal() throws Exception {
		MaskPackage pack = MaskPackage.getPackage("P" + (++packages));
		pack.setModeler(modeler);
		pack.setMaskURL(new File(tmp.getRoot(), "gone.mask").toURI().toURL());
		new MaskParser().Compile(pack, "DEFAULT", new MaskCompilerLog());
		assertEquals("1:File_cannot_be_opened:4\n", infos(pack));
	}

	@Test
	public void helpValuesOfAnAttributeWithAuthorizedValues() throws Exception {
		// another command next: the attribute is switched to authorized values
		MaskEntity entity = compile("MASK DEFAULT", "ENTITY T", "ATTR V_auth2;N;N", "FUNC Read").getEntity("T");
		assertFalse(entity.hasError());
		// V_auth2 has X and Y in the dictionary, so the third field is written Y though the mask
		// says N.
		assertEquals("E|T\na|V_auth2|N|Y|\nm|Read\n", write(entity, true));

		// a VALUE next: reported at the ATTR line, and the entity is in error
		MaskPackage pack = compile("MASK DEFAULT", "ENTITY T", "ATTR V_auth;N;N", "VALUE A");
		assertEquals("3:Attr_should_have_AuthValues_instead_of_Help:3\n", infos(pack));
		assertTrue(pack.getEntity("T").hasError());
		assertEquals("E|T\na|V_auth|N|Y|\nv|A\n", write(pack.getEntity("T"), true));
	}

	@Test
	public void protectionRulesOfAttrAndFattr() throws Exception {
		MaskPackage pack = compile("MASK DEFAULT", "ENTITY T", "ATTR V_sys;N;N", "ATTR V_mand;N;N", "ATTR owner;N;N",
				"ATTR V_ext;N;N", "ATTR V_auth;N;Y", "FUNC Create", "FATTR V_mand;N", "FATTR owner;Y", "FUNC Write",
				"FATTR V_ext;Y", "FATTR V_sys;N");
		// owner under Create is reported at level 1, V_ext under Write at level 3.
		assertEquals("3:Attr_cannot_be_masked_due_to_InvalidProtection:3\n4:Attr_should_be_Mandatory:3\n"
				+ "7:AttrDefValue_must_be_set_when_Authorized_values:3\n9:Attr_Mandatory_cannot_be_set_as_NOT_modifiable:3\n"
				+ "10:Attr_External_cannot_be_used_with_function:1\n12:Attr_External_cannot_be_used_with_function:3\n"
				+ "13:Attr_cannot_be_masked_due_to_InvalidProtection:3\n", infos(pack));
		// V_sys is kept in spite of its protection; V_mand becomes required and modifiable at creation;
		// owner is left out of Create; the FATTR V_sys line that fails is left out of Write
		assertEquals("E|T\na|V_auth|N|Y|\na|V_ext|N|N|\na|V_mand|Y|N|\na|V_sys|N|N|\na|owner|N|N|\n"
				+ "m|Create\nma|V_mand|Y\nm|Write\nma|V_ext|Y\n", write(pack.getEntity("T"), true));
	}

	@Test
	public void protectionOfDictionaryAttributes() throws Exception {
		MaskParser parser = new MaskParser();
		IVPLMCoreDictionaryType t = modeler.getType(null, "T");
		// External gives ReadOnly, ExternalIN ReadWrite and System None. V_custo (User with
		// CustoUserAccess=ReadOnly) gives ReadOnly, and V_ui (External with UIAccess=None) gives
		// None. The value Maybe under Free gives None.
		String[][] expected = { { "V_user", "ReadWrite" }, { "V_custo", "ReadOnly" }, { "V_ui", "None" },
				{ "V_ext", "ReadOnly" }, { "V_in", "ReadWrite" }, { "V_sys", "None" }, { "V_odd", "None" } };
		for (String[] e : expected)
			assertEquals(e[0], e[1], parser.getProtection(t.getAttribute(null, e[0])));

		// Comes from the SetOnlyOnce property, present only on V_ui.
		assertTrue(parser.hasSetOnlyOnce(t.getAttribute(null, "V_ui")));
		assertFalse(parser.hasSetOnlyOnce(t.getAttribute(null, "V_user")));

		// Decided by the protection field: External and ExternalRO give true whatever the
		// editability, ExternalIN and User false.
		assertTrue(parser.hasExternalProtection(t.getAttribute(null, "V_ext")));
		assertTrue(parser.hasExternalProtection(t.getAttribute(null, "V_ro")));
		assertFalse(parser.hasExternalProtection(t.getAttribute(null, "V_in")));
		assertFalse(parser.hasExternalProtection(t.getAttribute(null, "V_user")));
	}

	@Test
	public void exclusionKeysAndSuffixes() {
		// VPLMPosMaskCompilerExceptions.properties of the tests
		assertTrue(MaskParserExclusion.getExclusion("My Entity", "V_a", "NoPreviousDef").isErrorAnyway());
		assertFalse(MaskParserExclusion.getExclusion("My Entity", "V_a", "ExternalWrite").isErrorAnyway());
		assertFalse(MaskParserExclusion.getExclusion("My Entity", "V_a", "MandatoryNotModifiable").isErrorAnyway());
		assertTrue(MaskParserExclusion.getExclusion("Any", "V_b", "NoPreviousDef").isErrorAnyway());
		// null when the properties hold no entry for that entity, attribute and check together.
		assertNull(MaskParserExclusion.getExclusion("Any", "V_a", "NoPreviousDef"));
		assertNull(MaskParserExclusion.getExclusion("My Entity", "V_b", "ExternalWrite"));
	}

	@Test
	public void verboseWriteCopyAndCommentedValues() throws Exception {
		// T@Inherits, the default $ and FUNC read come back in the verbose text as T @Inherits, $
		// and FUNC Read.
		MaskEntity entity = compile("MASK DEFAULT", "ENTITY T@Inherits", "ATTR V_auth;Y;Y;A", "VALUE A", "VALUE B",
				"ATTR V_user;N;N;$", "FUNC read", "FATTR V_user;N").getEntity("T");
		String line = "// --------------------------------------------------\n";
		assertEquals(line + "ENTITY T @Inherits\n" + line + "ATTR V_auth;Y;Y;A\nVALUE A\nVALUE B\nATTR V_user;N;N;$\n"
				+ "FUNC Read\nFATTR V_user;N\n", write(entity, false));

		MaskEntity copy = new MaskEntity("C");
		copy.copyFrom(entity);
		// The copy's header is E|C, without the Y that T@Inherits gives; every other record is
		// equal.
		assertEquals(write(entity, true).replace("E|T|Y", "E|C"), write(copy, true));
		MaskFunctionAttr copied = (MaskFunctionAttr) copy.getFunction("Read").getAttributes().get(0);
		// The copied FATTR refers to the copy's own MaskAttr, not the original's.
		assertSame(copy.getAttribute("V_user"), copied.getAttribute());

		MaskAttr attr = entity.getAttribute("V_auth");
		// From here the verbose write puts // before each VALUE and adds a note, and the compact
		// write drops the v records.
		attr.commentAuthorizedValue(true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		attr.write(os, false);
		attr.write(os, true);
		assertEquals("ATTR V_auth;Y;Y;A\n// note: uncomment VALUEs below ONLY if you need to restrict the list of metadata enumerated values\n"
				+ "//VALUE A\n//VALUE B\na|V_auth|Y|Y|A\n", os.toString());
	}
}

/*
 * Drives MaskCompiler end to end. Each test writes masks or properties under a temporary folder,
 * then starts a separate java process on MaskCompiler's main through run. It then checks the exit
 * code, the console text and the files left in out. Tests that need their own masks write them
 * with mask or smallMasks and call runMasks, which adds that folder as -addpath and out as -d. The
 * JVM options and environment are per-instance fields that run reads when the process starts, so a
 * change made in a test applies to every later run of that test.
 */
package com.lanvebex.vplmposmaskcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of MaskCompiler, each run through its main in a JVM of its own (the compiler keeps
 * static registries), on the example dictionary and masks written in a temporary folder.
 */
public class MaskCompilerTest {

	/**
	 * A fresh folder for each test, so out, cp and the masks of one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Output folder given to -d; result.log, the SecurityMask files and the HTML pages are read
	 * back from it by read.
	 */
	private File out;
	/**
	 * Folder put on the child's classpath for properties files and classpath masks, with masks.jar
	 * inside it; the JVM skips that jar entry while the file is absent.
	 */
	private File cp;
	/**
	 * Options placed before the main class name; the dictionary path is relative to the working
	 * directory the child inherits.
	 */
	private final List<String> jvmOptions = new ArrayList<>(Arrays.asList("-Ddictionary=example/dictionary.txt"));
	/**
	 * Variables added on top of the environment the child inherits.
	 */
	private final Map<String, String> env = new HashMap<>();
	/**
	 * Console text of the last run, standard error included.
	 */
	private String stdout;

	@Before
	public void setUp() throws Exception {
		out = tmp.newFolder("out");
		cp = tmp.newFolder("cp");
	}

	/**
	 * Builds the command from the running JVM's java.home, with target/classes, cp and
	 * cp/masks.jar on the classpath, and returns the child's exit code. Standard error is merged
	 * into the input stream, which is read to its end before waitFor, so the child cannot block on
	 * a full pipe.
	 */
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes" + File.pathSeparator + cp + File.pathSeparator + new File(cp, "masks.jar")));
		cmd.addAll(jvmOptions);
		cmd.add(MaskCompiler.class.getName());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process p = pb.start();
		stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	private void write(File f, String... lines) throws Exception {
		// Creates missing parents such as vplm/mask/DEFAULT before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
	}

	private void mask(String dir, String modeler, String... lines) throws Exception {
		// Puts the mask where runMasks points -addpath: <tmp>/vplm/mask/<dir>/<modeler>.mask, dir
		// being DEFAULT or a name with an @ suffix as in the solution test.
		write(new File(tmp.getRoot(), "vplm/mask/" + dir + "/" + modeler + ".mask"), lines);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
	}

	private int runMasks(String... args) throws Exception {
		// Extra arguments come after -addpath and -d, in the order given.
		List<String> all = new ArrayList<>(Arrays.asList("-addpath", tmp.getRoot().getPath(), "-d", out.getPath()));
		all.addAll(Arrays.asList(args));
		return run(all.toArray(new String[0]));
	}

	/** A log line: severity, mask line number and the start of the message. */
	private static void assertLogged(String log, String severity, int line, String message) {
		// Severity, optional padding, a bar, optional padding and the line number, then the quoted
		// message. For example it matches both |FATAL|1| and |FATAL  |   1| followed by the text,
		// and find lets the message be only the start of the logged text.
		String re = "\\|" + severity + "\\s*\\|\\s*" + line + "\\| " + Pattern.quote(message);
		assertTrue(severity + " " + line + " " + message, Pattern.compile(re).matcher(log).find());
	}

	/** Core: Item with a Read function; Product: Part inherits Item, lines 6 and 7 name undeclared attributes. */
	private void smallMasks() throws Exception {
		// Without exceptions, tests using these masks expect exit code 16, and the HTML dashboard
		// counts two errors, one per undeclared FATTR.
		mask("DEFAULT", "Core", "MASK DEFAULT", "ENTITY Item", "ATTR V_Name;Y;N", "FUNC Read", "FATTR V_Name;N");
		mask("DEFAULT", "Product", "MASK DEFAULT", "ENTITY Part@Inherits", "ATTR V_weight;N;N", "FUNC Read",
				"FATTR V_weight;N", "FATTR V_ghost;N", "FATTR V_other;N", "ENTITY Coating");
	}

	@Test
	public void compilesTheExample() throws Exception {
		// The example folder, relative to the working directory, holds the masks; each expected
		// record must appear as a whole line of the SecurityMask.
		assertEquals(0, run("-addpath", "example", "-d", out.getPath()));
		List<String> lines = Arrays.asList(read("DEFAULT.SecurityMask").split("\n"));
		for (String l : new String[] { "E|Part|Y", "a|V_usage|N|Y|Standard", "v|Custom", "m|Create", "ma|V_usage|Y", "E|PartUse" })
			assertTrue(l, lines.contains(l));
		assertTrue(read("result.log").contains("### SUCCEEDED"));

		// a full disk: the failed write is logged and returns 1
		File mask = new File(out, "DEFAULT.SecurityMask");
		// createSymbolicLink fails when the file already exists, hence the delete; on Linux every
		// write to /dev/full fails with ENOSPC, whose text the log must carry.
		mask.delete();
		Files.createSymbolicLink(mask.toPath(), new File("/dev/full").toPath());
		assertEquals(1, run("-addpath", "example", "-d", out.getPath()));
		assertTrue(read("result.log").contains("| SecurityMask file " + mask + " cannot be created: No space left on device"));
	}

	@Test
	public void reportsMistakesAtTheirLines() throws Exception {
		mask("DEFAULT", "Core", "MASK OTHER", "ENTITY Item");
		mask("DEFAULT", "Product", "MASK DEFAULT", "ENTITY Part", "ATTR V_nope;N;N", "ATTR V_usage;X;N",
				"ATTR V_weight;N;N", "FUNC Write", "FATTR V_weight;Y", "FATTR V_ghost;Y", "BOGUS x",
				"ENTITY Nothing", "ENTITY Coating", "ATTR V_color;N;Y;Red", "VALUE Purple");
		assertEquals(32, runMasks());
		String log = read("result.log");
		assertLogged(log, "FATAL", 1, "MASK OTHER does not match the mask name DEFAULT.");
		assertLogged(log, "FATAL", 3, "Attribute V_nope is unknown in entity Part.");
		assertLogged(log, "FATAL", 4, "Invalid value X");
		assertLogged(log, "ERROR", 7, "Read-only attribute Part.V_weight cannot be modifiable with function Write.");
		assertLogged(log, "ERROR", 8, "Attribute Part.V_ghost was not declared");
		assertLogged(log, "Warning", 9, "Command BOGUS is unknown");
		assertLogged(log, "FATAL", 10, "Entity Nothing is unknown in modeler Product.");
		assertLogged(log, "FATAL", 13, "Value Purple of attribute Coating.V_color is not one of its authorized values.");
		assertTrue(log.contains("FAILED: 7 ERROR(S) (including 5 FATAL ERROR(S)) - 1 WARNING(S)"));
	}

	@Test
	public void helpPrintsTheUsage() throws Exception {
		// Only the usage is printed, so the console text is checked, not result.log.
		assertEquals(0, run("-h"));
		assertTrue(stdout.contains("Usage:"));
		assertTrue(stdout.contains("-enforce[:strict|:none]"));
	}

	@Test
	public void writesTheHtmlReport() throws Exception {
		smallMasks();
		// Giving out as the -html folder puts the pages beside result.log, where read finds them.
		// Three packages are expected though only Core and Product masks are written; the third,
		// Document, is named in responsiblesFillTheIndex.
		assertEquals(16, runMasks("-html", out.getPath()));
		String index = read("_index.html");
		assertTrue(index.contains("<th>3 packages</th>"));
		assertTrue(index.contains("<!-- DASHBOARD ERROR 2 -->"));
		assertTrue(index.contains("<a href=\"Product.html\">Product</a>"));
		assertTrue(read("Core.html").contains("<td>V_Name</td>"));
		String product = read("Product.html");
		assertTrue(product.contains("<a href=\"Product.mask.html#6\">6</a>"));
		// Part@Inherits shows the Read attributes of Item before its own
		assertTrue(product.contains("<tr class=\"panel\">\n  <td>V_Name</td>\n  <td>V_weight</td>\n</tr>"));
		assertTrue(read("Product.mask.html").contains("<a name=\"6\">6</a></td><td class=\"sep\"></td>\n    <td class=\"Error\">FATTR V_ghost;N</td>"));
	}

	@Test
	public void strictEnforceLeavesEntitiesInErrorOut() throws Exception {
		smallMasks();
		// Both runs share out: the second, without -enforce, overwrites the mask and keeps Part,
		// still with exit code 16.
		assertEquals(16, runMasks("-enforce:strict"));
		assertFalse(read("DEFAULT.SecurityMask").contains("E|Part"));
		assertTrue(read("DEFAULT.SecurityMask").contains("E|Coating"));
		assertTrue(read("result.log").contains("### Excluded entities list\n###########################################################################\nPart\n"));

		assertEquals(16, runMasks());
		assertTrue(read("DEFAULT.SecurityMask").contains("E|Part|Y\n"));
	}

	@Test
	public void responsiblesFillTheIndex() throws Exception {
		smallMasks();
		// Written into cp so the child finds it on its classpath. The index is expected to show
		// BrandA as branda, carol as the impacted responsible of Product (which has the errors)
		// and Document as the one modeler without an entry.
		write(new File(cp, "ModelerResponsibles.properties"), "Core=alice; bob/BrandA", "Product=carol/");
		assertEquals(16, runMasks("-html", out.getPath()));
		// No -enforce is given, yet info is expected here, while
		// dontPrintParamsLeavesPathsAndTreeOut, which has no responsibles file, expects none.
		assertTrue(read("result.log").contains(" - enforce mode  : info"));
		String index = read("_index.html");
		assertTrue(index.contains("<th>Responsibles</th>"));
		assertTrue(index.contains("<td class=\"Resp\">branda</td>"));
		assertTrue(index.contains("<td class=\"Miss\">*** Missing ***</td>"));
		assertTrue(index.contains("Impacted responsibles: <code>\ncarol\n</code>"));
		assertTrue(index.contains("Missing responsibles in <b>1</b> modeler(s):\n<ul>\n  <li><code>Document</code></li>"));
		assertTrue(index.contains("<td colspan=\"3\" class=\"ErrorCategory\">Attr_was_not_Previously_Defined</td>"));
	}

	@Test
	public void exceptionsChangeTheLevelOfTheirCheck() throws Exception {
		smallMasks();
		write(new File(cp, "VPLMPosMaskCompilerExceptions.properties"), "Part.V_ghost=NoPreviousDef:false", "Part.V_other=NoPreviousDef");
		assertEquals(16, runMasks("-enforce:strict"));
		String log = read("result.log");
		assertLogged(log, "Warning", 6, "Attribute Part.V_ghost");
		assertLogged(log, "ERROR", 7, "Attribute Part.V_other");

		// Under plain -enforce the entry without :false also makes V_other a warning, leaving no
		// error and exit code 0.
		assertEquals(0, runMasks("-enforce"));
		assertLogged(read("result.log"), "Warning", 7, "Attribute Part.V_other");
	}

	@Test
	public void findsMasksBySolutionDefaultAndClasspath() throws Exception {
		// For mask Team and solution Sol the masks lie in four places. Core is in Team@Sol of
		// -addpath. Product is in DEFAULT@Sol of -addpath and also in Team@Sol of the cp folder.
		// Document is only in masks.jar, under posfiles/mask.
		mask("Team@Sol", "Core", "MASK Team", "ENTITY Item");
		mask("DEFAULT@Sol", "Product", "MASK DEFAULT", "ENTITY Part");
		write(new File(cp, "vplm/mask/Team@Sol/Product.mask"), "MASK Team", "ENTITY Coating");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(cp, "masks.jar")))) {
			jar.putNextEntry(new ZipEntry("posfiles/mask/Team@Sol/Document.mask"));
			jar.write("MASK Team\nENTITY Sheet\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, runMasks("-m", "Team", "-solution", "Sol"));
		// In the default search, Product comes from DEFAULT@Sol of -addpath rather than from cp,
		// and Document from the jar.
		assertEquals("E|Item\nE|Part\nE|Sheet\n", read("Team@Sol.SecurityMask"));

		// no fallback to DEFAULT: the classpath mask of Product is taken
		env.put("MaskFileSearchNewMode", "1");
		// The variable reaches the child through env, so only this run and any later one in this
		// test see it.
		assertEquals(0, runMasks("-m", "Team", "-solution", "Sol"));
		assertEquals("E|Coating\nE|Item\nE|Sheet\n", read("Team@Sol.SecurityMask"));
	}

	@Test
	public void anIndexThatCannotBeCreatedIsLogged() throws Exception {
		smallMasks();
		// A folder named like the index makes opening it fail with Is a directory. The test
		// expects only a warning with an empty line column and the same exit code 16 as without
		// -html.
		new File(out, "_index.html").mkdir();
		assertEquals(16, runMasks("-html", out.getPath()));
		assertTrue(read("result.log").contains("|Warning|    | HTML file " + out + "/_index.html cannot be created: " + out + "/_index.html (Is a directory)\n"));
	}

	@Test
	public void readsTheDictionaryFromTheConnectUrl() throws Exception {
		// Without -Ddictionary or -connect, the test expects exit code 100 and a console message.
		jvmOptions.clear();
		assertEquals(100, runMasks());
		assertTrue(stdout.contains("No dictionary"));
		// A file: URL given to -connect replaces the property and reads the same example
		// dictionary.
		assertEquals(0, run("-connect", "file:example/dictionary.txt", "-addpath", "example", "-d", out.getPath()));
		assertTrue(read("DEFAULT.SecurityMask").contains("E|Part|Y"));
		// With no -addpath and an output folder that does not exist, the run is expected to return
		// 1.
		assertEquals(1, run("-connect", "file:example/dictionary.txt", "-d", new File(tmp.getRoot(), "none").getPath()));
	}

	@Test
	public void dontPrintParamsLeavesPathsAndTreeOut() throws Exception {
		smallMasks();
		// Affects only this test's runs, since JUnit builds a new instance for each test.
		jvmOptions.add("-Ddont_print_params=yes");
		assertEquals(16, runMasks());
		String log = read("result.log");
		assertFalse(log.contains("output dir"));
		assertFalse(log.contains("Additional dir"));
		assertFalse(log.contains("List of packages"));
		// The settings still reach the console; only the paths and the package list are kept out
		// of the log.
		assertTrue(stdout.contains(" - enforce mode  : none"));
	}
}

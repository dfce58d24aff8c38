/*
 * Compiles the security mask files of every dictionary modeler into one .SecurityMask output file
 * and, when an HTML directory is given, writes a browsable report beside it. main feeds
 * command-line arguments to the shared base handling and then calls run. run opens the log,
 * settles the enforce mode, attaches a mask URL, a parent and optional responsible data to each
 * modeler's MaskPackage, and then works in a fixed order: compile the whole package tree, print it
 * and render each package page, write the index summary, and finally let MaskParser write the
 * mask. The order matters because pages and counts read the infos that compilation stores on each
 * package, and attribute rendering looks up masked packages through _listOfMaskedPackages and the
 * dictionary held in dic.
 */
package com.lanvebex.vplmposmaskcompiler;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseObject;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryRelationType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLog;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogElement;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogInfo;
import com.lanvebex.vplmposmaskcompiler.model.MaskAttr;
import com.lanvebex.vplmposmaskcompiler.model.MaskEntity;
import com.lanvebex.vplmposmaskcompiler.model.MaskFunction;
import com.lanvebex.vplmposmaskcompiler.model.MaskFunctionAttr;
import com.lanvebex.vplmposmaskcompiler.model.MaskPackage;
import com.lanvebex.vplmsecurity.util.MsgCatalog;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Command-line entry point and report writer; mask parsing and output writing are delegated to the
 * parser objects reached through the base class.
 */
public final class MaskCompiler extends MaskMainBase
{
    /**
     * run main.
     * 
     * @param argv
     */
    public static void main(String[] argv)
    {
        // One compiler instance carries all settings collected from the arguments into run().
        MaskCompiler mc = new MaskCompiler();

        int nReturn = 0;

        // The unknown marker lets run() tell whether a mode came from the command line or must
        // still be defaulted from the presence of the responsibles catalog.
        mc.setEnforceMode(ENFORCE_UNKNOWN); // not set yet, resolved in run()

        for (int i = 0; i < argv.length; i++)
        {
            String arg = argv[i];

            System.out.println("arg[" + i + "]=" + arg);

            // Arguments the base class recognises are consumed there; only the rest are examined
            // in this loop.
            if (mc.checkArgument(arg) == false) // if this is not a common argument
            {
                if (arg.equals("-h"))
                {
                    mc.aide("MaskCompilerHelp");
                }
                else
                if (arg.equals("-html")) // HTML directory
                {
                    // "-html" takes no value itself; it sets argument state 3 so that the next
                    // argument is read as the HTML directory.
                    mc.setNextArg(3);
                }
                else
                if (!mc.processNextArgument(arg))
                {
                    // Reached only when processNextArgument does not consume the argument; state 3
                    // then stores it as the HTML directory.
                    switch (mc.getNextArg())
                    {
                        case 3: // HTML directory
                            mc.setHtmlDirectory(arg);
                            break;
                    }
                }
            }
        }

        // Run compilation
        nReturn = mc.run();

        // The process exits with run()'s code only when the base class asks for it; otherwise main
        // simply returns.
        if (mc.mustExit()) System.exit(nReturn);
    }

    /**
     * Null means no HTML report; every HTML step checks it before creating files.
     */
    private String _sHtmlDirectory;
    /**
     * Recomputed at the start of each run from the dont_print_params property; when set, directory
     * lines, the package tree listing and tree spacer lines are left out of the log.
     */
    private boolean _bOdtMode = false;
    /**
     * Filled by run() before any rendering; getParentDicEntity needs it to resolve relation super
     * types by name.
     */
    private IVPLMCoreDictionary dic = null;

    /**
     * Keyed by dictionary modeler, holding only packages whose mask file was found; getAttributes
     * uses it to reach the mask of a parent entity's modeler.
     */
    private Map _listOfMaskedPackages = new HashMap();

    /**
     * Constructor.
     */
    public MaskCompiler()
    {
        super();

        // Starts with no HTML report until the "-html" argument supplies a directory.
        setHtmlDirectory(null);
    }

    /**
     * Set html file directory.
     * Null means no report file.
     * @param sHtmlDirectory Name of html files directory.
     */
    public void setHtmlDirectory(String sHtmlDirectory)
    {
        _sHtmlDirectory = sHtmlDirectory;
    }

    /**
     * run compilation
     * 
     * @return result. 0=OK else KO.
     */
    public int run()
    {
        MaskCompilerLog logFile = null;

        try
        {
            // The directory is checked up front so that a bad HTML path stops the run before
            // anything is compiled.
            if (getHtmlDirectory() != null)
            {
                // Ensure html directory is accessible

                assertRWDirectory(getHtmlDirectory());
            }

            // Without a log there is nowhere to report problems, so this failure only prints a
            // stack trace and returns 1.
            logFile = openLogFile("result.log");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();

            return 1;
        }

        int nReturn = 0;
        // Shared first parameter (the mask name) for every log entry made in run().
        String[] params = new String[] { getMaskName() };

        // Opening output stream

        String sFileName = getFileName(getOutputDirectory(), getMaskName(), getMaskSolution(), null, ".SecurityMask");
        FileOutputStream fosOutput = null;

        try
        {
            // On failure the fatal entry is logged and nReturn becomes 1, which skips the whole
            // compilation block; the log synthesis and close below still run.
            fosOutput = new FileOutputStream(sFileName);
        }
        catch (IOException e)
        {
            String[] params2 = new String[] { "SecurityMask", sFileName, e.getMessage() };
            logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._FATAL, "File_cannot_be_created", params2));
            nReturn = 1;

        }

        if (nReturn == 0)
        {
            logFile.printTitle("VPLMPosMaskCompiler - (c) Sample Software 2007");
            logFile.print("Parameters");
            logFile.print(" - mask name     : " + getMaskName());
            logFile.print(" - solution      : " + getMaskSolution());

            // The property value "yes", in any letter case, switches on the reduced output mode;
            // any other value or no property leaves it off.
            String sAux = System.getProperty("dont_print_params");

            _bOdtMode = false;
            if ((sAux != null) && (sAux.equalsIgnoreCase("yes")))
            {
                _bOdtMode = true;
            }

            if (_bOdtMode == false)
            {
                logFile.print(" - output dir    : " + getOutputDirectory());
                
                if (getHtmlDirectory() != null)
                {
                    logFile.print(" - HTML dir      : " + getHtmlDirectory());
                }

                if (getAdditionalResourceDirectory() != null)
                {
                    logFile.print(" - Additional dir: " + getAdditionalResourceDirectory());
                }
            }

            // Stays null when the ModelerResponsibles resource is absent, which turns off
            // responsibles, brands and the related summary sections of the index.
            MsgCatalog responsiblesCatalog = null;
            // Set as soon as one modeler receives responsible data; it adds the numbering,
            // Responsibles and Brand columns and the summary part of the index.
            boolean bExternalInformation = false;
            // Per-brand error totals, kept sorted by brand name for the Errors by Brand table.
            TreeMap errorsByBrand = new TreeMap();

            // Note: if "ModelerResponsibles" resource is loaded, default enforce mode = info

            try
            {
                // The constructor throws MissingResourceException when the resource cannot be
                // found; the empty catch leaves the catalog null and the run goes on.
                responsiblesCatalog = new MsgCatalog("ModelerResponsibles");
                if (_trace.isTracing(2)) logFile.print(" - INFO: loaded ModelerResponsibles file");
                else System.out.println(" - INFO: loaded ModelerResponsibles file");
            }
            catch (MissingResourceException e0)
            {
            }

            // This runs before the default is applied, so a mode given on the command line is
            // kept. Without one, a loaded ModelerResponsibles catalog means info mode;
            // otherwise the mode is none.
            if ((responsiblesCatalog != null) && (_nEnforceMode == ENFORCE_UNKNOWN)) setEnforceMode(ENFORCE_INFO);

            // Any mode still unknown here means no command-line mode and no catalog.
            if (_nEnforceMode == ENFORCE_UNKNOWN) setEnforceMode(ENFORCE_NONE); // default mode

            if (_bOdtMode == false)
            {
                // Mode none is not logged outside _bOdtMode.
                if (_nEnforceMode > ENFORCE_NONE)
                {
                    logFile.print(" - enforce mode  : " + (_nEnforceMode == ENFORCE_INFO ? "info" : "strict"));
                }
            }
            else
            {
                System.out.println(" - enforce mode  : "
                        + (_nEnforceMode == ENFORCE_INFO ? "info" : (_nEnforceMode == ENFORCE_STRICT ? "strict" : "none")));
            }

            try
            {
                // A dictionary failure ends the run with code 100 after closing the output stream
                // and the log; nothing is compiled or written.
                dic = getDictionary();
            }
            catch (Exception e)
            {
                logFile.print(e, 0);
                try
                {
                    fosOutput.close();
                }
                catch (IOException e1)
                {
                }
                logFile.close();
                return 100;
            }

            // Every dictionary modeler gets a matching MaskPackage whether or not it has a mask
            // file, so modelers without a mask still show up as "no mask" in the report.
            Iterator modelerIter = dic.getModelers(_context).iterator();
            IVPLMCoreDictionaryModeler modeler;
            while (modelerIter.hasNext())
            {
                modeler = (IVPLMCoreDictionaryModeler) modelerIter.next();
                // Null modelers and modelers with an empty name are skipped, so they get no
                // package state at all.
                if (modeler == null) continue;

                String sModelerName = modeler.getName(_context);
                if (sModelerName.length() == 0) continue;

                String sParentName = modeler.getSuperModelerName(_context);

                // Do the job

                URL url = getMaskFileURL(getMaskName(), getMaskSolution(), sModelerName, getAdditionalResourceDirectory());
                // May return null; every later use of mp is guarded, so such a modeler only
                // contributes its responsible lookup attempt.
                MaskPackage mp = MaskPackage.getPackage(sModelerName);

                // User by Brand from Modeler Responsibles

                if (responsiblesCatalog != null)
                {
                    try
                    {
                        // A modeler with no catalog entry throws MissingResourceException, caught
                        // below, so it simply keeps no external info.
                        String sResponsibles = responsiblesCatalog.getMessage(sModelerName);

                        if ((sResponsibles != null) && (mp != null))
                        {
                            mp.setExternalInfo(sResponsibles);
                            bExternalInformation = true;
                        }
                    }
                    catch (MissingResourceException e)
                    {
                    }
                }

                // Mask file found

                if (url != null)
                {
                    // Only modelers whose mask file was found are registered for inherited
                    // attribute lookup.
                    if (mp != null)
                    {
                        mp.setModeler(modeler);
                        _listOfMaskedPackages.put(modeler, mp);

                        String sMaskFileName = url.toString();

                        if (_trace.isTracing(2)) System.out.println("### mask file: " + sMaskFileName);

                        // mask name = name of the directory containing the mask file
                        int nIndice = sMaskFileName.lastIndexOf("/");
                        // Finds the slash before the last one; for example
                        // "file:/r/masks/STD/Mod.mask" gives the slash before "STD", and the
                        // substring below yields "STD", the mask's directory name.
                        nIndice = sMaskFileName.lastIndexOf("/", nIndice - 1);

                        String s = sMaskFileName.substring(nIndice + 1, sMaskFileName.lastIndexOf("/"));

                        mp.setMaskName(s);
                    }

                    // Parent

                    if ((sParentName != null) && (sParentName.length() > 0))
                    {
                        // The parent link is set only for modelers that have a mask file, and only
                        // when both packages exist.
                        MaskPackage mpParent = MaskPackage.getPackage(sParentName);

                        if ((mpParent != null) && (mp != null))
                        {
                            mp.setParent(mpParent);
                        }
                    }

                }

                // A null URL is stored on purpose: compilePackage, printPackage and the index rows
                // treat a null mask URL as "no mask".
                if (mp != null) mp.setMaskURL(url);
            }

            // HTML file

            FileOutputStream fosHTML = null;

            try
            {
                if (getHtmlDirectory() != null)
                {
                    sFileName = getHtmlDirectory() + "/_index.html";
                    // The index page is always named _index.html; package pages link back to it by
                    // that name.
                    fosHTML = new FileOutputStream(sFileName);

                    // Beginning HTML
                    write(fosHTML, "<html><head><style>");
                    write(fosHTML, "body     { font-family: Verdana, helvetica, sans-serif; font-size: 10pt; text-align: left; }");
                    write(fosHTML, "tr.title { background: #cfffff; }");
                    write(fosHTML, "tr.noMask    { background-color: #DFFFFF; }");
                    write(fosHTML, "tr.noMask td.noMask { text-align: center; }");
                    write(fosHTML, "td.Ok    { background-color: #97FF97; text-align: center; }");
                    write(fosHTML, "td.hasInfo { text-decoration: underline; }");
                    write(fosHTML, "td.Error { background-color: #FF9797; text-align: center; }");
                    write(fosHTML, "td.ErrorCategory  { font-family: Courier-new, courier, courier; font-size: 10pt; text-align: center; color: blue; font-weight: bold; background: #cfefef }");
                    write(fosHTML, "td.Resp  { font-family: Courier-new, courier, courier; font-size: 10pt; text-align: center; color: blue; }");
                    write(fosHTML, "td.Impact{ font-family: Courier-new, courier, courier; font-size: 10pt; text-align: center; background-color: #FF9797; }");
                    write(fosHTML, "td.Miss  { background-color: #CC66CC; text-align: center; color: white; }");
                    write(fosHTML, "</style></head><body>");

                    write(fosHTML, "<h1><a name=\"top\">All</a> packages index</h1>");

                }
            }
            catch (IOException e)
            {
                String[] params2 = new String[] { "HTML", getHtmlDirectory() + "/_index.html", e.getMessage() };
                // Failure here is only a warning: fosHTML stays null, so the index body is skipped
                // while package pages are still attempted.
                logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._WARNING, "File_cannot_be_created", params2));
            }

            // This is the hierarchy

            if (_bOdtMode == false) logFile.printTitle("List of packages");

            // Compilation runs over the whole tree first, so each package's infos and error counts
            // exist before the tree is printed and pages are rendered.
            Vector vRoots = MaskPackage.getRootPackages();
            for (int i = 0; i < vRoots.size(); i++)
            {
                compilePackage((MaskPackage) vRoots.elementAt(i), 0, logFile);
            }

            // Now list data for real

            vRoots = MaskPackage.getRootPackages();
            for (int i = 0; i < vRoots.size(); i++)
            {
                // Every root except the last is passed as having a following sibling, which draws
                // a vertical connector for its subtree.
                printPackage((MaskPackage) vRoots.elementAt(i), 0, logFile, (i != (vRoots.size() - 1)), null, false);
            }

            // Complete HTML file

            {
                if (fosHTML != null)
                {
                    // The row number column appears only when responsible data exists, and the
                    // header and rows both test this flag so they stay aligned.
                    boolean bStartNumber = false;

                    write(fosHTML, "<h2><a name=\"sortedList\">Packages list:</a></h2>");

                    if (bExternalInformation == true)
                    {
                        bStartNumber = true;

                        write(fosHTML, "<p>[To <a href=\"#summary\">summary</a>]");
                        write(fosHTML, "<p>");
                    }

                    //----------------------------------
                    // Create a list of packages

                    TreeMap mapOfUser = new TreeMap();

                    // Names of packages whose responsible data is absent or empty, listed in the
                    // summary.
                    Vector vPackageList = new Vector(); // list of missing responsibles

                    Collection packages = MaskPackage.getPackages();
                    write(fosHTML, "<table border=\"1\" cellspacing=\"0\" cellpadding=\"1\">");
                    write(fosHTML, "<tt>");

                    if (bStartNumber == true) write(fosHTML, "  <th>#</th>");

                    write(fosHTML, "  <th>Fatal</th>");
                    write(fosHTML, "  <th>Errors</th>");
                    write(fosHTML, "  <th>Warnings</th>");
                    write(fosHTML, "  <th>" + packages.size() + " packages</th>");
                    if (bExternalInformation == true)
                    {
                        write(fosHTML, "  <th>Responsibles</th>");
                        write(fosHTML, "  <th>Brand</th>");
                    }
                    write(fosHTML, "</tt>");

                    int nDashboardFatal = 0;
                    int nDashboardWarnings = 0;
                    int nDashboardErrors = 0;

                    // A first pass over all packages computes the dashboard totals, because the
                    // totals row is written before any package row.
                    Iterator iterPackages = packages.iterator();
                    MaskPackage mp2 = null;
                    while (iterPackages.hasNext())
                    {
                        mp2 = (MaskPackage) iterPackages.next();
                        int nFatals = mp2.getNbFatalErrors();
                        int nWarnings = mp2.getNbWarnings();
                        // Fatal errors and warnings are subtracted from the package error count;
                        // for example 6 counted, 1 fatal and 2 warnings leave 3 plain errors.
                        int nRealErrors = mp2.getNbErrors() - nFatals - nWarnings;

                        nDashboardFatal += nFatals;
                        nDashboardWarnings += nWarnings;
                        nDashboardErrors += nRealErrors;
                    }

                    write(fosHTML, "<tr>");
                    // The totals are also written as HTML comments next to each cell, presumably
                    // so tools can read them without parsing the table.
                    write(fosHTML, "<!-- DASHBOARD FATAL " + nDashboardFatal + " -->");
                    writeErrorNumber(fosHTML, nDashboardFatal, false);

                    write(fosHTML, "<!-- DASHBOARD ERROR " + nDashboardErrors + " -->");
                    writeErrorNumber(fosHTML, nDashboardErrors, false);

                    write(fosHTML, "<!-- DASHBOARD WARNING " + nDashboardWarnings + " -->");
                    writeErrorNumber(fosHTML, nDashboardWarnings, false);

                    // The "All packages" cell is marked as an error when any fatal, error or
                    // warning exists anywhere.
                    if (nDashboardWarnings + nDashboardErrors + nDashboardFatal > 0)
                        write(fosHTML, "  <td class=\"Error\">All packages</td>");
                    else
                        write(fosHTML, "  <td class=\"Ok\">All packages</td>");

                    write(fosHTML, "</tr>");

                    int nLine = 0;
                    iterPackages = packages.iterator();
                    while (iterPackages.hasNext())
                    {
                        mp2 = (MaskPackage) iterPackages.next();

                        // Packages without a mask file get the noMask row style and a single "no
                        // mask" cell spanning the three count columns.
                        if (mp2.getMaskURL() == null)
                            write(fosHTML, "<tr class=\"noMask\">");
                        else
                            write(fosHTML, "<tr>");
                        if (bStartNumber == true)
                        {
                            nLine++;
                            write(fosHTML, "  <td>" + nLine + "</td>");
                        }

                        int nFatals = mp2.getNbFatalErrors();
                        int nWarnings = mp2.getNbWarnings();
                        int nRealErrors = mp2.getNbErrors() - nFatals - nWarnings;

                        // An info surplus beyond the counted errors underlines the warnings "ok"
                        // cell; for example 4 infos with 3 errors leaves 1 info and sets the flag,
                        // but only when responsible data is in use.
                        boolean bHasInfo = (bExternalInformation == true) && ((mp2.getInfos().size() - mp2.getNbErrors()) > 0);

                        if (mp2.getMaskURL() == null)
                            write(fosHTML, "  <td colspan=\"3\" class=\"noMask\"><u>/!\\</u> no mask</td>");
                        else
                        {
                            writeErrorNumber(fosHTML, nFatals, false);
                            writeErrorNumber(fosHTML, nRealErrors, false);
                            writeErrorNumber(fosHTML, nWarnings, bHasInfo);
                        }

                        // name link
                        write(fosHTML, "  <td>&nbsp; " + getHtmlPackageLink(mp2) + "</td>");

                        String sInfos = null;
                        ExternalInformation ei = null;

                        if (bExternalInformation == true)
                        {
                            // Collect all responsibles

                            sInfos = mp2.getExternalInfo();
                            // Impacted means the package has at least one fatal, error or warning.
                            boolean bIsImpacted = (nFatals + nWarnings + nRealErrors) > 0;

                            // The user map is passed only for impacted packages, so the summary
                            // lists only responsibles of packages with problems.
                            ei = new ExternalInformation(sInfos, bIsImpacted ? mapOfUser : null);
                            if (ei.hasSomeInfo())
                            {
                                String sResponsiblesHRefs = ei.getResponsiblesHRefs(); // HREF
                                String sBrand = ei.getBrand();
                                String sCssClass = "Resp";

                                // Impacted packages show responsibles and brand in the Impact
                                // style instead of the plain Resp style.
                                if (bIsImpacted) sCssClass = "Impact";

                                write(fosHTML, "  <td class=\"" + sCssClass + "\">" + sResponsiblesHRefs + "</td>");

                                // Without a brand after the "/" the cell shows the Missing style,
                                // and errors are then grouped under "*** Missing ***".
                                if (sBrand == null)
                                {
                                    sCssClass = "Miss";
                                    sBrand = "*** Missing ***";
                                }

                                write(fosHTML, "  <td class=\"" + sCssClass + "\">" + sBrand + "</td>");

                                if (bIsImpacted)
                                {
                                    // Impacted packages add their fatal, error and warning counts
                                    // to the totals of their brand, creating the brand entry on
                                    // first use.
                                    ErrorsByBrand eb = (ErrorsByBrand) errorsByBrand.get(sBrand);
                                    if (eb == null)
                                    {
                                        eb = new ErrorsByBrand(sBrand);
                                        errorsByBrand.put(sBrand, eb);
                                    }

                                    eb.addErrors(nRealErrors);
                                    eb.addWarnings(nWarnings);
                                    eb.addFatalErrors(nFatals);
                                }
                            }
                            else
                            {
                                // A package whose info string is null or empty is listed as
                                // missing responsibles, with an empty brand cell to keep the
                                // columns aligned.
                                vPackageList.add(mp2.getName());
                                write(fosHTML, "  <td class=\"Miss\">*** Missing ***</td>");
                                write(fosHTML, "  <td></td>");
                            }
                        }

                        write(fosHTML, "</tr>");

                        // The raw responsibles string of each modeler is kept in an HTML comment,
                        // or an empty one when none.
                        write(fosHTML, "<!-- MODELER: " + mp2.getName() + "=" + (sInfos == null ? "" : sInfos) + " -->");
                    }

                    // Packages (grid)
                    write(fosHTML, "</table>");

                    if (bExternalInformation == true)
                    {
                        // Sorted by user name because mapOfUser is a TreeMap.
                        Collection allResponsibles = mapOfUser.values();

                        write(fosHTML, "<a name=\"summary\"></a>");

                        // Users
                        if (allResponsibles.size() > 0)
                        {
                            write(fosHTML, "<p>Impacted responsibles: <code>");
                            Iterator i = allResponsibles.iterator();
                            boolean bFirst = true;
                            while (i.hasNext())
                            {
                                // Names are joined with ";" and no trailing separator.
                                if (bFirst == false) write(fosHTML, ";");
                                write(fosHTML, (String) i.next());
                                bFirst = false;
                            }
                            write(fosHTML, "</code>");
                        }

                        // Missing responsibles
                        if (vPackageList.size() > 0)
                        {
                            write(fosHTML, "<p>Missing responsibles in <b>" + vPackageList.size() + "</b> modeler(s):");
                            write(fosHTML, "<ul>");
                            Iterator i = vPackageList.iterator();
                            while (i.hasNext())
                            {
                                write(fosHTML, "  <li><code>" + i.next() + "</code></li>");
                            }

                            write(fosHTML, "</ul>");
                        }

                        if (errorsByBrand.size() > 0)
                        {
                            write(fosHTML, "<p>Errors by Brand:");
                            write(fosHTML, "<table border=\"1\" cellspacing=\"0\" cellpadding=\"1\">");

                            write(fosHTML, "<tr>");
                            write(fosHTML, "  <td>Fatal</td>");
                            write(fosHTML, "  <td>Errors</td>");
                            write(fosHTML, "  <td>Warnings</td>");
                            write(fosHTML, "  <td>Brands</td>");
                            write(fosHTML, "</tr>");

                            Collection brands = errorsByBrand.values();
                            Iterator iterBrands = brands.iterator();
                            ErrorsByBrand eb = null;
                            while (iterBrands.hasNext())
                            {
                                eb = (ErrorsByBrand) iterBrands.next();
                                write(fosHTML, "  <tr>");
                                writeErrorNumber(fosHTML, eb.getFatalErrors(), false);
                                writeErrorNumber(fosHTML, eb.getErrors(), false);
                                writeErrorNumber(fosHTML, eb.getWarnings(), false);

                                write(fosHTML, "      <td>" + eb.getId() + "</td>");

                                write(fosHTML, "  </tr>");
                            }

                            write(fosHTML, "</table>");
                        }

                        // The log groups errors by category id; each category holds one child
                        // element per package with its own count.
                        TreeMap tmErrorsByCategory = logFile.getErrorsByCategory();
                        if (tmErrorsByCategory.size() > 0)
                        {
                            String sColumnSpan1 = "colspan=\"2\"";
                            String sColumnSpan2 = "";

                            // With the responsibles catalog loaded, each package row gets an extra
                            // Responsibles cell, so the category and message cells span one more
                            // column.
                            if (responsiblesCatalog != null)
                            {
                                sColumnSpan1 = "colspan=\"3\"";
                                sColumnSpan2 = "colspan=\"2\"";
                            }

                            write(fosHTML, "<p>Errors by category:");
                            write(fosHTML, "<table border=\"1\" cellspacing=\"0\" cellpadding=\"1\">");

                            MaskCompilerLogInfo mlie = null;
                            Collection colErrorsByMsg = tmErrorsByCategory.values();
                            Iterator iter_colErrorsByMsg = colErrorsByMsg.iterator();
                            String sMessage, sAdvice;
                            while (iter_colErrorsByMsg.hasNext())
                            {
                                MaskCompilerLogElement mle = (MaskCompilerLogElement) iter_colErrorsByMsg.next();

                                // The category id doubles as a message key; a missing message
                                // falls back to showing the id itself.
                                mlie = new MaskCompilerLogInfo(null, MaskCompilerLogInfo._INFO, mle.getId(), null);
                                try
                                {
                                    sMessage = mlie.getMessage();
                                }
                                catch (MissingResourceException e)
                                {
                                    sMessage = mle.getId();
                                }

                                // Write category
                                write(fosHTML, "  <tr>");
                                // The count cell spans the category, message and advice rows; when
                                // no advice exists only two rows follow it.
                                write(fosHTML, "    <td rowspan=\"3\" class=\"Error\">" + mle.getNbErrors() + "</td>");
                                write(fosHTML, "    <td " + sColumnSpan1 + " class=\"ErrorCategory\">" + mle.getId() + "</td>");
                                write(fosHTML, "  </tr>");

                                // write messages
                                write(fosHTML, "  <tr class=\"title\">");
                                write(fosHTML, "      <td><b>message:</b></td>");
                                write(fosHTML, "      <td " + sColumnSpan2 + ">" + sMessage + "</td>");
                                write(fosHTML, "  </tr>");

                                try
                                {
                                    // write advices
                                    mlie = new MaskCompilerLogInfo(null, MaskCompilerLogInfo._INFO, mle.getId() + ".advice",
                                            null);
                                    sAdvice = mlie.getMessage();

                                    // The "\n" markers in the advice text are turned into HTML
                                    // line breaks.
                                    sAdvice = PLMUtil.replaceAll(sAdvice, "\\n", "<br>");

                                    // write advices
                                    write(fosHTML, "  <tr class=\"title\">");
                                    write(fosHTML, "      <td><b>advice:</b></td>");
                                    write(fosHTML, "      <td " + sColumnSpan2 + ">" + sAdvice + "</td>");
                                    write(fosHTML, "  </tr>");
                                }
                                catch (MissingResourceException e)
                                {
                                    // ignore the missing advice
                                }

                                // for each package...

                                int nPackages = mle.size();

                                for (int j = 0; j < nPackages; j++)
                                {
                                    MaskCompilerLogElement mle2 = mle.get(j);

                                    String sPackageName = mle2.getId();
                                    // The log element may carry its package; otherwise the package
                                    // is looked up by name.
                                    MaskPackage dataMP = (MaskPackage) mle2.getData();

                                    write(fosHTML, "  <tr>");
                                    write(fosHTML, "    <td></td>");
                                    write(fosHTML, "    <td class=\"Error\">" + mle2.getNbErrors() + "</td>");
                                    write(fosHTML, "    <td>" + getHRefLink(sPackageName + ".html", sPackageName) + "</td>");

                                    if (dataMP == null)
                                    {
                                        dataMP = MaskPackage.getPackage(sPackageName);
                                    }

                                    if (dataMP != null)
                                    {
                                        String sExternalInfo = dataMP.getExternalInfo();
                                        // The null map keeps these responsibles out of the
                                        // impacted list, which was built from the package rows
                                        // above.
                                        ExternalInformation ei = new ExternalInformation(sExternalInfo, null);

                                        if (ei.hasSomeInfo())
                                        {
                                            String sResponsiblesHRefs = ei.getResponsiblesHRefs(); // HREF
                                            write(fosHTML, "  <td class=\"Resp\">" + sResponsiblesHRefs + "</td>");
                                        }
                                    }

                                    write(fosHTML, "  </tr>");
                                }
                            }

                            write(fosHTML, "</table>");
                        }
                    }

                    write(fosHTML, "</body></html>");

                    try
                    {
                        fosHTML.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            // Saving mask
            Vector vExcludedEntities = new Vector();
            // Written after the report. Entities that the writer excludes are collected in
            // vExcludedEntities, but they are listed only in strict mode. A failed write is
            // logged and returns 1, as an output file that cannot be created does.
            try
            {
                // MaskParser reports output errors as UncheckedIOException; the cause message is
                // logged with the same fatal message key as a failed file creation.
                MaskParser.write(fosOutput, _nEnforceMode, vExcludedEntities);
            }
            catch (UncheckedIOException e)
            {
                String[] params2 = new String[] { "SecurityMask", getFileName(getOutputDirectory(), getMaskName(), getMaskSolution(), null, ".SecurityMask"), e.getCause().getMessage() };
                logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._FATAL, "File_cannot_be_created", params2));
                nReturn = 1;
            }

            // Display excluded entities
            if (_nEnforceMode == ENFORCE_STRICT)
            {
                // Excluded entity names are listed only in strict mode and only when at least one
                // was excluded.
                if (vExcludedEntities.size() > 0)
                {
                    logFile.printTitle("Excluded entities list");

                    for (int i = 0; i < vExcludedEntities.size(); i++)
                    {
                        logFile.print(((MaskEntity) vExcludedEntities.get(i)).getName());
                    }
                }
            }

            // Closing all

            try
            {
                // Close errors are ignored; the mask has already been written or its failure
                // logged.
                fosOutput.close();
            }
            catch (IOException e)
            {
            }

        }

        // Log synthesis

        int nSynthesisResult = logFile.synthesis();
        // An earlier failure code wins; the synthesis result is used only when no step before it
        // failed.
        if (nReturn == 0)
        {
            nReturn = nSynthesisResult;
        }

        // Closing log file
        logFile.close();

        return nReturn;
    }

    /**
     * Get html directory name.
     * @return html directory name. Null means no html report.
     */
    private String getHtmlDirectory()
    {
        // Null means the HTML report is disabled.
        return _sHtmlDirectory;
    }

    /**
     * Write (to html) an error number cell, or "ok" if the number is zero.
     * 
     * @param fos
     *            OutputStream
     * @param nNumber
     *            number to print.
     * @param bHasInfo
     *            mark the "ok" cell as having information.
     */
    private void writeErrorNumber(FileOutputStream fos, int nNumber, boolean bHasInfo)
    {
        // Zero or negative numbers produce an "ok" cell; bHasInfo only adds the underline class to
        // that ok cell.
        if (nNumber > 0)
        {
            write(fos, "  <td class=\"Error\">" + nNumber + "</td>");
        }
        else
        {
            write(fos, "  <td class=\"" + (bHasInfo ? "Ok hasInfo" : "Ok") + "\">ok</td>");
        }
    }

    /**
     * Maps a modeler to a four-character tag for the log tree; checks run in a fixed order, so the
     * first matching kind wins, and null or no match gives "UNKN".
     */
    private String getModelerType(IVPLMCoreDictionaryModeler mModeler)
    {
        if (mModeler == null)
        {
            return "UNKN";
        }

        if (mModeler.isKindOfModelerType(_context, "Abstract"))
        {
            return "ABST";
        }
        else if (mModeler.isKindOfModelerType(_context, "Top"))
        {
            // The trailing space keeps the tag four characters wide so the tree columns line up.
            return "TOP ";
        }
        else if (mModeler.isKindOfModelerType(_context, "Core"))
        {
            return "CORE";
        }
        else if (mModeler.isKindOfModelerType(_context, "Custo"))
        {
            return "CUST";
        }
        else
        {
            return "UNKN";
        }
    }

    /**
     * Appends a newline and writes the bytes in the platform default charset; IOException is
     * swallowed, so a failing stream does not stop the report.
     */
    private void write(java.io.OutputStream os, String sMessage)
    {
        String sMsg = sMessage + "\n";
        try
        {
            os.write(sMsg.getBytes());
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Prints one tree line for the package, renders its HTML page when it has a mask, then
     * recurses into its children with a longer prefix.
     */
    private void printPackage(MaskPackage mp, int depth, MaskCompilerLog logFile, boolean bBrotherFlag,
            String sSpaceLeft, boolean bLastBrother)
    {
        if (sSpaceLeft == null)
            sSpaceLeft = "  ";

        char vchar = '+';

        // sb holds this package's line and sSpaceToRightBrother the prefix its children inherit: a
        // "|" column while a sibling follows, blank otherwise. For example "  " with a sibling
        // gives the line "  +-" and the child prefix "  |   ".
        StringBuffer sb = new StringBuffer(sSpaceLeft);
        StringBuffer sSpaceToRightBrother = new StringBuffer(sSpaceLeft);

        if (bBrotherFlag == true)
        {
            sb.append(vchar);
            sb.append('-');
            sSpaceToRightBrother.append('|');
            sSpaceToRightBrother.append("   ");
        }
        else
        {
            sb.append(vchar);
            sb.append('-');

            sSpaceToRightBrother.append("    ");
        }

        IVPLMCoreDictionaryModeler modeler = mp.getModeler();

        URL url = mp.getMaskURL();
        String sMaskName;

        if (url == null)
        {
            sMaskName = "<no mask>";
        }
        else
        {
            sMaskName = url.getFile();
        }

        if (_bOdtMode == false)
        {
            // Write mask name

            sb.append(formatLeftString(48 - (4 * depth), mp.getName() == null ? "<null>" : mp.getName()));
            sb.append(" [").append(formatLeftString(4, getModelerType(modeler))).append("] = ");
            sb.append(sMaskName);

            logFile.print(sb.toString(), 1);
        }

        // HTML file
        if (url != null)
        {
            // Page rendering happens during the tree walk, so it only covers packages reached from
            // the roots, and only those with a mask.
            rendering(mp, logFile);
        }

        // brother printing
        Iterator iterPackages = mp.getChildIterator();

        boolean bLastPrinted = false;

        // When this package is not marked as last and has children, the flag is passed down to
        // each child and a connector-only line is printed after the subtree.
        if (bLastBrother == false)
            bLastPrinted = iterPackages.hasNext();

        while (iterPackages.hasNext())
        {
            MaskPackage mpChild = (MaskPackage) iterPackages.next();

            // iterPackages.hasNext() after taking a child tells whether that child has a following
            // sibling.
            printPackage(mpChild, depth + 1, logFile, iterPackages.hasNext(), sSpaceToRightBrother.toString(),
                    bLastPrinted);

        }

        if ((bLastPrinted == true) && (_bOdtMode == false))
            logFile.print(sSpaceToRightBrother.toString(), 1);

    }

    /**
     * Compile.
     * 
     * @param mp
     *            namespace
     * @param depth
     *            namespace depth
     * @param logFile
     *            log file
     */

    private void compilePackage(MaskPackage mp, int depth, MaskCompilerLog logFile)
    {
        // Compiles packages in pre-order, parent before children; a package without a mask gets an
        // INFO entry both in the log and in its own infos, so it shows on its page and in the
        // counts.
        if (mp.getMaskURL() == null)
        {
            String[] params = new String[] { mp.getName() };
            MaskCompilerLogInfo mlie = new MaskCompilerLogInfo(params, MaskCompilerLogInfo._INFO, "Package_has_NO_Mask",
                    null);
            logFile.log(mlie);
            mp.addInfo(mlie);
        }
        else
        {
            // The parser receives the mask name taken from the mask file's directory in run().
            _parser.Compile(mp, mp.getMaskName(), logFile);
        }

        Iterator iterPackages = mp.getChildIterator();

        while (iterPackages.hasNext())
        {
            MaskPackage mpChild = (MaskPackage) iterPackages.next();
            compilePackage(mpChild, depth + 1, logFile);
        }
    }

    /**
     * Right-pads with spaces up to nLength without truncating; "ABC" with 5 gives "ABC  ", and a
     * length of zero or less returns the text unchanged.
     */
    private String formatLeftString(int nLength, String sOldString)
    {
        StringBuffer sb = new StringBuffer(sOldString);

        if (nLength > 0)
        {
            for (int i = sOldString.length(); i < nLength; i++)
            {
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    /**
     * Write Packages' entities and their masks.
     * 
     * @param mp
     *            namespace
     */
    private void rendering(MaskPackage mp, MaskCompilerLog logFile)
    {
        // Nothing is written without an HTML directory, although printPackage still calls this for
        // each masked package.
        if (getHtmlDirectory() == null)
            return;

        FileOutputStream fos = null;
        String sPackageName = mp.getName();
        String[] params = new String[] { sPackageName };

        String sHtmlFileName = getHtmlDirectory() + "/" + sPackageName + ".html";

        try
        {
            fos = new FileOutputStream(sHtmlFileName);

            // Beginning HTML

            write(fos, "<html><head><style>");

            write(fos, "body { font-family: Verdana, helvetica, sans-serif; font-size: 10pt; text-align: left; }");

            write(fos, "table.panel { font-size: 8pt; background-color: #e7e7FF; }");
            write(fos, "tr.panel    { font-size: 8pt; background-color: #e7e7FF; }");
            write(fos, "table.TOC   { font: 10pt normal Courier, monospace; vertical-align: middle; width: 100%; }");
            write(fos, "table.TOC tr    { width: 100%; }");
            write(fos, "table.TOC tr td { width: 50%; }");
            write(fos, "tr.Head     { font: 14pt bold Verdana, helvetica, sans-serif; text-align: center; background-color: #e7e7FF; }");
            write(fos, "tr.NoError  { font: 14pt bold Verdana, helvetica, sans-serif; text-align: center; background-color: #97ff97; }");
            write(fos, "table.INFOS { font: 10pt normal Courier, monospace; vertical-align: middle; width: 100%; }");
            write(fos, "table.INFOS td.Warning  { background-color: #FFff97; }");
            write(fos, "table.INFOS td.Error    { background-color: #FF9797; }");
            write(fos, "table.INFOS td.FATAL    { background-color: red; color: white; }");
            write(fos, "td.req      { font: 12pt bold; color: red; }");
            write(fos, "input.readonly { background-color: #eFdFDF; }");
            write(fos, "a.top       { color: red; }");
            write(fos, "b.info      { color: salmon; }");
            write(fos, "b.error     { background-color: red; color: white; }");
            write(fos, "div         { margin-left: 3em; }");
            write(fos, "li.other    { list-style-type: circle; }");
            write(fos, "li.this     { list-style-type: disc; }");

            write(fos, "</style></head><body>");

            write(fos, "<h1><a name=\"top\" class=\"top\">" + sPackageName + "</a> package</h1>");
            write(fos, "<table border=\"1\" cellspacing=\"0\" class=\"TOC\">");
            write(fos, "<tr class=\"Head\"><td>Package hierarchy [<a href=\"_index.html\">All</a>]</td><td>Entities</td></tr>");
            write(fos, "<tr>");
            write(fos, "<td>");
            renderingPackageTree(fos, mp);
            write(fos, "</td>");
            write(fos, "<td>");
            write(fos, "<ul>");

            Vector vEntities = mp.getEntities();
            Iterator iterEntities = vEntities.iterator();
            MaskEntity mEntity;
            while (iterEntities.hasNext())
            {
                mEntity = (MaskEntity) iterEntities.next();
                write(fos, "<li><a href=\"#" + mEntity.getName() + "\">" + mEntity.getName() + "</a></li>");
            }

            write(fos, "</ul>");
            write(fos, "</td>");
            write(fos, "</tr></table>");
            write(fos, "<p>");

            // errors/warnings
            write(fos, "<table border=\"1\" cellspacing=\"0\" class=\"INFOS\">");

            // The infos were collected during compilation, which is why compilePackage has to run
            // over the tree first.
            Vector vInfos = mp.getInfos();
            int nInfosSize = vInfos.size();

            if (nInfosSize > 0)
            {
                // Maps a line number string to the info linked to that line, used when writing the
                // mask source; a later info on the same line replaces an earlier one.
                HashMap mapInfoLines = new HashMap(); // for mask
                write(fos, "  <tr class=\"Head\"><td colspan=\"3\">Errors and warnings</td></tr>");

                for (int j = 0; j < nInfosSize; j++)
                {
                    MaskCompilerLogInfo mlie = (MaskCompilerLogInfo) vInfos.get(j);

                    // The severity name is both shown and used as the CSS class, matching the
                    // Warning, Error and FATAL styles above.
                    String sSeverity = MaskCompilerLogInfo._gSeverities[mlie.getSeverity()];

                    write(fos, "  <tr>");
                    write(fos, "    <td class=\"" + sSeverity + "\">" + sSeverity + "</td>");

                    // Only infos tied to a positive source line get a link into the mask page;
                    // others get an empty cell.
                    if (mlie.getLinkLine() > 0)
                    {
                        String sLine = Integer.toString(mlie.getLinkLine());
                        write(fos, "    <td class=\"" + sSeverity + "\">" + getHRefLink(sPackageName + ".mask.html#" + sLine, sLine) + "</td>");

                        mapInfoLines.put(sLine, mlie);
                    }
                    else
                        write(fos, "    <td></td>");

                    write(fos, "    <td>" + mlie.getValidMessage() + "</td>");
                    write(fos, "  </tr>");
                }

                // The mask page is written only when the package has infos, since the links above
                // point into it.
                String sMaskHtmlFileName = getHtmlDirectory() + "/" + sPackageName + ".mask.html";
                try
                {
                    FileOutputStream fosMask = new FileOutputStream(sMaskHtmlFileName);

                    write(fosMask, "<html><head><style>");
                    write(fosMask, "table      { font: 10pt normal Courier, monospace; }");
                    write(fosMask, "td.num     { text-align: right; color: brown; }");
                    write(fosMask, "td.sep     { width: 20pt; }");
                    write(fosMask, "td.comment { color: blue; }");
                    write(fosMask, "td.Warning { background-color: #FFff97; }");
                    write(fosMask, "td.Error   { background-color: #FF9797; }");
                    write(fosMask, "td.FATAL   { background-color: red; color: white; }");
                    write(fosMask, "td.NLSMsg  { font: 10pt normal Verdana, helvetica, sans-serif; }");

                    write(fosMask, "</style></head><body>");

                    write(fosMask, "<h2>" + sPackageName + ".mask</h2>");

                    write(fosMask, "<table border=\"0\" cellspacing=\"0\">");

                    try (InputStream is = mp.getMaskURL().openStream())
                    {
                        // A 400 KiB read buffer; lines are read until the end of the mask file.
                        BufferedReader br = new BufferedReader(new InputStreamReader(is), 400 * 1024);

                        String sLine = null;
                        String sNumber;

                        // sNumber is never null, so the loop ends only through the readLine check;
                        // numbering starts at 1 to match the info line numbers.
                        for (int ii = 1; (sNumber = Integer.toString(ii)) != null; ii++)
                        {
                            sLine = br.readLine();
                            if (sLine == null)
                                break;

                            write(fosMask, "  <tr>");
                            write(fosMask, "    <td class=\"num\"><a name=\"" + sNumber + "\">" + sNumber
                                    + "</a></td><td class=\"sep\"></td>");

                            // Lines starting with "//" are shown in comment style without any
                            // error highlight, even when an info points at them.
                            if (sLine.startsWith("//"))
                            {
                                write(fosMask, "    <td class=\"comment\">" + sLine + "</td>");
                            }
                            else
                            {
                                MaskCompilerLogInfo mlie = (MaskCompilerLogInfo) mapInfoLines.get(sNumber);

                                if (mlie == null)
                                {
                                    write(fosMask, "    <td>" + sLine + "</td>");
                                }
                                else
                                {
                                    write(fosMask, "    <td class=\""
                                            + MaskCompilerLogInfo._gSeverities[mlie.getSeverity()] + "\">" + sLine
                                            + "</td>");

                                    write(fosMask, "    <td class=\"NLSMsg\">" + mlie.getMessage() + "</td>");

                                }
                            }

                            write(fosMask, "  </tr>");
                        }

                    }
                    catch (IOException e)
                    {
                        // A mask that cannot be read is logged as an error, and the table and page
                        // are still closed so the file stays well-formed.
                        String[] params2 = new String[] { "Mask", mp.getMaskURL().toString(), e.getMessage() };
                        logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._ERROR, "File_cannot_be_opened",
                                params2));
                    }

                    write(fosMask, "</table></body></html>");

                    try
                    {
                        fosMask.close();
                    }
                    catch (IOException e)
                    {
                    }

                }
                catch (FileNotFoundException e)
                {
                    String[] params2 = new String[] { "HTML", sMaskHtmlFileName, e.getMessage() };
                    logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._ERROR, "File_cannot_be_created", params2));
                }

            }
            else
            {
                write(fos, "  <tr class=\"NoError\"><td>No error</td></tr>");
            }

            write(fos, "</table>");

            // Each entity gets its own section with an anchor that matches the entity list at the
            // top.
            Iterator iterEntities2 = vEntities.iterator();
            MaskEntity entity;
            while (iterEntities2.hasNext())
            {
                entity = (MaskEntity) iterEntities2.next();
                rendering(fos, entity);
            }

            write(fos, "</body></html>");

            try
            {
                fos.close();
            }
            catch (IOException e)
            {
            }

        }
        catch (IOException e)
        {
            // Covers failure to create the package page itself; the mask page is not attempted in
            // that case.
            String[] params2 = new String[] { "HTML", sHtmlFileName, e.getMessage() };
            logFile.log(new MaskCompilerLogInfo(params, MaskCompilerLogInfo._ERROR, "File_cannot_be_created", params2));
        }
    }

    /**
     * Builds a small element tree of this package's ancestor chain plus its direct children, then
     * renders it from the topmost ancestor with this package highlighted; siblings and other
     * branches are not shown.
     */
    private void renderingPackageTree(FileOutputStream fos, MaskPackage mp)
    {
        Vector vRoots = new Vector();

        // Returns the element for mp itself, with parents linked up to the root; the root element
        // is placed in vRoots.
        MaskCompilerLogElement mle = getPackageAncestors(mp, vRoots);

        Iterator iterChildren = mp.getChildIterator();
        if (iterChildren.hasNext())
        {
            MaskPackage mp2;
            MaskCompilerLogElement mple;

            while (iterChildren.hasNext())
            {
                mp2 = (MaskPackage) iterChildren.next();

                // Each child element is attached under mp's element, so one level of children
                // appears below the current package.
                mple = new MaskCompilerLogElement(mp2.getName());
                mple.setParent(mle);
                mple.setData(mp2);
            }
        }

        MaskCompilerLogElement mleRoot = (MaskCompilerLogElement) vRoots.get(0);

        write(fos, "<ul>");

        // render from the root, marking the current package
        if (mleRoot != null)
            renderingPackageTree(fos, mleRoot, mle);

        write(fos, "</ul>");
    }

    /**
     * Builds a plain anchor; the href and text are inserted as they are, without escaping.
     */
    private String getHRefLink(String sHRef, String sName)
    {
        return new StringBuffer("<a href=\"").append(sHRef).append("\">").append(sName).append("</a>").toString();
    }

    /**
     * Links a user name to the people directory page for that id, opening in a window named
     * "people".
     */
    private String getPeopleHRefLink(String sName)
    {
        return new StringBuffer("<a href=\"http://directory.example/web/people/People.aspx?id=").append(sName).append("\" target=\"people\">").append(sName).append("</a>").toString();
    }

    private String getHtmlPackageLink(MaskPackage mp)
    {
        String sName = mp.getName();
        // Only packages with a mask have a rendered page, so only they get a link; the others show
        // their bare name.
        if (mp.getMaskURL() != null)
        {
            // name link
            return getHRefLink(sName + ".html", sName);
        }
        
        // no link
        return sName;
    }

    /**
     * Get package ancestors
     * @param mp
     * @return
     */
    private MaskCompilerLogElement getPackageAncestors(MaskPackage mp, Vector vRoots)
    {
        MaskCompilerLogElement mle = new MaskCompilerLogElement(mp.getName());

        mle.setData(mp);

        mp = mp.getParent();
        if (mp != null)
        {
            mle.setParent(getPackageAncestors(mp, vRoots));
        }
        else
        {
            vRoots.add(mle);
        }

        return mle;
    }

    /**
     * Writes one list item per element, depth-first; the marked element is matched by identity and
     * shown bold with a link to its mask source, and the others use the package link.
     */
    private void renderingPackageTree(FileOutputStream fos, MaskCompilerLogElement mle, MaskCompilerLogElement mleMarked)
    {
        if (mle == mleMarked)
        {
            MaskPackage mp = (MaskPackage) mle.getData();
            write(fos, "  <li class=\"this\"><b>" + mp.getName() + "</b> (<a href=\"" + mp.getMaskURL().toString() + "\">source</a>)</li>");
        }
        else
        {
            write(fos, "  <li class=\"other\">" + getHtmlPackageLink((MaskPackage)mle.getData()) + "</li>");
        }

        int nChildren = mle.size();

        if (nChildren > 0)
        {
            write(fos, "<ul>");

            for (int i = 0; i < nChildren; i++) renderingPackageTree(fos, mle.get(i), mleMarked);

            write(fos, "</ul>");
        }

        write(fos, "</li>");
    }

    /**
     * Write an entity and its functions.
     * 
     * @param fos
     *            destination
     * @param entity
     *            entity (class)
     */
    private void rendering(FileOutputStream fos, MaskEntity entity)
    {
        // The anchor name matches the entity list links written in rendering(MaskPackage).
        write(fos, "<h2><a name=\"" + entity.getName() + "\">" + entity.getName() + "</a></h2>");
        write(fos, "[<a href=\"#top\">Top</a>]");

        write(fos, "<div><table border=\"0\" class=\"funcs\">");
        write(fos, "  <tr valign=\"top\">");
        write(fos, "    <td>");

        // Layout: Create, Query and ezQuery in the left column, Write in the right column, and
        // Read and Tree in a full-width row below.
        renderingEditor(fos, entity, "Create");
        renderingQuery(fos, entity, "Query");
        renderingQuery(fos, entity, "ezQuery");

        write(fos, "    </td>");
        write(fos, "    <td>");

        renderingEditor(fos, entity, "Write");

        write(fos, "    </td>");
        write(fos, "  </tr>");
        write(fos, "  <tr>");
        write(fos, "    <td colspan=\"2\">");

        renderingRead(fos, entity, "Read");
        renderingRead(fos, entity, "Tree");

        write(fos, "    </td>");
        write(fos, "  </tr>");
        write(fos, "</table></div>");
    }

    /**
     * Collects the function's attributes, inherited ones first, writes the heading and opens the
     * table; with no attributes it writes an "empty" marker and throws, and the callers catch that
     * to skip the body.
     */
    private LinkedHashMap renderingFunctionHeader(FileOutputStream fos, MaskEntity entity, String sFunctionName,
            int nBorder) throws RuntimeException
    {
        LinkedHashMap mapFunctionAttrs = new LinkedHashMap();

        // The entity's inherits flag decides whether parent dictionary entities are searched for
        // the same function.
        getAttributes(entity.inherits(), entity.getDicEntity(), entity.getFunction(sFunctionName), sFunctionName,
                mapFunctionAttrs);

        write(fos, "<h3>" + sFunctionName + "</h3>");

        if (mapFunctionAttrs.size() <= 0)
        {
            write(fos, "<b class=\"info\">*** empty ***</b>");
            throw new RuntimeException();
        }

        // Border 0 is used for editors and queries and 1 for the Read and Tree grids.
        write(fos, "<table border=\"" + nBorder + "\" class=\"panel\">");
        return mapFunctionAttrs;
    }

    private void renderingFunctionTail(FileOutputStream fos)
    {
        write(fos, "</table>");
    }

    /**
     * Shows the attributes as a criteria drop-down, one option per attribute in collection order.
     */
    private void renderingQuery(FileOutputStream fos, MaskEntity entity, String sFunctionName)
    {
        LinkedHashMap mapFunctionAttrs = null;
        try
        {
            mapFunctionAttrs = renderingFunctionHeader(fos, entity, sFunctionName, 0);
        }
        catch (RuntimeException e)
        {
            return;
        }

        write(fos, "<tr class=\"panel\">");
        write(fos, "  <td>Criteria:</td>");
        write(fos, "  <td><select>");
        Iterator iFunction = mapFunctionAttrs.values().iterator();

        while (iFunction.hasNext())
        {
            write(fos, "    <option>" + ((MaskFunctionAttr) iFunction.next()).getName() + "</option>");
        }

        write(fos, "  </select></td>");
        write(fos, "</tr>");

        renderingFunctionTail(fos);
    }

    /**
     * Write an entity editor (box) for a function.
     * 
     * @param fos
     * @param function
     */
    private void renderingEditor(FileOutputStream fos, MaskEntity entity, String sFunctionName)
    {
        LinkedHashMap mapFunctionAttrs = null;
        
        try
        {
            mapFunctionAttrs = renderingFunctionHeader(fos, entity, sFunctionName, 0);
        }
        catch (RuntimeException e)
        {
            return;
        }

        Iterator iFunction = mapFunctionAttrs.values().iterator();

        MaskAttr attr;
        MaskFunctionAttr attrFunction;
        while (iFunction.hasNext())
        {
            attrFunction = (MaskFunctionAttr) iFunction.next();
            attr = attrFunction.getAttribute();

            String sDefaultValue = null;

            // Default values are shown only for Create; other functions show empty fields.
            if (sFunctionName.equalsIgnoreCase("Create"))
            {
                sDefaultValue = attr.getDefaultValue();
            }

            if (sDefaultValue == null)
                sDefaultValue = "";

            Vector vAuthorizedValue = attr.getAuthorizedValues();

            write(fos, "<tr class=\"panel\">");
            write(fos, "  <td>" + attrFunction.getName() + "</td>");

            if (attrFunction.isModifiable())
            {
                if (vAuthorizedValue.size() > 0)
                {
                    write(fos, "  <td><select>");
                    Iterator vals = vAuthorizedValue.iterator();

                    while (vals.hasNext())
                    {
                        write(fos, "  <option>" + vals.next() + "</option>");
                    }

                    write(fos, "  </select></td>");

                }
                else
                {
                    write(fos, "  <td><input>" + sDefaultValue + "</input></td>");
                }
            }
            else
            {
                write(fos, "  <td><input type=\"text\" readonly class=\"readonly\">" + sDefaultValue + "</input></td>");
            }

            if (attr.isRequired())
            {
                write(fos, "  <td class=\"req\">#</td>");
            }

            write(fos, "</tr>");
        }

        renderingFunctionTail(fos);
    }

    /**
     * Shows the attribute names as the column headers of a single-row grid.
     */
    private void renderingRead(FileOutputStream fos, MaskEntity entity, String sFunctionName)
    {
        LinkedHashMap mapFunctionAttrs = null;
        
        try
        {
            mapFunctionAttrs = renderingFunctionHeader(fos, entity, sFunctionName, 1);
        }
        catch (RuntimeException e)
        {
            return;
        }

        write(fos, "<tr class=\"panel\">");

        Iterator iFunction = mapFunctionAttrs.values().iterator();
        while (iFunction.hasNext())
        {
            write(fos, "  <td>" + ((MaskFunctionAttr) iFunction.next()).getName() + "</td>");
        }

        write(fos, "</tr>");

        renderingFunctionTail(fos);
    }

    // Dictionary

    private IVPLMCoreDictionaryBaseObject getParentDicEntity(IVPLMCoreDictionaryBaseObject o)
    {
        IVPLMCoreDictionaryBaseObject oParent = null;

        if (o instanceof IVPLMCoreDictionaryType)
        {
            oParent = ((IVPLMCoreDictionaryType) o).getSuperType(_context);
        }
        else if (o instanceof IVPLMCoreDictionaryExtensionType)
        {
            oParent = ((IVPLMCoreDictionaryExtensionType) o).getSuperType(_context);
        }
        else if (o instanceof IVPLMCoreDictionaryRelationType)
        {
            oParent = dic.getRelationType(_context, ((IVPLMCoreDictionaryRelationType) o).getSuperName(_context));
        }

        return oParent;
    }

    /**
     * Returns the modeler owning a type, extension type or relation type, or null for other kinds.
     */
    private IVPLMCoreDictionaryModeler getDicModeler(IVPLMCoreDictionaryBaseObject o)
    {
        IVPLMCoreDictionaryModeler ov = null;

        if (o instanceof IVPLMCoreDictionaryType)
        {
            ov = ((IVPLMCoreDictionaryType) o).getModeler(_context);
        }
        else if (o instanceof IVPLMCoreDictionaryExtensionType)
        {
            ov = ((IVPLMCoreDictionaryExtensionType) o).getModeler(_context);
        }
        else if (o instanceof IVPLMCoreDictionaryRelationType)
        {
            ov = ((IVPLMCoreDictionaryRelationType) o).getModeler(_context);
        }

        return ov;
    }

    /**
     * Recursively get function attributes with some policy (individually written) or dictionary (inheritance).
     * 
     * @param bInherit
     * @param dicEntity
     * @param function
     * @param functionName
     * @param mapAttributes
     */
    private void getAttributes(boolean bInherit, IVPLMCoreDictionaryBaseObject dicEntity, MaskFunction function,
            String functionName, LinkedHashMap mapAttributes)
    {
        if (bInherit == true)
        {
            IVPLMCoreDictionaryBaseObject dicParent = getParentDicEntity(dicEntity);

            if (dicParent != null)
            {
                IVPLMCoreDictionaryModeler dicParentModeler = getDicModeler(dicParent);

                if (dicParentModeler != null)
                {
                    // Only modelers with a mask file are in this map; if the parent's modeler has
                    // none, or the parent entity is not in that mask, the climb goes on to the
                    // grandparent with no attributes of its own.
                    MaskPackage mpParent = (MaskPackage) _listOfMaskedPackages.get(dicParentModeler);

                    if (mpParent != null)
                    {
                        MaskEntity mEntityParent = mpParent.getEntity(dicParent.getName(_context));

                        if (mEntityParent != null)
                        {
                            // When the parent entity is in a mask, its own inherits flag decides
                            // whether the climb continues above it.
                            getAttributes(mEntityParent.inherits(), dicParent, mEntityParent.getFunction(functionName),
                                    functionName, mapAttributes);
                        }
                        else
                        {
                            getAttributes(true, dicParent, null, functionName, mapAttributes);
                        }
                    }
                    else
                    {
                        getAttributes(true, dicParent, null, functionName, mapAttributes);
                    }
                }
            }

        }

        // An entity with no definition for this function adds nothing locally but keeps any
        // inherited attributes.
        if (function == null)
            return;

        // Add local attr

        Vector vAttrs = function.getAttributes();
        for (int i = 0; i < vAttrs.size(); i++)
        {
            MaskFunctionAttr mfa = (MaskFunctionAttr) vAttrs.get(i);

            // Keyed by attribute name, so a later definition with the same name replaces the
            // earlier one.
            mapAttributes.put(mfa.getName(), mfa);
        }
    }

    // internal class
    private class ErrorsByBrand
    {
        private int _warnings;
        private int _errors;
        private int _fatal_errors;
        private String _id;

        /**
         * Constructor.
         * @param sID brand name.
         */
        public ErrorsByBrand(String sID)
        {
            _id = sID;
            _errors = 0;
            _warnings = 0;
            _fatal_errors = 0;
        }

        public void addErrors(int nErrors)
        {
            _errors += nErrors;
        }

        public void addWarnings(int nWarnings)
        {
            _warnings += nWarnings;
        }

        public void addFatalErrors(int nFatalErrors)
        {
            _fatal_errors += nFatalErrors;
        }

        /**
         * get brand name.
         * @return brand name.
         */
        public String getId()
        {
            return _id;
        }

        /**
         * get number of errors.
         * @return number of errors.
         */
        public int getErrors()
        {
            return _errors;
        }

        /**
         * get number of warnings.
         * @return number of warnings
         */
        public int getWarnings()
        {
            return _warnings;
        }

        /**
         * get number of fatal errors.
         * @return number of fatal errors
         */
        public int getFatalErrors()
        {
            return _fatal_errors;
        }

    };

    // internal class

    /**
     * Utility class: store information.
     * string formatted for:
     * responsible_list/brand
     * separator = /.
     *
     */
    private class ExternalInformation
    {
        private boolean _bValid = false;
        private String _sUsers;
        private String _sUsersWithLinks;
        private String _sBrand;

        /**
         * Constructor. Read information in a compact string (see class description).
         * If passed map is not null, then users are stored in that map.
         * @param s String formated information.
         * @param mapOfUser Map where to add users name (or null if not necessary).
         */
        public ExternalInformation(String s, TreeMap mapOfUser)
        {
            // Null or empty input leaves the object invalid, with null users, links and brand.
            if ((s != null) && (s.length() > 0))
            {
                String[] a = PLMUtil.split(s, "/");
                if (a.length > 0)
                {
                    _sUsers = a[0];

                    // A string without "/" has no brand, which the index shows as "*** Missing
                    // ***".
                    if (a.length > 1) _sBrand = a[1].toLowerCase();

                    _bValid = true;

                    // Add all peoples
                    StringBuffer sb = new StringBuffer();
                    String[] a1 = PLMUtil.split(_sUsers, ";");
                    String sUser;

                    for (int i2 = 0; i2 < a1.length; i2++)
                    {
                        // Names are trimmed before being stored and linked, so " bob" and "bob"
                        // count as the same user in the map.
                        sUser = a1[i2].trim();

                        if (mapOfUser != null)
                        {
                            // The user map is filled only when a map was passed, which run() does
                            // for impacted packages only.
                            mapOfUser.put(sUser, sUser);
                        }

                        if (i2 > 0) sb.append(";");
                        sb.append(getPeopleHRefLink(sUser));
                    }

                    _sUsersWithLinks = sb.toString();
                }
            }
        }

        /**
         * get brand (toLowerCase).
         * @return brand.
         */
        public String getBrand()
        {
            return _sBrand;
        }

        /**
         * get responsible list (for HTML, responsibles have HREF information).
         * @return
         */
        public String getResponsiblesHRefs()
        {
            return _sUsersWithLinks;
        }

        /**
         * are information data valid ?
         * @return <tt>true</tt> if information is set, else <tt>false</tt>.
         */
        public boolean hasSomeInfo()
        {
            return _bValid;
        }

    }

}

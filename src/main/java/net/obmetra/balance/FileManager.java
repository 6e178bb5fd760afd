/*
 * Finds files under a ValveData folder in the app's external files directory: data files ending
 * .xdat, a Projects subfolder, and Excel reports in a Reports subfolder. It writes, reads and
 * deletes data files by name and reads each data file's measurement date from its XML. Every path
 * starts from getAppFolder, which yields null when external storage is unavailable; listing then
 * returns an empty list and saveFile returns false.
 */
package net.obmetra.balance;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmetra.balance.report.ExcelReportXLS;
import net.obmetra.balance.report.ExcelReportXLSX;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileManager {
  /**
   * Eight spellings cover every upper and lower case mix of the project extension, since endsWith
   * checks are case-sensitive.
   */
  public static final String PROJ_EXT1 = ".xpr";
  public static final String PROJ_EXT2 = ".XPR";
  public static final String PROJ_EXT3 = ".xPR";
  public static final String PROJ_EXT4 = ".xpR";
  public static final String PROJ_EXT5 = ".Xpr";
  public static final String PROJ_EXT6 = ".XPr";
  public static final String PROJ_EXT7 = ".XpR";
  public static final String PROJ_EXT8 = ".xPr";
  public static final String REPORT_EXT = ".xls";
  public static final String REPORT_EXT_XLSX = ".xlsx";
  public static final String DATA_EXT = ".xdat";
  public static final String REPORTS_FOLDER = "Reports";

  private static final String TAG = FileManager.class.getSimpleName();

  /**
   * Set by FileManager_; the methods here take their context from BalanceApp instead.
   */
  Context context;

  /**
   * Readable also when mounted read-only; writable only when fully mounted.
   */
  public boolean extStorageReadable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean extStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean createAppFolder() {
    String path = getAppFolder();
    if (path == null) return false;
    File d = new File(path);
    // mkdirs returns false when the folder already exists, so the result comes from isDirectory,
    // which is true in that case too.
    d.mkdirs();
    return d.isDirectory();
  }

  /**
   * Saves into the Reports subfolder, creating it first; false when it can't be created or save
   * throws, otherwise save's own result. The XLSX overload works the same way.
   */
  public boolean saveReportFile(ExcelReportXLS b) {
    try {
      // Write the output to a file
      File folderFiles = new File(getAppFolder() + File.separator + REPORTS_FOLDER);
      if (!folderFiles.exists()) {
        if (!folderFiles.mkdirs()) return false;
      }
       return b.save( folderFiles);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean saveReportFile(ExcelReportXLSX b) {
    try {
      // Write the output to a file
      File folderFiles = new File(getAppFolder() + File.separator + REPORTS_FOLDER);
      if (!folderFiles.exists()) {
        if (!folderFiles.mkdirs()) return false;
      }
      return b.save( folderFiles);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;

  }
  public List<File> getFilesForProject(final String projectName) {
    String path = getAppFolder();
    if (path == null) {
      Log.e(TAG, "Can't access external folder");
      return new ArrayList<File>();
    }
    File folder = new File(path);
    // Only names with the project name followed by an underscore match, e.g. project "A" lists
    // "A_1.xdat" but not "AB_1.xdat" or "A_1.xls".
    final String fileStart = String.format("%s%s", projectName, "_");
    File[] files = folder.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith(fileStart) && name.endsWith(FileManager.DATA_EXT);
      }
    });
    // listFiles gives null when the folder is missing or unreadable; Arrays.asList yields a
    // fixed-size list, so callers can't add or remove entries.
    return (files == null) ? new ArrayList<File>() : Arrays.asList(files);
  }

  public boolean saveFile(String name, String dataXml) {
    String path = getAppFolder();
    if (path == null) {
      Log.e(TAG, "Can't access external folder");
      return false;
    }
    try {
      // The folder path ends with a separator, so name is appended directly; ".xdat" is added when
      // absent, e.g. "run1" becomes ".../ValveData/run1.xdat".
      String fullPath = path + name;
      if (!fullPath.endsWith(FileManager.DATA_EXT)) {
        fullPath += FileManager.DATA_EXT;
      }
      Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullPath), "UTF-8"));
      // If close throws after a successful write, the exception replaces the pending true and the
      // method returns false.
      try {
        output.write(dataXml);
        return true;
      } finally {
        output.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "Can't write file", e);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private String getAppFolder() {
    File externalDir = BalanceApp.getAppContext().getExternalFilesDir(null);

    if (externalDir == null) {
      Log.e(TAG, "Can't access external folder");
      return null;
    }
    String externalPath = externalDir.getAbsolutePath();
    // The path always ends with a separator, which callers rely on when appending names.
    return externalPath + File.separator + "ValveData" + File.separator;
  }

  /**
   * @param ext  - extension
   * @param sub - subfolder name
   * @return files in the folder ending with the extension
   */
  public List<File> getFiles(final String ext, String sub) {
    String path = getAppFolder();
    if (path == null) {
      Log.e(TAG, "Can't access external folder");
      return new ArrayList<File>();
    }
    // A null or empty sub lists the app folder itself; a missing folder is created before listing.
    if (sub != null && !sub.isEmpty()) {
      if (!path.endsWith(File.separator)) {
        path += File.separator;
      }
      path += sub;
    }
    File folder = new File(path);
    try {
      if (!folder.exists()) {
        folder.mkdirs();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList<File>();
    }

    File[] files = folder.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        // Matching is case-sensitive, and an empty ext matches every file.
        return name.endsWith(ext);
      }
    });
    return (files == null) ? new ArrayList<File>() : Arrays.asList(files);
  }

  public List<File> getFiles(final String ext, boolean projects) {
    return getFiles(ext, projects ? "Projects" : null);
  }

  public final static String FILENAME = "filename";
  public final static String DATE = "date";

  /**
   * One map per data file, with the file name under FILENAME and the measurement date under DATE.
   * The date is "" when unreadable.
   */
  public List<Map<String, ?>> getDataFileDescriptions() {
    List<File> files = getFiles(FileManager.DATA_EXT, false);
    List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
    // Every file is parsed in full to read its date, so cost grows with the number and size of
    // data files.
    for (File f : files) {
      Map<String, String> map = new HashMap<String, String>();
      map.put(FILENAME, f.getName());
      map.put(DATE, getDate(f));
      data.add(map);
    }
    return data;
  }

  /**
   * A missing file yields an empty string, not null, so callers can't tell it from an empty file.
   */
  public String getFileContent(String xmlName) {
    File f = getAbsolutePath(xmlName);
    InputStream in;
    try {
      in = new FileInputStream(f);
      return Utils.readFile(in);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "File '" + xmlName + "' not found!");
      return "";
    }
  }

  /**
   * Resolves the name inside the app folder without adding an extension, unlike saveFile.
   */
  public File getAbsolutePath(String xmlName) {
    String path = getAppFolder() + File.separator + xmlName;
    return new File(path);
  }

  public String getFileContent(File f) {
    InputStream in;
    try {
      in = new FileInputStream(f);
      return Utils.readFile(in);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "File '" + f.getName() + "' not found!");
      return "";
    }
  }

  /**
   * false when the file doesn't exist or can't be deleted; the name must include its extension.
   */
  public boolean remove(String name) {
    File f = getAbsolutePath(name);
    return f.delete();
  }

  private String getDate(File f) {
    try (InputStream in = new FileInputStream(f)) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // refuse DOCTYPE declarations where the parser supports it
      try {
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
      }
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document dom = db.parse(in);
      // Reads the first measurements element; if there is none, the cast yields null and the
      // resulting exception is caught, giving ""; a missing date attribute also gives "".
      Node page = dom.getElementsByTagName("measurements").item(0);
      return ((Element) page).getAttribute("date");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}

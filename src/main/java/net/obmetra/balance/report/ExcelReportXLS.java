/*
 * Builds a spreadsheet report from a list of Measurements by filling a bundled report.xls
 * template. The constructor splits each Measurements into four parallel lists and loads the
 * template. It then fills the workbook at once: first the language cells, then each named range,
 * where the object at index i supplies cell i through reflection. The caller must call
 * setProjectName before save, which writes the filled workbook to a file named after the project.
 */
package net.obmetra.balance.report;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.xml.Measurements;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellReference;

public class ExcelReportXLS {
  private HSSFWorkbook mWorkBook;
  private List<Object> measurementsRoot = new ArrayList<>();
  /**
   * Together with measurementsRoot, sensors and predefinedValues, this list keeps the
   * constructor's input order, so index i in every list refers to the same Measurements and maps
   * to cell i of a named range.
   */
  private List<Object> measurements;
  private List<Object> sensors;
  private List<Object> predefinedValues;
  private String projectName;

  private Context context;

  /**
   * Zero-based column index of the language cells in rows 0 and 1 of the first sheet.
   */
  private static final int LANGUAGE_COLUMN = 24;

  public ExcelReportXLS(Context context, List<Measurements> list){
    measurementsRoot = new ArrayList<>(list.size());
    measurements = new ArrayList<>(list.size());
    sensors = new ArrayList<>(list.size());
    predefinedValues = new ArrayList<>(list.size());
    this.context = context;

    // The loop variable shadows the field of the same name, which is why the field is reached
    // through this.
    for (Measurements measurementsRoot : list){
      measurements.add(measurementsRoot.measurement);
      sensors.add(measurementsRoot.sensor);
      this.measurementsRoot.add(measurementsRoot);
      predefinedValues.add(measurementsRoot.predefinedValues);
    }
    try {
      // A missing or unreadable template turns any IOException into IllegalStateException, so no
      // report object exists without a filled workbook.
      POIFSFileSystem fileSystem = new POIFSFileSystem(context.getAssets().open("report.xls"));
      mWorkBook = new HSSFWorkbook(fileSystem);
      fillData();
    } catch (IOException e) {
      throw new IllegalStateException("Add report.xls template to assets");
    }
  }

  private void fillData(){
    fillLanguages();
    fill(ExcelConstants.FillCell.VALVE_ID_RANGE);
    fill(ExcelConstants.FillCell.VALVE_TYPE_RANGE);
    fill(ExcelConstants.FillCell.VALVE_SIZE_RANGE);
    fill(ExcelConstants.FillCell.DP_RANGE);
    fill(ExcelConstants.FillCell.DP_UNIT_RANGE);
    fill(ExcelConstants.FillCell.FLOW_RANGE);
    fill(ExcelConstants.FillCell.FLOW_UNIT_RANGE);
    fill(ExcelConstants.FillCell.FLOW_FACTOR_UNIT);
    fill(ExcelConstants.FillCell.KV_RANGE);
    fill(ExcelConstants.FillCell.POSITION_RANGE);
    fill(ExcelConstants.FillCell.DPMIN_RANGE);
    fill(ExcelConstants.FillCell.DPMIN_UNIT_RANGE);
    fill(ExcelConstants.FillCell.LAMBDA_RANGE);
    fill(ExcelConstants.FillCell.TERMINAL_REMARKS_RANGE);
    fill(ExcelConstants.FillCell.SERIAL_NUMBER_RANGE);
    fill(ExcelConstants.FillCell.SV_FLOW_RANGE);
    fill(ExcelConstants.FillCell.SV_DP_RANGE);
    fill(ExcelConstants.FillCell.SV_KV_RANGE);
    fill(ExcelConstants.FillCell.SV_POS_RANGE);
  }

  /**
   * Rows 0 and 1 must already exist in the first sheet, while missing cells are created. For
   * example, with a device locale of de_DE, getLanguage gives "de", which matches DEUTSCH, so row
   * 1 receives "Deutsch". An unmatched code leaves the English default.
   */
  private void fillLanguages() {
    Cell cell = mWorkBook.getSheetAt(0).getRow(0).getCell(LANGUAGE_COLUMN);
    if (cell == null) {
      cell = mWorkBook.getSheetAt(0).getRow(0).createCell(LANGUAGE_COLUMN);
    }
    cell.setCellValue(getRPLocaleString());

    cell = mWorkBook.getSheetAt(0).getRow(0).getCell(5);
    if (cell == null) {
      cell = mWorkBook.getSheetAt(0).getRow(0).createCell(5);
    }
    cell.setCellValue("English");

    cell = mWorkBook.getSheetAt(0).getRow(1).getCell(LANGUAGE_COLUMN);
    if (cell == null) {
      cell = mWorkBook.getSheetAt(0).getRow(1).createCell(LANGUAGE_COLUMN);
    }
    final Locale currentLocale = Locale.getDefault();
    Language language = Language.ENGLISH;
    for (Language candidateLanguage: Language.values()) {
      if (0 == candidateLanguage.code.compareTo(currentLocale.getLanguage())) {
        language = candidateLanguage;
        break;
      }
    }

    cell.setCellValue(language.label);
}

  /**
   * Concatenates the lines of the raw resource, decoded as UTF-8, without line separators: lines
   * "a" and "b" give "ab". It returns null if reading fails.
   */
  private String getRPLocaleString() {
    InputStream inputStream = context.getResources().openRawResource(R.raw.rplocale);
    InputStreamReader isr = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
    StringBuilder builder = new StringBuilder();
    String line;
    try (BufferedReader br = new BufferedReader(isr)) {
      while ((line = br.readLine()) != null) {
        builder.append(line);
      }
    } catch (IOException e){
      return null;
    }
    return builder.toString();
  }

  /**
   * Resolves the target cells by the constant's name, the field to read and the source list, then
   * dispatches on the constant. The serial number case reads the sensors list directly.
   */
  private void fill(ExcelConstants.FillCell fillCell){
    Cell[] cells = getCellsByName(mWorkBook, fillCell.name());
    Field field = getFieldFor(fillCell);
    List<Object> list = getListFor(fillCell.getObjType());
    switch (fillCell){
      case VALVE_ID_RANGE:
      case VALVE_TYPE_RANGE:
      case VALVE_SIZE_RANGE:
      case KV_RANGE:
      case POSITION_RANGE:
      case NAME_PLACE_RANGE:
      case TERMINAL_REMARKS_RANGE:
      case LAMBDA_RANGE:
      case FLOW_FACTOR_UNIT:
      case SV_POS_RANGE:
      case SV_KV_RANGE:
        fillRange(cells, field, list);
        break;
      case SV_DP_RANGE:
      case SV_FLOW_RANGE:
      case DP_RANGE:
      case DPMIN_RANGE:
      case FLOW_RANGE:
        fillUnitRange(cells, field, ExcelConstants.UnitPart.VALUE, list);
        break;
      case DP_UNIT_RANGE:
      case DPMIN_UNIT_RANGE:
      case FLOW_UNIT_RANGE:
        fillUnitRange(cells, field, ExcelConstants.UnitPart.UNIT, list);
        break;
      case SERIAL_NUMBER_RANGE:
        // distinct sensor names, joined with ", " into the first cell
        Iterator<String> iterator;
        // A HashSet removes duplicates but has no fixed order: sensors named A, B and A give "A,
        // B" or "B, A". If the set is empty, or its first element is null, nothing is written.
        Set<String> serialNumbers = new HashSet<String>();
        for (int i = 0; i < sensors.size(); i++) {
          Measurements.Sensor sensor = (Measurements.Sensor) sensors.get(i);
          serialNumbers.add(sensor.name);
        }
        if (serialNumbers.size() == 0 || serialNumbers.iterator().next() == null)
        {
          break;
        }
        StringBuilder sBuilder = new StringBuilder();
        iterator = serialNumbers.iterator();
        if( serialNumbers.size() > 1)
        {
          for(int i = 0; iterator.hasNext(); i++)
          {
            if( i > 0)
              sBuilder.append(", ");
            sBuilder.append(iterator.next());
          }
        }
        else
        {
          sBuilder.append(iterator.next());
        }
        // Only the first cell of the range is written; its other cells keep the template content.
        cells[0].setCellValue(sBuilder.toString());
        break;
      default:
        break;
    }
  }

  /**
   * Reads in two steps: field gives a Unit from element i, and unitField gives its value or unit
   * text. A null at either step skips the cell, so the template content stays. Double values
   * become numeric cells, and other values become their toString text. The range needs at least as
   * many existing cells as there are list entries.
   */
  private void fillUnitRange(Cell[] cells, Field field, ExcelConstants.UnitPart unitPart, List<Object> list){
    Field unitField = getUnitFieldFor(unitPart);
    if (unitField == null)
      throw new IllegalStateException("Can't find unit field for part "
              + unitPart.name() + " for obj field " + field.getName());
    for (int i = 0; i < list.size(); i++) {
      try {
        Object objField = field.get(list.get(i));
        if (objField == null)
          continue;
        objField = unitField.get(objField);
        if (objField == null)
          continue;
        if (objField instanceof Double)
          cells[i].setCellValue((Double) objField);
        else
          cells[i].setCellValue(objField.toString());
      } catch (IllegalAccessException e) {
        // Access failures are only logged, and the loop goes on with the next element.
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads field directly from each element and writes it to the cell at the same index, with the
   * same null skipping and the same numeric or text choice as fillUnitRange.
   */
  private void fillRange(Cell[] cells, Field field, List<Object> listObjs){
    Object obj;
    for (int i = 0; i < listObjs.size(); i++) {
      try {
        obj = field.get(listObjs.get(i));
        if (obj == null)
          continue;
        if (obj instanceof Double)
          cells[i].setCellValue((Double) obj);
        else
          cells[i].setCellValue(obj.toString());
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Formats a Double with two decimals in the default locale, so 3.14159 gives "3.14", or "3,14"
   * in a comma-decimal locale. Other values pass through unchanged.
   */
  private Object checkDoubleFormat(Object doubleOrValue){
    if (doubleOrValue == null)
      return doubleOrValue;
    if (doubleOrValue instanceof Double)
      return String.format("%.2f", (Double) doubleOrValue);
    return doubleOrValue;
  }

  /**
   * Returns null when Unit has no public field of that name; fillUnitRange turns that null into an
   * exception.
   */
  private Field getUnitFieldFor(ExcelConstants.UnitPart unitPart){
    try {
      return Measurements.Unit.class.getField(unitPart.getFieldName());
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Field getFieldFor(ExcelConstants.FillCell what){
    try {
      return what.getObjType().getClazz().getField(what.getFieldName());
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Each of the four Obj_Type constants has a case, so the trailing null is reached only if a
   * constant is added without one.
   */
  private List<Object> getListFor(ExcelConstants.Obj_Type objType){
    switch (objType){
      case MEASUREMENT:
        return measurements;
      case MEASUREMENTS_ROOT:
        return measurementsRoot;
      case SENSOR:
        return sensors;
      case SET_VALUES:
        return predefinedValues;
    }
    return null;
  }

  /**
   * Resolves a workbook-level defined name to its area and lists its cells row by row. For
   * example, a name covering B5:B7 gives cells[0] to cells[2] for B5, B6 and B7. Rows and cells
   * are always read from the first sheet, whatever sheet the reference names, and the name must
   * exist in the template.
   */
  private Cell[] getCellsByName(HSSFWorkbook workbook, String name){
    Name xlsName = workbook.getName(name);
    AreaReference reference = new AreaReference(xlsName.getRefersToFormula());
    CellReference[] cellRefs = reference.getAllReferencedCells();
    Cell[] cells = new Cell[cellRefs.length];
    for (int i = 0; i < cellRefs.length; i++){
      cells[i] = workbook.getSheetAt(0)
              .getRow(cellRefs[i].getRow()).getCell(cellRefs[i].getCol());
    }
    return cells;
  }

  public void setProjectName(String name){
    this.projectName = name;
  }

  /**
   * Returns false if no project name was set, if the file cannot be created, or on any write
   * error. An existing file with the same name is overwritten with the filled workbook.
   */
  public boolean save(File outDir){
    if (projectName == null || projectName.isEmpty())
      return false;
    try {
      File file = new File(outDir, String.format("%s%s", projectName, FileManager.REPORT_EXT));
      if (!file.exists()){
        if (!file.createNewFile())
          return false;
      }
      try (FileOutputStream stream = new FileOutputStream(file)) {
        mWorkBook.write(stream);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The code is compared with Locale.getLanguage(), and the first match's label is written to the
   * language cell in row 1.
   */
  private enum Language {
    CHINESE("Chinese", "zh"),
    ESPANOL("Español",      "es"),
    DEUTSCH("Deutsch", "de"),
    FRANCAIS("Francais", "fr"),
    SVENSKA("Svenska", "sv"),
    ENGLISH("English", "en"),
    SUOMI("Suomi", "fi"),
    TURK("Türk", "tr"),
    NORSK("Norsk", "no"),
    ITALIANO("Italiano", "it"),
    RUSSIAN("Русский", "ru");

    private String label;
    private String code;

    Language(String label, String code) {
      this.label = label;
      this.code = code;
    }
  }

}

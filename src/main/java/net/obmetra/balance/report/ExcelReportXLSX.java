/*
 * Builds an Excel report from a report.xlsx template bundled in the assets. The constructor splits
 * each Measurements entry into parallel lists, loads the template and fills it straight away.
 * Filling first writes translated labels for the device language. It then fills each named range:
 * the range's defined name is the FillCell constant's name, a public field is read by reflection
 * from the list chosen by the cell's object type, and object i goes into cell i. Call
 * setProjectName before save, since save needs the project name for the file name.
 */
package net.obmetra.balance.report;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.report.ExcelConstants.FillCell;
import net.obmetra.balance.report.ExcelConstants.Obj_Type;
import net.obmetra.balance.report.ExcelConstants.UnitPart;
import net.obmetra.balance.xml.Measurements;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExcelReportXLSX {

	private final static int LANGUAGE_COLUMN = 24;
	
	/**
	 * The four lists run in parallel: element i of each comes from the same Measurements entry,
	 * and it ends up in cell i of a named range.
	 */
	private List<Object> measurements;
	private List<Object> measurementsRoot = new ArrayList<Object>();
	private List<Object> sensors;
	private List<Object> predefinedValues;
	private String projectName;
	private Context context;
	
	/**
	 * The template workbook loaded by the constructor; every fill step writes into it, and save
	 * serializes it.
	 */
	private XSSFWorkbook mWorkBook; 
	
	/**
	 * Maps a language code to the label used as the language attribute in the translation XML. The
	 * label, not the code, is matched there and is written to LANGUAGE_VALUE.
	 */
	private enum Language {
		CHINESE ("Chinese", "zh"),
		ESPANOL ("Español", "es"),
		DEUTSCH ("Deutsch", "de"),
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
		
		private Language(String label, String code) {
			this.label = label;
			this.code = code;
		}
	};
	
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	/**
	 * Needs a report.xlsx asset: an IOException while opening or reading it becomes an
	 * IllegalStateException. The lists are built before fillData runs because every range fill
	 * reads them.
	 */
	public ExcelReportXLSX(Context context, List<Measurements> sensorData) {
		measurementsRoot = new ArrayList<Object>(sensorData.size());
		measurements = new ArrayList<Object>(sensorData.size());
		sensors = new ArrayList<Object>(sensorData.size());
		predefinedValues = new ArrayList<Object>(sensorData.size());
		this.context = context;
		
		for (Measurements data : sensorData) {
			measurements.add(data.measurement);
			sensors.add(data.sensor);
			measurementsRoot.add(data);
			predefinedValues.add(data.predefinedValues);
		}
		
		InputStream inp;
		try {
			inp = context.getAssets().open("report.xlsx");
			mWorkBook = new XSSFWorkbook (inp);
			fillData();
		} catch (IOException e) {
			throw new IllegalStateException("Add report.xlsx template to assets");
		}
	}
	
	/**
	 * Translations are written before the data ranges. Each fill call resolves its own defined
	 * name, so the data calls do not depend on one another.
	 */
	private void fillData() {
		fillLanguages();
		
		fill(FillCell.VALVE_ID_RANGE);
		fill(FillCell.VALVE_TYPE_RANGE);
		fill(FillCell.VALVE_SIZE_RANGE);
		fill(FillCell.DP_RANGE);
		fill(FillCell.DP_UNIT_RANGE);
		fill(FillCell.FLOW_RANGE);
		fill(FillCell.FLOW_UNIT_RANGE);
		fill(FillCell.FLOW_FACTOR_UNIT);
		fill(FillCell.KV_RANGE);
		fill(FillCell.POSITION_RANGE);
		fill(FillCell.DPMIN_RANGE);
		fill(FillCell.DPMIN_UNIT_RANGE);
		fill(FillCell.LAMBDA_RANGE);
		fill(FillCell.TERMINAL_REMARKS_RANGE);
		fill(FillCell.SERIAL_NUMBER_RANGE);
		fill(FillCell.SV_FLOW_RANGE);
	}
	
	/**
	 * Picks the enum constant whose code equals the default locale's language. For example, a
	 * German locale gives "de" and so the label Deutsch; any code not listed falls back to
	 * English.
	 */
	private void fillLanguages() {
		Locale current = Locale.getDefault();
		Language language = Language.ENGLISH;
		for (Language l : Language.values()) {
			if (l.code.compareTo(current.getLanguage())==0) {
				language = l;
				break;
			}
		}
	
		TranslateReport(language.label);
	}
	
	/**
	 * Streams the rplocale XML. A language element's first attribute sets the current language.
	 * Under the matching language, each item's first attribute is taken as a workbook defined
	 * name, and the item's text is written into the first cell of that name. An item whose name
	 * lookup throws is skipped, and an exception while parsing ends translation with no error.
	 */
	private void TranslateReport(String languageName) {
		try (InputStream in_s = context.getResources().openRawResource(R.raw.rplocale)) {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser pullparser = pullParserFactory.newPullParser();
			pullparser.setInput(new InputStreamReader(in_s));
			
			String xmlLanguage = "";
		    while (pullparser.getEventType()!=XmlPullParser.END_DOCUMENT) {
		    	if(pullparser.getEventType()==XmlPullParser.START_TAG) {
		            String nodeName = pullparser.getName();
		            if (nodeName.equals("language")) {
			            xmlLanguage = pullparser.getAttributeValue(0); 
		            }
		            if (nodeName.equals("item") && xmlLanguage.equals(languageName)) {
			    		//<item id='user_name'><![CDATA[User name]]></item>
			            String cell_name = pullparser.getAttributeValue(0);
			            String text_value = "";
			            // Moves onto the item's content. If that content is not text, the value
			            // stays empty, and the outer next() then advances past it.
			            if (pullparser.next() == XmlPullParser.TEXT) {
			            	text_value = pullparser.getText();
			            }
			            Cell[] cells = null;
			            try {
			            	cells = getCellsByName(mWorkBook, cell_name);
				        } catch(Exception e){ }
			            if (cells!=null) cells[0].setCellValue(text_value);	            
		            }
		    	}
	    		pullparser.next();
		    }

			// Reached only if the whole file parsed without throwing; it writes the chosen
			// language label.
			Cell[] cells = getCellsByName(mWorkBook, "LANGUAGE_VALUE");
            if (cells!=null) cells[0].setCellValue(languageName);
		    
		    
		} catch(Exception e) {
	    }
	}
	
	/**
	 * Resolves the target cells, the reflected field and the source list. It then writes in one of
	 * four ways, chosen by constant: plain values, the value part of a Unit, the unit part of a
	 * Unit, or the joined sensor names. Constants not listed write nothing.
	 */
	private void fill(FillCell cell) {
	
		Cell[] cells = getCellsByName(mWorkBook, cell.name());
		Field field = getFieldFor(cell);
		List<Object> objects = getListFor(cell.getObjType());
		
		switch (cell) {
		case FLOW_FACTOR_UNIT:
		case KV_RANGE:
		case VALVE_TYPE_RANGE:
		case NAME_PLACE_RANGE:
		case VALVE_SIZE_RANGE:
		case VALVE_ID_RANGE:
		case POSITION_RANGE:
		case LAMBDA_RANGE:
		case TERMINAL_REMARKS_RANGE:
		case SV_KV_RANGE:
		case SV_POS_RANGE:
			fillRange(cells, field, objects);
			break;
		case DP_RANGE:
		case DPMIN_RANGE:
		case FLOW_RANGE:	
		case SV_FLOW_RANGE:
		case SV_DP_RANGE:
			fillUnitRange(cells, field, UnitPart.VALUE, objects);
			break;
		case DP_UNIT_RANGE:
		case DPMIN_UNIT_RANGE:
		case FLOW_UNIT_RANGE:
			fillUnitRange(cells, field, UnitPart.UNIT, objects);
			break;		
		case SERIAL_NUMBER_RANGE: 
			// A HashSet drops duplicate names but keeps no fixed order, so with two names the
			// joined text, for example "A, B", may come out in either order.
			Set<String> names = new HashSet<String>();
			for (int i=0; i<sensors.size(); i++) {
				Measurements.Sensor s = (Measurements.Sensor)sensors.get(i);
				names.add(s.name);
			}
			
			// Stops when there are no sensors, or when the first name the set yields is null.
			if (names.size()==0 || names.iterator().next()==null) return;
			
			StringBuffer sbNames = new StringBuffer();
			if (names.size()>1) {
				int i=0;
				for (String n: names) {
					if (i>0) sbNames.append(", ");
					sbNames.append(n);
					i++;
				}
			} else {
				sbNames.append(names.iterator().next());
			}
			
			// All names go into the first cell of the range only.
			cells[0].setCellValue(sbNames.toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the Unit object from each source object, then its value or unit field as chosen by
	 * part. Doubles are written as numbers, anything else as its string, and a null Unit or null
	 * part leaves the cell untouched. The range needs at least as many cells as there are objects,
	 * because cell i receives object i.
	 */
	private void fillUnitRange(Cell[] cells, Field field, UnitPart part, List<Object> objects) {
		Field unitField = getUnitFieldFor(part);
		if (unitField==null) throw new IllegalStateException("Can't find unit field for part " + part.name() + " for obj field " + field.getName() );
		
		for(int i=0; i<objects.size(); i++) {
			try {
				Object unit = field.get(objects.get(i)); 
				if (unit!=null) {
					Object value = unitField.get(unit);
					if (value==null) continue;
					
					if (value instanceof Double)
						cells[i].setCellValue((Double)value);
					else
						cells[i].setCellValue(value.toString());
					
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the field of object i into cell i. Doubles are stored as numbers and other values as
	 * text, and null values leave the template cell as it was.
	 */
	private void fillRange(Cell[] cells, Field field, List<Object> objects) {
		for(int i=0; i<objects.size(); i++) {
			try {
				Object value = field.get(objects.get(i)); 
				if (value!=null) 
					if (value instanceof Double)
						cells[i].setCellValue((Double)value);
					else
					    cells[i].setCellValue(value.toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

    private Object checkDoubleFormat(Object value) {
		if (value!=null && (value instanceof Double)) {
			return String.format("%.2f", (Double)value);
		} 
		return value;
	}

	
	/**
	 * Looks up the public field on Measurements.Unit named by the part, returning null if there is
	 * none; fillUnitRange turns that null into an IllegalStateException.
	 */
	private Field getUnitFieldFor(UnitPart part) {
		try {
			return Measurements.Unit.class.getField(part.getFieldName());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Finds the public field named by the FillCell on the class of its object type, or returns
	 * null if it is absent.
	 */
	private Field getFieldFor(FillCell cell) {
		try {
			return cell.getObjType().getClazz().getField(cell.getFieldName());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any object type not handled in the switch gets the sensor list.
	 */
	private List<Object> getListFor(Obj_Type objType) {
		switch (objType) {
		case MEASUREMENT: return measurements;
		case SET_VALUES: return predefinedValues;
		case MEASUREMENTS_ROOT: return measurementsRoot;
		}
		return sensors;
	}

	
	
	/**
	 * Expands a defined name into every cell it refers to, in area order; for example, a name over
	 * A2:A4 gives three cells. Cells are always taken from the first sheet, and a row missing from
	 * the template throws.
	 */
	private Cell[] getCellsByName(XSSFWorkbook workBook, String name) {
		Name xssfName = workBook.getName(name);
		AreaReference ref = new AreaReference(xssfName.getRefersToFormula());
		CellReference[] cellReferens = ref.getAllReferencedCells();
		Cell[] cells = new Cell[cellReferens.length];
		for (int i=0; i<cellReferens.length; i++) {
			XSSFSheet sheet = workBook.getSheetAt(0);
			XSSFRow row = sheet.getRow(cellReferens[i].getRow());
			cells[i] = row.getCell(cellReferens[i].getCol());
		}
		
		return cells;
	}

	/**
	 * Returns false when there is no project name. The file, named the project name plus the
	 * report extension, is created or overwritten in the given directory, and any IOException also
	 * gives false.
	 */
	public boolean save(File directory) {
		if (projectName==null || projectName.isEmpty()) return false;
		
		try {
			File outFile =  new File (directory, String.format("%s%s", projectName, FileManager.REPORT_EXT_XLSX));
			if (!outFile.exists()) {
				if (!outFile.createNewFile()) return false;
			}
			try (FileOutputStream out = new FileOutputStream (outFile)) {
				mWorkBook.write(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	};
	
}

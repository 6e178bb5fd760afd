/*
 * Maps named ranges in the report template to the data that fills them. Each FillCell constant's
 * name is the defined name looked up in the workbook. Its Obj_Type picks both the class whose
 * public field is read by reflection and the list of objects that field is read from. UnitPart
 * names the part of a Measurements.Unit that a unit range receives: the number or the unit text.
 */
package net.obmetra.balance.report;

import net.obmetra.balance.xml.Measurements;

public final class ExcelConstants {

  /**
   * Renaming a constant breaks the lookup of the template name that matches it. Constants with an
   * empty field name are not among those ExcelReportXLS fills.
   */
  public enum FillCell {
    BALANCING_METHOD(Obj_Type.SENSOR, ""),
    BALANCING_PROTOCOL(Obj_Type.SENSOR, ""),
    CALIBRATION_DATE(Obj_Type.SENSOR, ""),
    DATE(Obj_Type.SENSOR, ""),
    DP_CAPTION(Obj_Type.SENSOR,""),
    DP_RANGE(Obj_Type.MEASUREMENT, "diffpressure"),
    DP_UNIT_RANGE(Obj_Type.MEASUREMENT, "diffpressure"),
    DPMIN_CAPTION(Obj_Type.SENSOR, ""),
    DPMIN_RANGE(Obj_Type.MEASUREMENT,"dpmin"),
    DPMIN_UNIT_RANGE(Obj_Type.MEASUREMENT,"dpmin"),
    FLOW_CAPTION(Obj_Type.SENSOR, ""),
    FLOW_RANGE(Obj_Type.MEASUREMENT, "flow"),
    FLOW_UNIT(Obj_Type.SENSOR, ""),
    FLOW_UNIT_RANGE(Obj_Type.MEASUREMENT, "flow"),
    FLOW_UNIT_VALUE(Obj_Type.SENSOR, ""),
    INSTRUMENT(Obj_Type.SENSOR, ""),
    KV_CAPTION(Obj_Type.SENSOR, ""),
    KV_RANGE(Obj_Type.MEASUREMENT, "kv"),
    FLOW_FACTOR_UNIT(Obj_Type.MEASUREMENT, "flowFactor"),
    LAMBDA_CAPTION(Obj_Type.SENSOR, ""),
    LAMBDA_RANGE(Obj_Type.MEASUREMENT, "lambda"),
    LANGUAGE(Obj_Type.SENSOR, ""),
    MADE_BY(Obj_Type.SENSOR, ""),
    MANUAL_CAPTION(Obj_Type.SENSOR, ""),
    MEASUREMENT(Obj_Type.SENSOR, ""),
    MEDIA(Obj_Type.SENSOR, ""),
    NAME_PLACE_CAPTION(Obj_Type.SENSOR, ""),
    NAME_PLACE_RANGE(Obj_Type.SENSOR, "manufacturer"),
    OBJECT_CAPTION(Obj_Type.SENSOR,""),
    OBJECT_NAME(Obj_Type.SENSOR, ""),
    OBJECT_NAME_VALUE(Obj_Type.SENSOR,""),
    OBJECT_NO(Obj_Type.SENSOR, ""),
    OBJECT_RANGE(Obj_Type.SENSOR,""),
    POSITION_CAPTION(Obj_Type.SENSOR, ""),
    POSITION_RANGE(Obj_Type.MEASUREMENT, "position"),
    PRESSURE_UNIT(Obj_Type.SENSOR, ""),
    PRESSURE_UNIT_VALUE(Obj_Type.SENSOR, ""),
    REMARKS_CAPTION(Obj_Type.SENSOR,""),
    REMARKS_RANGE(Obj_Type.SENSOR,""),
    SERIAL_NUMBER(Obj_Type.SENSOR, ""),
    SERIAL_NUMBER_RANGE(Obj_Type.SENSOR, "name"),
    SETVALUE(Obj_Type.SENSOR, ""),
    SV_DP_CAPTION(Obj_Type.SENSOR, ""),
    SV_DP_RANGE(Obj_Type.SET_VALUES, "diffpressure"),
    SV_FLOW_CAPTION(Obj_Type.SENSOR, ""),
    /**
     * Unlike the other SV_ ranges, which read the predefined values, this one reads the design
     * flow from each measurement.
     */
    SV_FLOW_RANGE(Obj_Type.MEASUREMENT, "designFlow"),
    SV_KV_CAPTION(Obj_Type.SENSOR, ""),
    SV_KV_RANGE(Obj_Type.SET_VALUES, "kv"),
    SV_POS_CAPTION(Obj_Type.SENSOR, ""),
    SV_POS_RANGE(Obj_Type.SET_VALUES, "position"),
    TEMPERATURE(Obj_Type.SENSOR, ""),
    TERMINAL_CAPTION(Obj_Type.SENSOR, ""),
    TERMINAL_REMARKS_RANGE(Obj_Type.MEASUREMENT, "remark"),
    VALVE_ID_CAPTION(Obj_Type.SENSOR, ""),
    /**
     * Reads the root Measurements object itself, so filename must be a public field of that class.
     */
    VALVE_ID_RANGE(Obj_Type.MEASUREMENTS_ROOT, "filename"),
    VALVE_SIZE_CAPTION(Obj_Type.SENSOR,""),
    VALVE_SIZE_RANGE(Obj_Type.SENSOR, "size"),
    VALVE_TYPE_CAPTION(Obj_Type.SENSOR, ""),
    VALVE_TYPE_RANGE(Obj_Type.SENSOR, "model");

    private Obj_Type objType;
    private String fieldName;

    FillCell(Obj_Type objType, String fieldName){
      this.objType = objType;
      this.fieldName = fieldName;
    }

    public Obj_Type getObjType(){
      return objType;
    }

    public String getFieldName(){
      return fieldName;
    }
  }

  /**
   * Class.getField finds public fields only, so each field named in FillCell must be public on the
   * class its Obj_Type gives. The same constant also selects which per-measurement list
   * ExcelReportXLS reads.
   */
  public enum Obj_Type {
    SET_VALUES(Measurements.PredefinedValues.class),
    MEASUREMENT(Measurements.Measurement.class),
    SENSOR(Measurements.Sensor.class),
    MEASUREMENTS_ROOT(Measurements.class);

    private Class clazz;

    Obj_Type(Class clazz){
      this.clazz = clazz;
    }

    public Class getClazz(){
      return clazz;
    }

  }

  /**
   * For example, DP_RANGE writes the value part of the diffpressure unit, and DP_UNIT_RANGE writes
   * its unit text into a second range.
   */
  public enum UnitPart {
    VALUE ("value"),
    UNIT ("unit");

    private String fieldName;

    UnitPart(String fieldName){
      this.fieldName = fieldName;
    }

    public String getFieldName(){
      return fieldName;
    }
  }
}

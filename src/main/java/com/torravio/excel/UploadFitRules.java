/*
 * Loads one rule's definition from a named sheet of an .xls workbook and persists it through
 * Helper. loadFile drives a fixed sequence: parse the workbook and find the sheet, read the rule
 * number from cell A1 and match it against the selected rule, delete the rule's current rows,
 * count the rule columns, save the data rows, save the column definitions, and store the workbook
 * bytes as a template. Sheet rows 1 to 5 hold per-column headers (comparator name, column type,
 * data type, operator, reference name), and data starts at row 6. The fields libro, hoja and
 * numOfColumns are filled by earlier steps and read by later ones, so the call order matters. Two
 * static helpers turn a byte array or Base64 text into bytes.
 */
package com.torravio.excel;

import com.torravio.com.torravio.rules.enums.ValidRuleTypes;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.gene.Trule;
import com.torravio.hb.persistence.gene.TruleKey;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.TruledefinitionKey;
import com.torravio.hb.persistence.gene.Truleid;
import com.torravio.hb.persistence.gene.TruleidKey;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.TrulesbpmKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.rules.helper.RuleHelper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carga de las reglas desde una hoja de calculo
 *
 */
public class UploadFitRules {
    /**
     * LOG
     */
    private static final Logger log = LoggerFactory.getLogger(UploadFitRules.class);

    /**
     * CONTENIDO DEL ARCHIVO EXCEL
     */
    private byte[] contenido;

    /**
     * LIBRO DE EXCEL
     */
    private HSSFWorkbook libro;

    /**
     * NOMBRE DE LA HOJA DE CALCULO
     */
    private String hojaCalculo;

    /**
     * HOJA DE CALCULO
     */
    private HSSFSheet hoja;

    /**
     * NUMERO DE REGLA
     */
    private Integer rule;

    /**
     * DESCRIPCION DE LA REGLA
     */
    private String description;

    /**
     * MODO DE LA REGLA
     */
    private String mode;

    /**
     * NUMERO DE COLUMNAS EN TOTAL
     */
    private int numOfColumns = 0;
    private static final String COMMA = ",";
    private static final String DECIMAL = ".";

    /**
     * INDICE DE LA FILA DEL NOMBRE DEL CAMPO COMPARADOR
     */
    private static final int INDEXROWDESCRIPTION = 1;

    /**
     * INDICE DE LA FILA DE LOS TIPOS DE COLUMNA
     */
    private static final int INDEXROWTYPE = 2;

    /**
     * INDICE DE LA FILA DE LOS TIPOS DE DATO
     */
    private static final int INDEXROWTYPEOFDATA = 3;

    /**
     * INDICE DE LA FILA DE LOS OPERADORES
     */
    private static final int INDEXROWOPERATOR = 4;

    /**
     * INDICE DE LA FILA DE REFERENCIA NOMBRE DE CAMPO
     */
    private static final int INDEXROWREFERENCE = 5;

    /**
     * FORMATO DE NUMEROS DECIMALES PARA EXCEL
     */
    private static final String DECIMAL_FORMAT = "##0.0000000000";

    /**
     * ELIMINACION DE LAS REGLAS VIGENTES
     */
    private static final String SQL_RULES = "delete from TREGLAS tr where tr.fhasta=:vfhasta and tr.numeroregla=:vnumeroregla ";
    /**
     * Like SQL_RULES, this deletes only rows of the given rule number whose fhasta equals the
     * bound timestamp; cleanRules runs this statement before SQL_RULES.
     */
    private static final String SQL_RULES_DEFINITION = "delete from TREGLASDEFINICION tr where tr.fhasta=:vfhasta and tr.numeroregla=:vnumeroregla ";

    /**
     * Only stores the inputs; nothing is parsed until loadFile. A null contenido is allowed and
     * makes loadFile update just the read mode.
     */
    public UploadFitRules(Integer rule,
                          String description,
                          byte[] contenido,
                          String hojaCalculo,
                          String mode) {
        this.contenido = contenido;
        this.hojaCalculo = hojaCalculo;
        this.rule = rule;
        this.description = description;
        this.mode = mode;
    }

    /**
     * INICIO DEL PROCESO, VERIFICA EL ARCHIVO EXCEL, AGREGA LAS REGLAS Y DEFINICIONES
     *
     * @throws Exception
     */
    public void loadFile() throws Exception {
        // With no file content, the sheet steps are skipped and only the read mode is saved and
        // the caches are cleared.
        if (contenido != null) {
            validateSheet();
            Integer ruleNumber = obtainRuleNumber();
            validateRule(ruleNumber, rule);
            // Deletion comes before every insert below, because saveRule inserts new rows under
            // keys that use the same default expiry timestamp.
            cleanRules(ruleNumber);
            // Must run before both processAdd calls, since both loop up to numOfColumns. Counting
            // starts from the field's current value, which is zero on a new instance.
            countNumOfColumns();
            // Data rows are read here, before processAddTruledefinition validates the data-type
            // row. So the type letters used to read the cells have not been checked yet at this
            // point.
            processAddRule(ruleNumber);
            processAddTruledefinition(ruleNumber, description, description);
            saveBpmRules(ruleNumber, description, RequestData.getDetail().getUser());
        }
        // Uses the constructor's rule, which equals the sheet's number whenever validateRule has
        // passed.
        processAddOrderMode(rule, mode);
        // Both RuleHelper entries are cleared after all writes, whether or not a file was loaded.
        RuleHelper.getInstance().clean("mTrules");
        RuleHelper.getInstance().clean("mTrulesData");
    }

    /**
     * CARGA EL LIBRO Y VALIDA QUE EXISTA LA HOJA DE CALCULO
     */
    private void validateSheet() throws Exception {
        // POIFSFileSystem reads the OLE2 container that HSSF needs. Bytes that are not an .xls
        // workbook fail here with POI's own exception.
        ByteArrayInputStream bais = new ByteArrayInputStream(contenido);
        POIFSFileSystem fSFileSystem = new POIFSFileSystem(bais);
        libro = new HSSFWorkbook(fSFileSystem);
        // getSheet returns null when no sheet has that name. throwNullValue turns that into a
        // plain Exception whose message carries the requested name.
        hoja = libro.getSheet(hojaCalculo);
        throwNullValue("NO EXISTE DATOS EN LA HOJA EXCEL, NOMBRE HOJA ENVIADO : " + hojaCalculo, hoja);
    }

    /**
     * OBTIENE EL NUMERO DE COLUMNAS DE LA REGLA SEGÚN LA FILA DE REFERENCIA
     */
    private void countNumOfColumns() {
        // The reference row decides where the rule columns end, and the type row lets IGNORAR
        // columns count even with an empty reference name.
        HSSFRow rowReference = hoja.getRow(INDEXROWREFERENCE);
        HSSFRow rowType = hoja.getRow(INDEXROWTYPE);
        int physicalNumberOfCells = rowReference.getPhysicalNumberOfCells();
        // The loop counts a column when its reference text is non-empty or its type reads exactly
        // IGNORAR. At the first column failing both, it looks one column further: text there means
        // a gap, which is an error. Otherwise counting stops. Example: references A, B, empty,
        // empty give 2; references A, empty, C raise RUL001. Missing cells read as empty text
        // through obtenerTexto.
        while (numOfColumns <= physicalNumberOfCells) {
            Cell actualValue = rowReference.getCell(numOfColumns);
            Cell actualType = rowType.getCell(numOfColumns);

            String actualTextValue = obtenerTexto(actualValue, numOfColumns, INDEXROWREFERENCE);
            String actualTypeValue = obtenerTexto(actualType, numOfColumns, INDEXROWTYPE);

            if (!StringUtils.isEmpty(actualTextValue) || "IGNORAR".equals(actualTypeValue)) {
                numOfColumns++;
                continue;
            }
            Cell nextValue = rowReference.getCell(numOfColumns + 1);
            String nextText = obtenerTexto(nextValue, numOfColumns + 1, INDEXROWREFERENCE);
            if (!StringUtils.isEmpty(nextText))
                throw new TorravioException("RUL001", "LA FILA {0} COLUMNA {1} ESTÁ VACÍA", INDEXROWREFERENCE + 1,
                        numOfColumns);
            break;
        }
    }

    /**
     * OBTIENE TEXTO
     *
     * @param pValue  VALOR
     * @param pColumn NUMERO DE LA COLUMNA
     * @param pRow    NUMERO DE LA FILA
     * @return TEXTO
     */
    private String obtenerTexto(Cell pValue, int pColumn, int pRow) {
        String result;
        try {
            // A null cell throws NullPointerException, which means empty text. Any other failure,
            // such as POI refusing to read text from a numeric cell, becomes a RUL001 format error
            // for the given row and column.
            result = pValue.getStringCellValue();
        } catch (NullPointerException e) {
            result = "";
        } catch (Exception e) {
            throw new TorravioException("RUL001", "LA FILA {0} COLUMNA {1} DEBE TENER FORMATO TEXTO", pRow, pColumn);
        }
        return result;
    }

    /**
     * AGREGA EL MODO DE LECTURA DE LOS ARCHIVOS
     *
     * @param pRuleNumber
     * @param pMode
     * @throws Exception
     */
    private void processAddOrderMode(Integer pRuleNumber, String pMode) throws Exception {
        // Column -1 is a reserved slot for the read mode. The Truleid with key (rule, -1) is
        // created once and never modified.
        TruleidKey truleidkey = new TruleidKey(pRuleNumber, -1);
        Truleid trule = (Truleid) Helper.getBean(Truleid.class, truleidkey);
        if (trule == null) {
            trule = new Truleid(truleidkey);
            Helper.save(trule);
        }
        // The mode is stored as both column name and comparator name, with operator "=", type "S"
        // and column type MODOLECTURA. pMode must not be null because saveTruledefinition trims
        // it.
        saveTruledefinition(pRuleNumber, -1, pMode, pMode, "=", "S", "MODOLECTURA");
    }

    /**
     * FILTRA E ELIMINA LAS REGLAS DE TREGLAS Y TREGLASDEFINICION
     *
     * @param pRuleNumber
     */
    private void cleanRules(Integer pRuleNumber) throws Exception {
        cleanDefinitionRule(pRuleNumber);
        cleanMainRule(pRuleNumber);
    }

    private void cleanMainRule(Integer pRuleNumber) throws Exception {
        SQLQuery sqlquery = Helper.createSQLQuery(SQL_RULES);
        // Binding the default expiry timestamp limits the delete to the rule's current rows, and
        // the statement runs as native SQL through executeUpdate.
        sqlquery.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        sqlquery.setInteger("vnumeroregla", pRuleNumber);
        sqlquery.executeUpdate();
    }

    private void cleanDefinitionRule(Integer pRuleNumber) throws Exception {
        SQLQuery sqlquery = Helper.createSQLQuery(SQL_RULES_DEFINITION);
        sqlquery.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        sqlquery.setInteger("vnumeroregla", pRuleNumber);
        sqlquery.executeUpdate();
    }

    /**
     * VALIDA QUE EL NUMERO DE REGLA DEL FORMULARIO COINCIDA CON EL DEL ARCHIVO EXCEL
     *
     * @param pSheetRule
     * @param pDetailRule
     */
    private void validateRule(Integer pSheetRule, Integer pDetailRule) {
        // Both numbers must be non-null. Example: sheet rule 12 against selected rule 15 raises
        // RUL-001 with both values.
        if (pSheetRule.compareTo(pDetailRule) != 0)
            throw new TorravioException("RUL-001",
                    "NÚMERO DE REGLA {0} DE LA HOJA NO COINCIDE CON LA REGLA SELECCIONADA {1} ",
                    pSheetRule,
                    pDetailRule);
    }

    /**
     * OBTIENE EL NUMERO DE LA REGLA DESDE LA CELDA (0, 0)
     *
     * @return NUMERO DE LA REGLA
     */
    private Integer obtainRuleNumber() {
        HSSFRow filaInicial = hoja.getRow(0);
        // Reading A1 sits outside the try below, so the errors of obtainCellStringValue (RUL-002,
        // or ArithmeticException for a fraction) reach the caller unchanged.
        String ruleNumberString = obtainCellStringValue(filaInicial.getCell(0));
        Integer ruleNumber = 0;

        // If parsing fails, the load stops with RUL-001.
        try {
            // Text with surrounding spaces or letters, such as "15 " or "R15", fails Integer
            // parsing and becomes RUL-001.
            ruleNumber = new Integer(ruleNumberString);
        } catch (Exception e) {
            throw new TorravioException("RUL-001",
                    "NÚMERO DE REGLA NO VÁLIDO EN CELDA(A, A)");
        }
        return ruleNumber;
    }

    /**
     * OBTIENE EL VALOR DE LA CELDA INDICADA
     *
     * @param pCell CELDA A SER LEIDA
     * @return VALOR OBTENIDO
     */
    private String obtainCellStringValue(HSSFCell pCell) {
        String value;
        switch (pCell.getCellType()) {
            case HSSFCell.CELL_TYPE_NUMERIC:
                // A numeric cell such as 15.0 becomes "15". setScale(0) has no rounding mode, so a
                // fraction such as 15.5 throws ArithmeticException.
                value = String.valueOf(new BigDecimal(pCell.getNumericCellValue()).setScale(0));
                break;
            case HSSFCell.CELL_TYPE_STRING:
                value = pCell.getRichStringCellValue().getString();
                break;
            // Blank, boolean, formula and error cells give null, which is reported as RUL-002.
            default:
                value = null;
        }
        if (value == null) {
            throw new TorravioException("RUL-002",
                    "NÚMERO DE REGLA EN HOJA EXCEL NO ENVIADO");
        }

        return value;
    }

    /**
     * GUARDA UNA REFERENCIA DE LA REGLA EN TRULESBPM TRULESBPMDEFINITIONS
     *
     * @param pRuleNumber
     * @param pDescription
     * @param pUser
     */
    private void saveBpmRules(Integer pRuleNumber,
                              String pDescription,
                              String pUser) throws Exception {

        // TRULESBPM
        TrulesbpmKey ruleBpmKey = new TrulesbpmKey("ES", pRuleNumber, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        // The Trulesbpm row, keyed by "ES", the rule number and the expiry timestamp, is created
        // once with the current time and description. An existing row keeps its old description.
        Trulesbpm ruleBpm = (Trulesbpm) Helper.getBean(Trulesbpm.class, ruleBpmKey);

        if (ruleBpm == null) {
            GregorianCalendar calendar = new GregorianCalendar();
            ruleBpm = new Trulesbpm(ruleBpmKey, new Timestamp(calendar.getTimeInMillis()), pDescription);
            Helper.save(ruleBpm);
        }

        // TRULESBPMDEFINITIONS
        TrulesbpmdefinitionsKey filaKey = new TrulesbpmdefinitionsKey(pRuleNumber,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Trulesbpmdefinitions nuevaFila = (Trulesbpmdefinitions) Helper.getBean(Trulesbpmdefinitions.class, filaKey);

        // The entry user is set only when the row is first created, while the modification user is
        // updated on every load.
        if (nuevaFila == null) {
            GregorianCalendar calendar = new GregorianCalendar();
            nuevaFila = new Trulesbpmdefinitions(filaKey, new Timestamp(calendar.getTimeInMillis()));
            nuevaFila.setCusuario_ingreso(pUser);
        }

        nuevaFila.setCusuario_modificacion(pUser);
        // The whole uploaded workbook is stored as a blob, and the same Blob is set as both
        // plantilla and plantillacondatos. saveOrUpdate then persists either the new or the
        // existing row.
        Blob plantilla = Hibernate.getLobCreator(Helper.getSession())
                .createBlob(contenido);
        nuevaFila.setPlantilla(plantilla);
        nuevaFila.setPlantillacondatos(plantilla);
        Helper.saveOrUpdate(nuevaFila);

    }

    /**
     * LANZA EXCEPCION A PARTIR DE UN VALOR NULL
     *
     * @param pField
     * @param pObject
     * @throws Exception
     */
    private void throwNullValue(String pField, Object pObject) throws Exception {
        if (pObject == null) {
            // The "{0}" pattern makes the message the field text itself.
            throw new Exception(MessageFormat.format("{0}", pField));
        }
    }

    /**
     * AGREGA EL DETALLE DE LAS COLUMNAS DE LA REGLA
     *
     * @param pRuleNumber
     * @param pRuleName
     * @param pDescription
     * @throws Exception
     */
    private void processAddTruledefinition(Integer pRuleNumber,
                                           String pRuleName,
                                           String pDescription) throws Exception {
        HSSFRow filaNombreCampoComparador = hoja.getRow(INDEXROWDESCRIPTION);
        HSSFRow filaTipo = hoja.getRow(INDEXROWTYPE);
        HSSFRow filaTipoDato = hoja.getRow(INDEXROWTYPEOFDATA);
        HSSFRow filaOperador = hoja.getRow(INDEXROWOPERATOR);
        HSSFRow filaDescriptiva = hoja.getRow(INDEXROWREFERENCE);

        // Definition column 0 is a header entry: the description is used as both column name and
        // comparator name, with "=", "S" and INFORMACION. Sheet column i is then saved as
        // definition column i + 1.
        saveTruledefinition(pRuleNumber, 0, pDescription, pRuleName, "=", "S", "INFORMACION");

        for (int i = 0; i < numOfColumns; i++) {
            // For an IGNORAR column the reference text is taken as it is, even when empty, instead
            // of going through obtenerNombreColumna, which rejects empty names. This test is
            // exact-case, while obtenerTipo uppercases before validating.
            String nombreColumna = "IGNORAR".equals(obtenerTexto(filaTipo.getCell(i), i, INDEXROWTYPE))
                    ? obtenerTexto(filaDescriptiva.getCell(i), i, INDEXROWREFERENCE) : obtenerNombreColumna(filaDescriptiva, i);
            String nombreCampoComparador = obtenerNombreCampoComparador(filaNombreCampoComparador, i);
            String columntype = obtenerTipo(filaTipo, i);
            String type = obtenerTipoDato(filaTipoDato, i);
            String operador = obtenerOperador(filaOperador, i);

            saveTruledefinition(pRuleNumber, i + 1, nombreColumna, nombreCampoComparador, operador, type, columntype);
        }
    }

    /**
     * GUARDADO DE LA DEFINICION DE LA REGLA
     *
     * @param pRuleNumber
     * @param pColumn
     * @param pColumnName
     * @param pComparatorName
     * @param pOperator
     * @param pType
     * @param pColumnType
     * @throws Exception
     */
    private void saveTruledefinition(Integer pRuleNumber,
                                     Integer pColumn,
                                     String pColumnName,
                                     String pComparatorName,
                                     String pOperator,
                                     String pType,
                                     String pColumnType) throws Exception {
        // Definitions are looked up by rule, column and expiry timestamp and updated in place when
        // found, or created otherwise.
        TruledefinitionKey truledefinitionKey = new TruledefinitionKey(pRuleNumber, pColumn,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Truledefinition truledefinition = (Truledefinition) Helper.getBean(Truledefinition.class,
                truledefinitionKey);
        if (truledefinition == null) {
            truledefinition = new Truledefinition();
            truledefinition.setPk(truledefinitionKey);
        }

        GregorianCalendar calendar = new GregorianCalendar();

        // fdesde is reset to the current time on every save, including updates. Both names are
        // trimmed, so neither may be null.
        truledefinition.setFdesde(new Timestamp(calendar.getTimeInMillis()));
        truledefinition.setNombrecolumna(pColumnName.trim());
        truledefinition.setNombrecampocomparador(pComparatorName.trim());
        truledefinition.setOperador(pOperator);
        truledefinition.setTipodato(pType);
        truledefinition.setTipocolumna(pColumnType);
        Helper.saveOrUpdate(truledefinition);
    }

    /**
     * OBTENER EL NOMBRE DE LA COLUMNA PARA LA REGLA
     *
     * @param pRow
     * @param pColumn
     * @return NOMBRE DE LA COLUMNA
     */
    private String obtenerNombreColumna(HSSFRow pRow, int pColumn) throws Exception {
        String value = null;
        // Any read failure, whether a missing row or cell or a non-text cell, becomes null and
        // ends in the same error as an empty name. Example: column index 2 is reported as "FILA: 6
        // COLUMNA: 3".
        try {
            HSSFCell celda = pRow.getCell(pColumn);
            value = celda.getStringCellValue();
        } catch (Exception ex) {
            value = null;
        }
        if (value == null || value.trim().compareTo("") == 0) {
            throw new Exception(MessageFormat.format("LA FILA: {0} COLUMNA: {1}, REQUIERE UN NOMBRE DIFERENTE A VACÍO ",
                    INDEXROWREFERENCE + 1, pColumn + 1));
        }
        return value.trim();
    }

    /**
     * OBTENER EL NOMBRE DEL DESCRIPTOR DE LA REGLA
     *
     * @param pRow
     * @param pColumn
     * @return NOMBRE DEL DESCRIPTOR
     */
    private String obtenerNombreCampoComparador(HSSFRow pRow, int pColumn) throws Exception {
        String value = null;
        try {
            HSSFCell celda = pRow.getCell(pColumn);
            value = celda.getStringCellValue();
        }catch (Exception ex){
            // The fallback to the reference name applies only when reading throws. An existing
            // text cell that is blank returns blank text and fails with the descriptive-name error
            // below.
            value = obtenerNombreColumna(hoja.getRow(INDEXROWREFERENCE),pColumn);
        }
        if (value == null || value.trim().compareTo("") == 0) {
            throw new Exception(MessageFormat.format(
                    "LA FILA: {0} COLUMNA: {1}, REQUIERE UN NOMBRE DESCRIPTIVO DIFERENTE A VACÍO ", INDEXROWDESCRIPTION + 1,
                    pColumn + 1));
        }
        return value.trim();
    }

    /**
     * OBTENER TIPO DE COLUMNA
     *
     * @param pRow
     * @param pColumn
     * @return TIPO DE COLUMNA
     */
    private String obtenerTipo(HSSFRow pRow, int pColumn) {
        String type = null;
        HSSFCell celda = pRow.getCell(pColumn);
        // The type cell must exist for every counted column, because celda is dereferenced here
        // without a null check.
        System.out.println("celda fila " + celda.getRowIndex() + " celda columna: " + celda.getColumnIndex());
        // Only text cells give a value, uppercased. Any other cell type leaves type null, which
        // fails validation.
        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING:
                type = celda.getStringCellValue().toUpperCase();
                break;
            default:
                // Nothing to do here
                break;
        }

        // The value passes when replacing each match of the ValidRuleTypes pattern with "1" leaves
        // exactly "1", so a single match has to cover the whole string.
        boolean isValid = !StringUtils.isEmpty(type) &&
                ("1".equals(type.replaceAll(ValidRuleTypes.RULE_COLUMN_TYPE.getType(), "1")));

        if (!isValid) {
            throw new TorravioException("RUL-001", "TIPO DE COLUMNA {0} NO VÁLIDO ({1}) ", type,
                    ValidRuleTypes.RULE_COLUMN_TYPE.getType());
        }
        return type;
    }

    /**
     * OBTENER TIPO DE DATOS
     *
     * @param pRow
     * @param pColumn
     * @return TIPO DE DATO
     */
    private String obtenerTipoDato(HSSFRow pRow, int pColumn) {
        String type = null;
        HSSFCell celda = pRow.getCell(pColumn);
        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING:
                // The first letter of this value (B, I, S or D) is what obtenerDatoNumerico and
                // obtenerDatoTexto switch on when reading data cells.
                type = celda.getStringCellValue().toUpperCase();
                break;
            default:
                // Nothing to do here
                break;
        }

        boolean isValid = !StringUtils.isEmpty(type) &&
                ("1".equals(type.replaceAll(ValidRuleTypes.RULE_VALUE_TYPE.getType(), "1")));

        if (!isValid) {
            throw new TorravioException("RUL-001", "TIPO DE DATO {0} NO VÁLIDO ({1})", type,
                    ValidRuleTypes.RULE_VALUE_TYPE.getType());
        }
        return type;
    }

    /**
     * OBTENER EL OPERADOR
     *
     * @param pRow
     * @param pColumn
     * @return VALOR DEL OPERADOR
     */
    private String obtenerOperador(HSSFRow pRow, int pColumn) {
        String operator = null;
        HSSFCell celda = pRow.getCell(pColumn);
        switch (celda.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING:
                operator = celda.getStringCellValue().toUpperCase();
                break;
            default:
                // Nothing to do here
                break;
        }

        // Same single-match test as the column and data types, using the operator pattern, applied
        // to the uppercased operator text.
        boolean isValid = !StringUtils.isEmpty(operator) &&
                ("1".equals(operator.replaceAll(ValidRuleTypes.RULE_OPERATOR_TYPE.getType(), "1")));

        if (!isValid) {
            throw new TorravioException("RUL-001", "TIPO DE DATO {0} NO VÁLIDO ({1})", operator,
                    ValidRuleTypes.RULE_OPERATOR_TYPE.getType());
        }
        return operator;
    }

    /**
     * AGREGA EL DETALLE DE LA REGLA
     *
     * @param pRuleNumber
     * @throws Exception
     */
    private void processAddRule(Integer pRuleNumber) throws Exception {
        int numFilas = hoja.getLastRowNum();
        int secuencia = 1;
        // Column 0, sequence 0 is a header row holding INFORMACION. Data rows start at sequence 1.
        saveRule(pRuleNumber, 0, 0, "INFORMACION");

        // Data starts at row index 6, right after the five header rows, and runs through
        // getLastRowNum inclusive.
        for (int i = 6; i <= numFilas; i++) {
            HSSFRow rowData = hoja.getRow(i);
            // Rows that are null or have every counted cell empty are skipped. Type errors in any
            // counted cell already surface during this check.
            boolean isValid = verifyValidRule(rowData, i);
            if (isValid) {
                for (int column = 0; column < numOfColumns; column++) {
                    HSSFCell celda = rowData.getCell(column);
                    String cellValue;

                    // Every counted column of a kept row is saved, including empty cells, which
                    // are stored as null values.
                    try{
                        cellValue = obtenerValorCeldaDatos(celda,i);
                    }catch (TorravioException e){
                        // Specific Torravio errors pass unchanged, and anything else is reported as
                        // a generic read error for this row and column.
                        throw e;
                    }catch (Exception e){
                        // The reported row here is the 0-based index i, while the column is
                        // 1-based.
                        throw new TorravioException("RUL-001", "ERROR AL LEER LA FILA {0} COLUMNA {1}",
                                i,
                                column+1);
                    }

                    saveRule(pRuleNumber, column + 1, secuencia, cellValue);
                }
            }
            // The sequence advances for skipped rows too, so it always equals the row index minus
            // 5. Example: row 6 is sequence 1, row 7 blank is skipped, and row 8 is sequence 3.
            secuencia++;
        }
    }

    /**
     * Returns true at the first counted cell whose read value is non-empty, and false for a null
     * row or a row with all cells empty.
     */
    private boolean verifyValidRule(HSSFRow pRowData, Integer pRow) {
        boolean isValid = false;
        if (pRowData != null) {
            for (int column = 0; column < numOfColumns; column++) {
                HSSFCell celda = pRowData.getCell(column);
                String valorCelda = obtenerValorCeldaDatos(celda,pRow);
                isValid = !StringUtils.isEmpty(valorCelda);
                if (isValid) return isValid;
            }
            return isValid;
        }
        return isValid;
    }

    /**
     * GUARDADO DE LA REGLA
     *
     * @param pRuleNumber
     * @param pColumn
     * @param pSequence
     * @param pValue
     * @throws Exception
     */
    private void saveRule(Integer pRuleNumber,
                          Integer pColumn,
                          Integer pSequence,
                          String pValue) throws Exception {
        // Nothing is looked up first; a new Trule is always inserted. loadFile runs cleanRules for
        // the same rule number and expiry timestamp before any call here.
        TruleKey trulekey = new TruleKey(pRuleNumber, pColumn, pSequence, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        GregorianCalendar calendar = new GregorianCalendar();
        Trule trule = new Trule(trulekey, new Timestamp(calendar.getTimeInMillis()));
        // Null values stay null, and all other values are stored trimmed.
        trule.setValor(pValue != null ? pValue.trim() : pValue);
        Helper.save(trule);
    }

    /**
     * OBTENER EL VALOR DE LA CELDA DE DATOS EN EXCEL SEGÚN EL TIPO POR EL QUE GUARDA SUS DATOS
     *
     * @param pCell
     * @return DATO DE LA CELDA
     */
    private String obtenerValorCeldaDatos(HSSFCell pCell, int pRow) {
        String valor;
        try {
            // A missing cell throws NullPointerException here, and the generic catch below turns
            // it into null.
            switch (pCell.getCellType()) {
                case HSSFCell.CELL_TYPE_NUMERIC:
                    valor = obtenerDatoNumerico(pCell, pRow);
                    break;
                case HSSFCell.CELL_TYPE_STRING:
                    valor = obtenerDatoTexto(pCell, pRow);
                    break;
                case HSSFCell.CELL_TYPE_BOOLEAN:
                    // Booleans are stored as "1" for true and "0" for false.
                    if (pCell.getBooleanCellValue()) {
                        valor = "1";
                    } else {
                        valor = "0";
                    }
                    break;
                case HSSFCell.CELL_TYPE_BLANK:
                    valor = null;
                    break;
                case HSSFCell.CELL_TYPE_FORMULA:
                    // A new evaluator is created for each formula cell. For numeric and text
                    // results the cell itself is passed on to the helpers; only the boolean case
                    // uses the evaluated CellValue.
                    FormulaEvaluator evaluador = libro.getCreationHelper()
                            .createFormulaEvaluator();
                    CellValue valorCelda = evaluador.evaluate(pCell);

                    switch (valorCelda.getCellType()) {
                        case HSSFCell.CELL_TYPE_NUMERIC:
                            valor = obtenerDatoNumerico(pCell, pRow);
                            break;
                        case HSSFCell.CELL_TYPE_STRING:
                            valor = obtenerDatoTexto(pCell, pRow);
                            break;
                        case HSSFCell.CELL_TYPE_BOOLEAN:
                            valor = valorCelda.getBooleanValue() ? "1" : "0";
                            break;
                        case HSSFCell.CELL_TYPE_BLANK:
                            valor = null;
                            break;
                        default:
                            valor = null;
                            break;
                    }
                    break;
                default:
                    valor = null;
            }
        } catch (TorravioException e) {
            throw e;
        } catch (ArithmeticException ex) {
            // A fractional number in an I column cannot be scaled to a whole number.
            throw new TorravioException("RUL-001", "ERROR AL LEER LA FILA {0} COLUMNA {1}", pRow + 1,
                    pCell.getColumnIndex() + 1);
        } catch (Exception ex) {
            // Any other non-Torravio failure, such as a missing cell, yields null, so the cell counts
            // as empty. TorravioException carries type mismatches to the caller.
            valor = null;
        }
        return valor;
    }

    /**
     * OBTENER DATO DE EXCEL NUMERICO
     *
     * @param pCell
     * @return DATO NUMERICO
     */
    private String obtenerDatoNumerico(HSSFCell pCell, int pRow) throws Exception {
        // The data-type letter is read from row 3 of the same column. An empty type text makes
        // charAt(0) throw, and obtenerValorCeldaDatos turns that into null.
        Character dataType = hoja.getRow(INDEXROWTYPEOFDATA)
                .getCell(pCell.getColumnIndex())
                .getStringCellValue()
                .charAt(0);
        String columnName = obtenerTexto(hoja.getRow(INDEXROWREFERENCE)
                .getCell(pCell.getColumnIndex()), pCell.getColumnIndex(), INDEXROWREFERENCE);
        boolean isThrowError = false;
        // The pattern has no grouping, so any comma in its output can only be a locale decimal
        // separator.
        DecimalFormat format = new DecimalFormat(DECIMAL_FORMAT);
        String value = "";
        switch (dataType) {
            case 'B':
                // B keeps ten decimals. Example: 1234.5 becomes "1234.5000000000", and a locale
                // that prints "1234,5000000000" is normalised to a dot.
                value = format.format(pCell.getNumericCellValue());
                value = value.replaceAll(COMMA, DECIMAL);
                break;
            case 'I':
                value = String.valueOf(new BigDecimal(String.valueOf(pCell.getNumericCellValue())).setScale(0));
                break;
            case 'S':
                isThrowError = true;
                break;
            case 'D':
                isThrowError = true;
                break;
            default:
                // Any other letter stores the raw double text, such as "3.0" for 3.
                value = String.valueOf(pCell.getNumericCellValue());
        }

        // S and D columns reject numeric cells. The reported row is made 1-based by the
        // pre-increment.
        if (isThrowError) throw new TorravioException("RULE-007",
                "CAMPO \"{0}\" FILA {1} DEBE SER ENVIADO COMO TEXTO SIN EMBARGO LA CELDA ES NUMÉRICA", columnName, ++pRow);

        return value;
    }

    /**
     * OBTENER DATO DE EXCEL TEXTO
     *
     * @param pCell
     * @return DATO DE TEXTO
     */
    private String obtenerDatoTexto(HSSFCell pCell, int pRow) throws Exception {
        Character dataType = hoja.getRow(INDEXROWTYPEOFDATA)
                .getCell(pCell.getColumnIndex())
                .getStringCellValue()
                .charAt(0);
        String columnName = obtenerTexto(hoja.getRow(INDEXROWREFERENCE)
                .getCell(pCell.getColumnIndex()), pCell.getColumnIndex(), INDEXROWREFERENCE);
        String value;
        switch (dataType) {
            case 'B':
                value = pCell.getStringCellValue();
                value = value.replaceAll(COMMA, "");
                validateNumber(value, columnName, pRow);
                break;
            case 'I':
                value = pCell.getStringCellValue();
                value = value.replaceAll(COMMA, "");
                validateNumber(value, columnName, pRow);
                break;
            case 'D':
                value = pCell.getStringCellValue();

                try {
                    // Non-lenient parsing rejects out-of-range fields such as month 13. Formatting
                    // back and comparing also rejects values that parse but are not zero-padded to
                    // the exact yyyy-MM-dd form.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.setLenient(false);
                    if (!sdf.format(sdf.parse(value)).equals(value))
                        throw new TorravioException("RUL009",
                                "CAMPO \"{0}\" FILA {1} SIN FORMATO yyyy-MM-dd, "
                                        + "FECHA INVÁLIDA {2}", columnName, ++pRow, value);
                } catch (ParseException e) {
                    // Unparseable text, including blank text, gets the same RUL009 message with a
                    // 1-based row.
                    throw new TorravioException("RUL009",
                            "CAMPO \"{0}\" FILA {1} SIN FORMATO yyyy-MM-dd, " + "FECHA INVÁLIDA {2}", columnName, ++pRow, value);
                }
                break;
            case 'S':
                value = pCell.getStringCellValue();
                break;
            default:
                // For any other letter, POI refuses to read a number from a text cell, and
                // obtenerValorCeldaDatos turns that into null.
                value = String.valueOf(pCell.getNumericCellValue());
        }
        return value;
    }

    private void validateNumber(String pValue, String pColumnName, int pRow) throws Exception {
        try {
            // Empty text passes unchecked. BigDecimal also accepts forms such as "-0.5" and "1E3".
            if (!StringUtils.isEmpty(pValue)) new BigDecimal(pValue);
        } catch (NumberFormatException number) {
            throw new TorravioException("RUL001", "CAMPO \"{0}\" FILA {1} CON VALOR {2} NO ES NUMÉRICO",
                    pColumnName, ++pRow, pValue);
        }
    }

    /**
     * OBTIENE LOS BYTES DE LA REGLA, YA SEA COMO ARREGLO DE BYTES O COMO TEXTO EN BASE64
     *
     * @param pRuleObject
     * @return BYTES DE LA REGLA
     */

    private static byte[] getRuleBytes(Object pRuleObject) throws Exception {
        // A byte array is returned as the same array, a String is decoded as Base64 with
        // commons-codec, and any other object gives null.
        byte[] ruleBytes = null;
        if (pRuleObject instanceof byte[]) {
            ruleBytes = (byte[]) pRuleObject;
        } else if (pRuleObject instanceof String) {
            ruleBytes = Base64.decodeBase64((String) pRuleObject);
        }
        return ruleBytes;
    }

    public static byte[] verifyNull(Object pObject) throws Exception {
        byte[] rulebyte = null;
        Integer size = 0;

        // Byte arrays are sized by their length, while any String, whatever its length, is given
        // size 2 and so always reaches decoding. A null or any other object keeps size 0.
        if (pObject instanceof byte[])
            size = ((byte[]) pObject).length;
        else if (pObject instanceof String)
            size = pObject != null ? 2 : 0;


        // Only a size of 2 or more returns bytes. Example: a one-byte array gives null, and a
        // two-byte array is returned as it is.
        if (size > 1) {
            log.warn("ZICE" + size);
            rulebyte = getRuleBytes(pObject);
        }
        return rulebyte;


    }

}

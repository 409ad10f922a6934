/*
 * Imports and exports spreadsheets through EasyPOI, linking an export to a later import by a
 * digest. exportExcel builds a workbook from beans and adds a hidden sheet named digest that holds
 * the MD5 hex of the data sheet's name. When selectors are given it also attaches dropdown lists
 * to columns, then streams the file as an .xls attachment via downLoadExcel. importExcel buffers
 * the upload and rejects it unless that digest matches the MD5 of the first sheet's name. It then
 * parses the file into beans and passes the list to the caller's consumer.
 */
package com.ly.mybatis.mapperservice.util;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.ly.mybatis.mapperservice.service.ExcelFieldSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.springframework.util.StringUtils;

/**
 * Only static helpers, with no fields.
 */
public class MPSExcelUtil {
    /**
     * A null stream returns without calling the consumer. Any exception is rethrown as a
     * RuntimeException, and the caller's stream is closed in every case.
     */
    public static <T> void importExcel(ImportParams params, InputStream inputStream, Class<T> clazz, Consumer<List<T>> consumer) {
        if (inputStream == null) {
            return;
        }
        // The upload is copied into memory so the same bytes can be read twice: once by POI for
        // the digest check and once by EasyPOI for the beans.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IoUtil.copy(inputStream, baos);
        ByteArrayInputStream userIs = new ByteArrayInputStream(baos.toByteArray());
        try {
            Workbook workbook = WorkbookFactory.create(userIs);
            // the exported template carries a hidden sheet holding the MD5 of the first sheet's name
            Sheet digest = workbook.getSheet("digest");
            // A missing sheet, row or cell each raise the same template message.
            if (digest == null) {
                throw new RuntimeException("请下载模板再编辑上传");
            }
            Row row = digest.getRow(0);
            if (row == null) {
                throw new RuntimeException("请下载模板再编辑上传");
            }
            Cell cell = row.getCell(0);
            if (cell == null) {
                throw new RuntimeException("请下载模板再编辑上传");
            }
            // A numeric digest cell makes POI throw here, and the generic catch below rewraps that
            // exception.
            String cellValue = cell.getStringCellValue();
            String sheetName = workbook.getSheetName(0);
            // Example: a sheet exported as Users must carry md5Hex of Users, so renaming the first
            // sheet in the spreadsheet fails this check.
            String sheetDigest = DigestUtil.md5Hex(sheetName);
            if (!Objects.equals(cellValue, sheetDigest)) {
                throw new RuntimeException("请下载模板再编辑上传");
            }
            // WorkbookFactory consumed the buffer; reset rewinds the ByteArrayInputStream to its
            // start so EasyPOI reads the whole file again.
            userIs.reset();
            List<T> list = ExcelImportUtil.importExcel(userIs, clazz, params);
            consumer.accept(list);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NoSuchElementException e) {
            throw new RuntimeException("模板不能为空");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } finally {
            IoUtil.close(inputStream);
            IoUtil.close(baos);
            IoUtil.close(userIs);
        }
    }

    /**
     * When EasyPOI returns a null workbook, nothing is written to the response.
     */
    public static <T> void exportExcel(String fileName, String sheetName, Class<T> clazz, List<ExcelFieldSelector> selectors,
                                       List<? extends T> collection, HttpServletResponse response) {
        // The title is null, and the dropdown step below reads the column headers from row 0 of
        // the first sheet.
        ExportParams exportParams = new ExportParams(null, sheetName);
        if (collection == null) {
            // A null list becomes empty so the export still runs with no rows.
            collection = new ArrayList<>();
        }
        Workbook workbook = ExcelExportUtil.exportExcel(exportParams, clazz, collection);
        if (workbook != null) {
            // The digest sheet is created after the data sheet, so the data sheet stays at index
            // 0, where importExcel reads its name.
            Sheet digest = workbook.createSheet("digest");
            Row digestRow = digest.createRow(0);
            Cell digestCell = digestRow.createCell(0);
            digestCell.setCellValue(DigestUtil.md5Hex(sheetName));
            workbook.setSheetHidden(workbook.getSheetIndex(digest), true);
            // Without selectors, no dropdowns are added.
            if (selectors != null) {
                List<Field> fields = new ArrayList<>();
                // Walks up from clazz to Object, so superclass fields count too; subclass fields
                // come first in the list.
                Class<?> fieldClass = clazz;
                while (fieldClass != Object.class) {
                    Field[] declaredFields = fieldClass.getDeclaredFields();
                    fields.addAll(Arrays.asList(declaredFields));
                    fieldClass = fieldClass.getSuperclass();
                }
                // Maps each field name to its @Excel header, for example a field userName with
                // name Name gives userName to Name. Fields without the annotation hit the
                // NullPointerException and are dropped, as are blank headers. On duplicate field
                // names the merge keeps the earlier one in encounter order, which is the subclass
                // field.
                Map<String, String> nameMap = fields.parallelStream()
                        .map(field -> {
                            String name = field.getName();
                            try {
                                Excel excel = field.getAnnotation(Excel.class);
                                String header = excel.name();
                                if (!StringUtils.hasText(header)) {
                                    return null;
                                }
                                String[] s = new String[2];
                                s[0] = name;
                                s[1] = header;
                                return s;
                            } catch (NullPointerException e) {
                                return null;
                            }
                        }).filter(Objects::nonNull)
                        .collect(Collectors.toMap(o -> o[0], o -> o[1], (o, o2) -> o));
                // Maps header text to dropdown values: the default value first, then the
                // supplier's values, with duplicates kept. Example: default Active plus supplier
                // values Active and Inactive gives three entries. Selectors naming no annotated
                // field, or ending with an empty list, are skipped. A failing supplier is printed
                // and adds nothing, and duplicate headers keep the first selector.
                Map<String, List<String>> selectMap = selectors
                        .parallelStream()
                        .map(m -> {
                            if (m != null && m.name() != null && nameMap.containsKey(m.name())) {
                                List<String> list = new ArrayList<>();
                                if (m.defaultValue() != null) {
                                    list.add(m.defaultValue());
                                }
                                if (m.supplier() != null) {
                                    Collection<String> values;
                                    try {
                                        values = m.supplier().get();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        values = null;
                                    }
                                    if (values != null) {
                                        list.addAll(values);
                                    }
                                }
                                if (!list.isEmpty()) {
                                    return new Object[]{nameMap.get(m.name()), list};
                                }
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(pair -> (String) pair[0], pair -> (List<String>) pair[1], (o, o2) -> o));
                Sheet sheet = workbook.getSheetAt(0);
                Row titleRow = sheet.getRow(0);
                Map<Integer, List<String>> indexSelectors = new HashMap<>();
                // Turns header text into column indexes. Null or non-text header cells throw and
                // are skipped by the empty catch.
                for (int i = 0; i < titleRow.getLastCellNum(); i++) {
                    try {
                        String title = titleRow.getCell(i).getStringCellValue();
                        List<String> strings = selectMap.get(title);
                        if (Objects.nonNull(strings)) {
                            indexSelectors.put(i, strings);
                        }
                    } catch (Exception ignore) {}

                }
                // each dropdown's values live in a hidden sheet referenced by a named range
                indexSelectors.forEach((k, v) -> {
                    // Each dropdown column gets its own helper sheet named by column index, such
                    // as hidden3 for column 3, with values down column A.
                    Sheet sheetHelper = workbook.createSheet("hidden" + k);
                    for (int i = 0; i < v.size(); i++) {
                        Row row = sheetHelper.createRow(i);
                        Cell cell = row.createCell(0);
                        cell.setCellValue(v.get(i));
                    }
                    Name rangeName = workbook.createName();
                    rangeName.setNameName("hidden" + k);
                    // Example: three values for column 2 give hidden2!$A$1:$A$3.
                    String refers = "hidden" + k + "!$A$1:$A$" + v.size();
                    rangeName.setRefersToFormula(refers);
                    // The list constraint points at the named range by name rather than listing
                    // the values inline.
                    DVConstraint dvConstraint = DVConstraint.createFormulaListConstraint("hidden" + k);
                    // Validation covers that column from row 1, below the header row, to row
                    // 65535, the last row of an .xls sheet.
                    CellRangeAddressList regions = new CellRangeAddressList(1, SpreadsheetVersion.EXCEL97.getLastRowIndex(), k, k);
                    HSSFDataValidation dataValidation = new HSSFDataValidation(regions, dvConstraint);
                    sheet.addValidationData(dataValidation);
                    workbook.setSheetHidden(workbook.getSheetIndex(sheetHelper), true);
                });
            }
            downLoadExcel(fileName, response, workbook);
        }
    }

    /**
     * Sends the workbook as an .xls attachment, with the name URL-encoded after appending the
     * extension. For example, report 1 becomes report+1.xls, since URLEncoder turns spaces into
     * plus signs. Failures are rethrown as RuntimeException with only the message.
     */
    public static void downLoadExcel(String fileName, HttpServletResponse response, Workbook workbook) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setHeader("content-Type", "application/vnd.ms-excel");
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(fileName + ".xls", "UTF-8"));
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

    }
}

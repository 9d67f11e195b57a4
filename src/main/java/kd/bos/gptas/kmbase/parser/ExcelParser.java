/*
 * Turns an .xls or .xlsx workbook into text in one of three layouts chosen by setSplitType. The
 * layouts are space-separated rows, a JSON array with one object per row keyed by cell address, or
 * a JSON array of question/answer pairs. parseText opens the workbook for the constructor's type
 * and dispatches to a layout. All three layouts skip hidden sheets, zero-height rows and hidden
 * columns, and fill blank cells inside merged regions from a per-sheet map built by
 * getMergeCellRelation. The qa layout also counts blank answers, which getWarnMsg reports
 * afterwards.
 */
package kd.bos.gptas.kmbase.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 将excel文件解析成字符串文本。
 * 对于不同的拆分模式，解析成的字符串文本格式如下：
 * common：不走特别的解析策略，根据实际格式，读取Excel文本信息；
 * excel：将Excel的每一行转成json对象，key为每个单元格的地址、值为单元格值，输出格式化的json数组；
 * qa：默认第一行为表头,超过两列时，默认左侧两列为问答对列。
 */
public class ExcelParser extends AbstractParser {
    /**
     * Workbook format, "xls" or "xlsx". Any other value makes parseText return "" without reading
     * the stream.
     */
    private final String type;
    /**
     * Layout selector. Null or blank means the excel layout, and an unrecognised value makes
     * parseText return "".
     */
    private String splitType;

    /**
     * Blank answers found by qaParse, summed over every sheet and every call on this instance.
     */
    private int emptyAnswerNumber = 0;

    public ExcelParser(String type) {
        this.type = type;
    }

    @Override
    public String parseText(InputStream in) throws IOException {
        Workbook workbook;
        // The workbook constructors read the whole stream before the layout is chosen.
        if ("xls".equals(type)) {
            workbook = new HSSFWorkbook(in);
        } else if ("xlsx".equals(type)) {
            workbook = new XSSFWorkbook(in);
        } else {
            return "";
        }
        DataFormatter dataFormatter = new DataFormatter();
        // The workbook is closed after whichever layout runs, including when the layout is
        // unknown.
        try (Workbook closing = workbook) {
            if ("common".equals(splitType)) {
                return commonParse(dataFormatter, workbook);
            } else if ("excel".equals(splitType) || StringUtils.isBlank(splitType)) {
                return excelParse(dataFormatter, workbook);
            } else if ("qa".equals(splitType)) {
                return qaParse(dataFormatter, workbook);
            } else {
                return "";
            }
        }
    }

    @Override
    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }

    /**
     * 不走特别的解析策略，根据实际格式，读取Excel文本信息。读取时，以行为单位。
     */
    private String commonParse(DataFormatter formatter, Workbook workbook) {
        StringBuilder builder = new StringBuilder();
        // 遍历Excel中的所有Sheet表格
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            //不解析隐藏Sheet
            Sheet sheet = workbook.getSheetAt(i);
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            // Sheets with no stored rows are skipped before the merge map is built.
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            if (rowNumbers <= 0) {
                continue;
            }
            // The map is built once per sheet and serves every row of that sheet.
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                StringBuilder rowBuilder = new StringBuilder();
                for (Cell cell : row) {
                    if (sheet.isColumnHidden(cell.getColumnIndex())) {
                        continue;
                    }
                    // Every visible stored cell is followed by a space, so a row holding "a" and
                    // "b" becomes "a b " plus a newline. Cells that were never stored leave no
                    // gap.
                    rowBuilder.append(getCellValue(cell, formatter, mergeCellRelation)).append(" ");
                }
                // A row whose cells are all empty still produced spaces, so this blank test is
                // what drops it.
                if (StringUtils.isBlank(rowBuilder.toString())) {
                    continue;
                }
                builder.append(rowBuilder).append("\n");
            }
        }
        return builder.toString();
    }


    /**
     * 将每一行转成json对象，key为每个单元格的地址、值为单元格值
     */
    private String excelParse(DataFormatter formatter, Workbook workbook) {
        JSONArray contentArray = new JSONArray();
        // 遍历Excel中的所有Sheet表格
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            //不解析隐藏Sheet
            Sheet sheet = workbook.getSheetAt(i);
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            if (rowNumbers <= 0) {
                continue;
            }
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                // The ordered flag keeps keys in column order, e.g. {"A3":"x","C3":"y"} for a row
                // whose B3 is blank.
                JSONObject rowJson = new JSONObject(true);
                for (Cell cell : row) {
                    if (sheet.isColumnHidden(cell.getColumnIndex())) {
                        continue;
                    }
                    String cellValue = getCellValue(cell, formatter, mergeCellRelation);
                    // Blank cells are left out, so rows can have different key sets, and an
                    // all-blank row ends up skipped below.
                    if (StringUtils.isNotBlank(cellValue)) {
                        rowJson.put(String.valueOf(cell.getAddress()), cellValue);
                    }
                }
                if (rowJson.isEmpty()) {
                    continue;
                }
                contentArray.add(rowJson);
            }
        }
        // A workbook with no non-blank visible cell yields "" rather than "[]".
        if (contentArray.isEmpty()) {
            return "";
        }
        // 格式化输出json字符串
        return contentArray.toString(SerializerFeature.PrettyFormat);
    }

    /**
     * 默认第一行为表头,超过两列时，默认左侧两列为问答对列。
     */
    private String qaParse(DataFormatter formatter, Workbook workbook) {
        JSONArray qaArray = new JSONArray();
        // 遍历Excel中的所有Sheet表格
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            //不解析隐藏Sheet
            Sheet sheet;
            boolean isSheetHidden = workbook.isSheetHidden(i);
            if (isSheetHidden) {
                continue;
            }
            sheet = workbook.getSheetAt(i);
            int rowNumbers = sheet.getPhysicalNumberOfRows();
            // At least two stored rows are needed: one header row and one data row.
            if (rowNumbers <= 1) {
                continue;
            }
            // 获取第一行作为列名
            int questionColumnIndex = -1;
            int answerColumnIndex = -1;
            // The first two visible columns of the first stored row become the question and answer
            // columns. Columns after them are ignored.
            for (int j = 0; j < sheet.getRow(sheet.getFirstRowNum()).getLastCellNum(); j++) {
                // Hidden columns are passed over, so with A hidden and B, C, D visible, the
                // question is B and the answer is C.
                if (sheet.isColumnHidden(j)) {
                    continue;
                }
                if (questionColumnIndex == -1) {
                    questionColumnIndex = j;
                } else if (answerColumnIndex == -1) {
                    answerColumnIndex = j;
                }
            }
            Map<String, String> mergeCellRelation = getMergeCellRelation(sheet, formatter);
            // 遍历表格行
            int firstRowIndex = -1;
            for (Row row : sheet) {
                if (row.getZeroHeight()) {
                    continue;
                }
                // The first row that is not zero-height is taken as the header and skipped.
                if (firstRowIndex == -1) {
                    firstRowIndex = row.getRowNum();
                    continue;
                }
                JSONObject qaJson = new JSONObject();
                // A column missing from the header, such as the answer of a one-column sheet, reads
                // as blank.
                String question = getCellValue(questionColumnIndex < 0 ? null : row.getCell(questionColumnIndex), formatter, mergeCellRelation);
                String answer = getCellValue(answerColumnIndex < 0 ? null : row.getCell(answerColumnIndex), formatter, mergeCellRelation);
                // Rows with neither a question nor an answer are skipped. A question with a blank
                // answer is kept and counted, so three such rows make the warning report 3.
                if (StringUtils.isBlank(question) && StringUtils.isBlank(answer)) {
                    continue;
                }
                if (StringUtils.isBlank(answer)) {
                    emptyAnswerNumber += 1;
                }
                qaJson.put("Q", question);
                qaJson.put("A", answer);
                qaArray.add(qaJson);
            }
        }
        if (qaArray.isEmpty()) {
            return "";
        }
        return qaArray.toString(SerializerFeature.PrettyFormat);
    }

    @Override
    public String getWarnMsg() {
        // Meant to be called after parsing. The %s placeholder receives the count, so two blank
        // answers give a message containing 2.
        if ("qa".equals(splitType) && emptyAnswerNumber > 0) {
            String msg = ResManager.loadKDString("当前有【%s】个问答对的答案为空，请确保提供有效的答案内容。", "ExcelParser_0", "bos-gptas-km");
            return String.format(msg, emptyAnswerNumber);
        }
        return "";
    }

    /**
     * 获取sheet中的所有合并单元格关系
     *
     * @return key为单元格地址，如C9，value为合并单元格的值
     */
    private Map<String, String> getMergeCellRelation(Sheet sheet, DataFormatter formatter) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Sheets without merged regions get an empty map, which lets getCellValue return at once.
        if (CollectionUtils.isEmpty(mergedRegions)) {
            return new HashMap<>(0);
        }
        Map<String, String> mergeCellRelation = new HashMap<>(16);
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            // The top-left cell's value is copied to every address in the region, e.g. A1:B2
            // holding "x" maps A1, A2, B1 and B2 to "x", whether or not those cells are stored; a
            // top-left cell not stored gives "".
            Row topRow = sheet.getRow(firstRow);
            String mergeRegionValue = formatter.formatCellValue(topRow == null ? null : topRow.getCell(firstColumn));
            int lastRow = mergedRegion.getLastRow();
            int lastColumn = mergedRegion.getLastColumn();
            for (int r = firstRow; r <= lastRow; r++) {
                for (int c = firstColumn; c <= lastColumn; c++) {
                    mergeCellRelation.put(new CellAddress(r, c).toString(), mergeRegionValue);
                }
            }
        }
        return mergeCellRelation;
    }

    /**
     * 获取单元格值,不是合并单元格直接返回单元格值；否则返回合并单元格对应的值
     */
    private String getCellValue(Cell cell, DataFormatter formatter, Map<String, String> mergeCellRelation) {
        // DataFormatter formats a null cell as "", which is how missing question or answer cells
        // read as blank.
        String cellValue = formatter.formatCellValue(cell);
        //无合并单元格或单元格不存在
        if (mergeCellRelation.isEmpty() || cell == null) {
            return cellValue;
        }
        String address = cell.getAddress().toString();
        // A cell's own non-blank value always wins. The merged value only fills cells that format
        // as blank, such as the cells of a region other than its top-left one.
        if (StringUtils.isBlank(cellValue) && mergeCellRelation.containsKey(address)) {
            cellValue = mergeCellRelation.get(address);
        }
        return cellValue;
    }
}

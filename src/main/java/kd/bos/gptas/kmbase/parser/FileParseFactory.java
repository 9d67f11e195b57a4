/*
 * Chooses a DocParser for a file extension. Plugin parsers registered for the form are looked up
 * first by lower-cased file type. Otherwise a built-in parser is picked by extension and wrapped
 * in a ParseProxy bound to the form id.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.kmbase.common.KMEntityImportPluginService;

public class FileParseFactory {

    /**
     * Custom parsers registered for the form win over built-in ones and are returned without the
     * ParseProxy wrapper. An unknown type gives null.
     */
    public static DocParser getParser(String fileType, String formId) {
        DocParser parser = null;
        Map<String, DocParser> parserMap = getCustomParserMap(formId);
        // Matching ignores case on both sides, because plugin types are lower-cased too, so "PDF"
        // and "pdf" pick the same parser.
        String type = fileType.toLowerCase();
        if (parserMap.containsKey(type)) {
            return parserMap.get(type);
        }
        switch (type) {
            case "pdf":
                parser = new PDFParser();
                break;
            case "docx":
            case "doc":
                parser = new WordParser(type);
                break;
            case "txt":
            case "java":
            case "ts":
                parser = new TextParser();
                break;
            case "xlsx":
            case "xls":
                parser = new ExcelParser(type);
                break;
        }
        return parser == null ? null : new ParseProxy(parser, formId);
    }

    private static Map<String, DocParser> getCustomParserMap(String formId) {
        // The plugin list is rebuilt on every getParser call. Parsers with a blank type are
        // ignored, and when two report the same type, the later one in the list replaces the
        // earlier.
        List<DocParser> customParsers = KMEntityImportPluginService.newInstance(formId, DocParser.class);
        Map<String, DocParser> customParserMap = new HashMap<>(customParsers.size());
        for (DocParser customParser : customParsers) {
            String fileType = customParser.getFileType();
            if (StringUtils.isBlank(fileType)) {
                continue;
            }
            customParserMap.put(fileType.toLowerCase(), customParser);
        }
        return customParserMap;
    }
}

/*
 * Static helpers for knowledge files: mapping a file extension to a split type name, formatting a
 * byte count for display, buffering a stream into memory, and expanding file-type labels into
 * lists of extensions.
 */
package kd.bos.gptas.kmbase.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.KMType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeUtils {
    private static final Logger log = LoggerFactory.getLogger(KnowledgeUtils.class);
    private static final String SYSTEM_TYPE = "bos-gptas-km";

    /**
     * 根据文件扩展名获取拆分类型
     */
    public static String getSplitTypeByExtention(String ext, boolean isQAKnl) {
        // A null or blank extension falls back to the common split type.
        if (StringUtils.isBlank(ext)) {
            return KMType.common.getName();
        }
        // The switch is case-sensitive and expects the extension without a dot, so "XLSX" or
        // ".xlsx" reaches the default and gets the common type.
        switch (ext) {
            case "xls":
            case "xlsx":
                // The QA flag matters only for spreadsheets; xls/xlsx map to the QA type when it
                // is set and to the excel type otherwise.
                return isQAKnl ? KMType.qa.getName() : KMType.excel.getName();
            case "java":
                return KMType.java.getName();
            case "ts":
                return KMType.kingscript.getName();
            // docx, pdf and txt are listed explicitly but share the default result.
            case "docx":
            case "pdf":
            case "txt":
            default:
                return KMType.common.getName();
        }
    }

    /**
     * Uses 1024-based units with one decimal place: 500 gives "500B", 1536 gives "1.5KB", and
     * 3145728 gives "3.0MB". Negative sizes take the bytes branch.
     */
    public static String getFileSizeFormat(int size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format(size / 1024.0) + "KB";
        } else {
            return df.format(size / 1048576.0) + "MB";
        }
    }

    /**
     * Reads the whole stream into memory and returns a new ByteArrayInputStream over those bytes.
     * The source is read to its end but not closed, so the caller still owns it. An IOException is
     * wrapped in RuntimeException.
     */
    public static InputStream copyInputStream(InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // e records the primary failure, so an exception thrown while closing is attached to
            // it as a suppressed exception instead of replacing it.
            Throwable e = null;
            try {
                int len;
                // read returns -1 only at end of stream; a read of 0 bytes just loops again.
                while ((len = in.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                return new ByteArrayInputStream(baos.toByteArray());
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (baos != null) {
                    if (e != null) {
                        try {
                            baos.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        baos.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Labels are matched case-insensitively and unknown labels are skipped. For example,
     * ["Word","pdf","image"] gives [doc, docx, pdf], and a repeated label adds its extensions
     * again. A null or empty input returns a new empty list.
     */
    public static List<String> getExtByFileType(List<String> fileTypes) {
        if (fileTypes != null && !fileTypes.isEmpty()) {
            List<String> extList = new ArrayList<>(10);
            for (String fileType : fileTypes) {
                if (StringUtils.equalsIgnoreCase("word", fileType)) {
                    extList.add("doc");
                    extList.add("docx");
                } else if (StringUtils.equalsIgnoreCase("excel", fileType)) {
                    extList.add("xls");
                    extList.add("xlsx");
                } else if (StringUtils.equalsIgnoreCase("pdf", fileType)) {
                    extList.add("pdf");
                } else if (StringUtils.equalsIgnoreCase("text", fileType)) {
                    extList.add("txt");
                }
            }
            return extList;
        } else {
            return new ArrayList<>(0);
        }
    }
}

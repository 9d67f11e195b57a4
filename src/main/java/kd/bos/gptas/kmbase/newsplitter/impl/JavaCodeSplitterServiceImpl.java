/*
 * Splits Java source into a class description followed by the code blocks built by
 * JavaClassBlockParser. If a //NOCHUNK marker appears anywhere in the content, the result is the
 * description plus the whole source, with the marker removed from both.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.javacode.JavaClassBlock;
import kd.bos.gptas.kmbase.newsplitter.utils.javacode.JavaClassBlockParser;

public class JavaCodeSplitterServiceImpl implements ISplitterService {
    @Override
    public List<Object> split(String content, int chunkSize) {
        List<Object> splittedLists = new ArrayList<>();
        // Blank input gives a one-element list holding an empty string, not an empty list.
        if (StringUtils.isBlank(content)) {
            splittedLists.add("");
            return splittedLists;
        }
        // Parsing runs before the try, so its exceptions are not turned into the KDBizException
        // below.
        final JavaClassBlock classBlock = JavaClassBlockParser.parse(content);
        try {
            // //NOCHUNK 时不分片
            if (content.contains("//NOCHUNK")) {
                splittedLists.add(classBlock.getClassDesc().replace("//NOCHUNK", ""));
                splittedLists.add(content.replace("//NOCHUNK", ""));
            } else {
                splittedLists.add(classBlock.getClassDesc());
                splittedLists.addAll(classBlock.toJavaCodeBlocks());
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("Java分块失败，请检查内容是否符合代码格式。",
                    "JavaCodeSplitterServiceImpl_0", "bos-gptas-km"));
        }

        return splittedLists;
    }
}

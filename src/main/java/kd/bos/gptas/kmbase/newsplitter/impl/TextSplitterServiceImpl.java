/*
 * Adapts a RecursiveCharacterTextSplitter to the splitter interface and copies its chunks into a
 * new list of objects.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

public class TextSplitterServiceImpl implements ISplitterService {
    private RecursiveCharacterTextSplitter recursiveCharacterTextSplitter;

    public TextSplitterServiceImpl(RecursiveCharacterTextSplitter recursiveCharacterTextSplitter) {
        this.recursiveCharacterTextSplitter = recursiveCharacterTextSplitter;
    }

    /**
     * Leaves the splitter null, so split works only on instances built with the other constructor.
     */
    public TextSplitterServiceImpl() {
    }

    @Override
    public List<Object> split(String content, int chunkSize) {
        // chunkSize is ignored here; the wrapped splitter's own settings decide the size.
        return new ArrayList<>(recursiveCharacterTextSplitter.splitText(content));
    }
}

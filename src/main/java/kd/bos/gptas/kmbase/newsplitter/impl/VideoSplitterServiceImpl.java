/*
 * Splits video transcript text into timed paragraphs with VideoTextSplitter and returns those
 * Paragraph objects as they are; chunkSize is not used.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.kmbase.newsplitter.ISplitterService;
import kd.bos.gptas.kmbase.newsplitter.utils.VideoTextSplitter;

public class VideoSplitterServiceImpl implements ISplitterService {
    @Override
    public List<Object> split(String content, int chunkSize) {
        return new ArrayList<>(VideoTextSplitter.splits(content));
    }
}

/*
 * Runs VideoSplitterServiceImpl.split on short transcripts and renders each Paragraph as
 * "time:content", so one list comparison checks both the start second and the text of every
 * paragraph.
 */
package kd.bos.gptas.kmbase.newsplitter.impl;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.kmbase.newsplitter.utils.VideoTextSplitter.Paragraph;
import kd.bos.harness.Host;

/** A transcript is split into paragraphs, each starting at a line that ends with a time. */
public class VideoSplitterServiceImplTest {

    private static List<String> split(String text) {
        // The results are cast to Paragraph to read their time and content.
        return new VideoSplitterServiceImpl().split(text, 0).stream()
                .map(p -> ((Paragraph) p).getTime() + ":" + ((Paragraph) p).getContent()).collect(Collectors.toList());
    }

    @Test
    void startsAParagraphAtEachTimedLine() {
        Host.start();
        // "00:05" gives 5 seconds and "01:02:03" gives 1*3600 + 2*60 + 3 = 3723. The line before
        // the first timed line ("intro") is dropped, the timed lines themselves are left out of
        // the content, and "\r\n" comes back as "\n".
        assertEquals(asList("5:hello\nworld", "3723:bye"), split("intro\nSpeaker 00:05\nhello\r\nworld\n01:02:03\nbye"));
        // With no timed line, the whole text becomes one paragraph at time 0.
        assertEquals(asList("0:no time\nhere"), split("no time\nhere"));
    }
}

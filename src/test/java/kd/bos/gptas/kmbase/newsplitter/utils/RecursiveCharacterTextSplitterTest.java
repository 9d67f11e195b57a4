package kd.bos.gptas.kmbase.newsplitter.utils;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.harness.Host;

/** The recursive splitter behind the common split. */
public class RecursiveCharacterTextSplitterTest {

    private static RecursiveCharacterTextSplitter splitter(int chunkSize, int overlap, boolean keep, String... separators) {
        RecursiveCharacterTextSplitter splitter = new RecursiveCharacterTextSplitter();
        splitter.setChunkSize(chunkSize);
        splitter.setChunkOverlap(overlap);
        splitter.setKeepSeparator(keep);
        if (separators.length > 0) {
            splitter.setSeparators(asList(separators));
        }
        return splitter;
    }

    @Test
    void splitsOnTheFirstSeparatorFoundAndAgainInsideLongPieces() {
        Host.start();
        // "\n\n" splits first; the long second piece goes on with " " (no "\n" in it).
        assertEquals(asList("aaaa bbbb", "cccc dddd eeee ffff", "gggg"), splitter(20, 0, false).splitText("aaaa bbbb\n\ncccc dddd eeee ffff gggg"));
        // Merged pieces are joined with the plain form of the regex separator; a long piece with no separator left stays whole.
        assertEquals(asList("a\nb", "ccccccc"), splitter(4, 0, false, "\\n").splitText("a\nb\nccccccc"));
        // Overlap: each chunk starts with the tail of the one before, up to the overlap.
        assertEquals(asList("aa bb cc", "bb cc dd", "cc dd ee"), splitter(10, 5, false, " ").splitText("aa bb cc dd ee"));
        // A kept separator stays at the end of its piece.
        assertEquals(asList("一二。", "三四。"), splitter(3, 0, true, "。").splitText("一二。三四。"));
        assertEquals(asList("一二", "三四"), splitter(3, 0, false, "。").splitText("一二。三四。"));
    }
}

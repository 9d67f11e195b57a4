/*
 * Checks that TextSplitterProvider builds a RecursiveCharacterTextSplitter from the config saved
 * under a number, gives null for a blank or unknown number, and hands back the same instance until
 * the cache times out. The one test saves the config, looks the number up several times, and then
 * sets the "corpublib.timeout" system property to zero so the next lookup reloads. The property is
 * cleared in a finally block, so later tests keep the default timeout.
 */
package kd.bos.gptas.kmbase.newsplitter;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;

/** The splitter of an assistant's config, cached until the timeout. */
public class TextSplitterProviderTest {
    private static final String NUMBER = "provider_test";

    @Test
    void givesTheCachedSplitterOfTheConfigWithThatNumber() {
        Host.start();
        // The separators value is one comma-joined string holding a literal backslash-n and "。".
        // With chunk size 4, "一二三。四五六。" splits at each 。 into two three-character pieces; merging
        // them would give six characters, over 4, so they stay two chunks.
        ParserFixtures.saveConfig("knl_demo", "number", NUMBER, "chunksize", 4, "chunkoverlap", 1, "separators", "\\n,。");
        assertNull(TextSplitterProvider.getRecursiveCharacterTextSplitter(" "));
        assertNull(TextSplitterProvider.getRecursiveCharacterTextSplitter("no_such_config"));
        RecursiveCharacterTextSplitter splitter = TextSplitterProvider.getRecursiveCharacterTextSplitter(NUMBER);
        assertEquals(asList("一二三", "四五六"), splitter.splitText("一二三。四五六。"));
        // Before the timeout the provider returns the very same cached object, not an equal copy.
        assertSame(splitter, TextSplitterProvider.getRecursiveCharacterTextSplitter(NUMBER));
        // A zero timeout expires the cached entry at once, so the next lookup builds a new
        // splitter.
        System.setProperty("corpublib.timeout", "0");
        try {
            assertNotSame(splitter, TextSplitterProvider.getRecursiveCharacterTextSplitter(NUMBER));
            // Once expired, a number with two configs loads nothing.
            ParserFixtures.saveConfig("knl_demo", "number", NUMBER);
            assertNull(TextSplitterProvider.getRecursiveCharacterTextSplitter(NUMBER));
        } finally {
            // Clearing the property in finally restores the default timeout even when an assertion
            // above fails.
            System.clearProperty("corpublib.timeout");
        }
    }
}

/*
 * Removes e-mail addresses, URLs and special symbols from text according to a split configuration.
 * The constructor copies both switches once, and clean applies the e-mail, URL and symbol patterns
 * in that order, each only when its switch is on.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.regex.Pattern;

import kd.bos.gptas.api.km.split.SplitConfig;

/**
 * 文本清洗：按拆分配置清除邮箱和网址、特殊符号
 */
public class Cleaner {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    private static final Pattern URL = Pattern.compile("(?i)\\b((https?|ftp)://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&*+,;=%]+");

    /**
     * 控制字符（保留换行和制表符）、格式字符（如零宽字符）、私用区字符和表情等其他符号
     */
    private static final Pattern SPECIAL_SYMBOL = Pattern.compile("[\\p{Cc}&&[^\\n\\r\\t]]|[\\p{Cf}\\p{Co}\\p{Cs}\\p{So}]");

    private final boolean cleanEmailUrl;

    private final boolean cleanSpecSym;

    public Cleaner(SplitConfig splitConfig) {
        this.cleanEmailUrl = splitConfig.isCleanEmailUrl();
        this.cleanSpecSym = splitConfig.isCleanSpecSym();
    }

    public String clean(String text) {
        if (text == null) {
            // A null input comes back as null, not as an empty string.
            return null;
        }
        String result = text;
        if (cleanEmailUrl) {
            // Matches are deleted rather than replaced by a space, so the words on either side
            // keep only the spaces they already had.
            result = URL.matcher(EMAIL.matcher(result).replaceAll("")).replaceAll("");
        }
        if (cleanSpecSym) {
            result = SPECIAL_SYMBOL.matcher(result).replaceAll("");
        }
        return result;
    }
}

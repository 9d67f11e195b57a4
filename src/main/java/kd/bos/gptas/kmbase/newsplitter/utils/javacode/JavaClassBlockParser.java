/*
 * Scans a masked copy of the source, with comments and literals blanked and the same length, one
 * character at a time. It tracks brace depth and parenthesis nesting, and cuts the original source
 * at the same indexes so comments and strings stay in the output. At depth 0, the text before a {
 * is a type header and a ; ends a statement, of which only package is kept, so imports are
 * dropped. At depth 1, a member ends at ; (fields, abstract methods) or at the } that returns to
 * depth 1 (methods, constructors, initializers, nested types).
 */
package kd.bos.gptas.kmbase.newsplitter.utils.javacode;

/**
 * 轻量的 Java 源码结构解析：按顶层类型和类型体内的成员切分源码，不做语法校验
 */
public class JavaClassBlockParser {

    private JavaClassBlockParser() {
    }

    /**
     * 类描述为包声明、每个顶层类型的注释和声明及其字段；构造方法、方法、初始化块和内部类各为一个代码块。
     * 源码中没有类型声明时，整个源码作为类描述。
     */
    public static JavaClassBlock parse(String source) {
        JavaClassBlock block = new JavaClassBlock();
        // Positions in code line up with positions in source, so structure found in code can be
        // cut from source.
        String code = mask(source);
        boolean typeFound = false;
        int depth = 0;
        int parens = 0;
        // start marks where the not-yet-consumed text begins; bodyStart is the { that opened the
        // current depth-1 member.
        int start = 0;
        int bodyStart = 0;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Parentheses are counted at every depth; the count never drops below zero, so a stray
            // ) cannot push it negative.
            if (c == '(') {
                parens++;
            } else if (c == ')') {
                parens = Math.max(parens - 1, 0);
            } else if (parens > 0) {
                // 括号内（注解参数、方法参数中的 lambda 等）的花括号和分号不划分成员
                continue;
            } else if (c == '{') {
                // Opens a top-level type. The text since the last cut is taken from source, so the
                // type's javadoc, annotations and declaration all go into the description.
                if (depth == 0) {
                    typeFound = true;
                    block.appendClassDesc(source.substring(start, i).trim() + " {");
                    start = i + 1;
                } else if (depth == 1) {
                    // The member's header is the masked text from start to this index.
                    bodyStart = i;
                }
                depth++;
            } else if (c == '}' && depth > 0) {
                depth--;
                if (depth == 0) {
                    // Whatever follows the last member inside the type is added as a field;
                    // whitespace-only text is dropped by addField.
                    addField(block, source.substring(start, i));
                    block.appendClassDesc("}");
                    start = i + 1;
                } else if (depth == 1 && !stripParens(code.substring(start, bodyStart)).contains("=")) {
                    // 带初始化表达式的字段（数组、匿名类、lambda）到分号才结束
                    block.addCodeBlock(dedent(source.substring(start, i + 1)));
                    start = i + 1;
                }
            } else if (c == ';' && depth <= 1) {
                // Taken from the masked code, so a package line is recorded without any comment
                // that precedes it.
                String statement = code.substring(start, i + 1).trim();
                if (depth == 0 && statement.startsWith("package")) {
                    block.appendClassDesc(statement);
                } else if (depth == 1) {
                    // stripParens keeps "@A(x = 1) void f();" from being read as a field. "int x =
                    // foo(1);" still contains = and is a field, while "abstract void f(int a);"
                    // becomes a code block.
                    String header = stripParens(statement);
                    if (header.contains("(") && !header.contains("=")) {
                        // 抽象方法、接口方法
                        block.addCodeBlock(dedent(source.substring(start, i + 1)));
                    } else {
                        addField(block, source.substring(start, i + 1));
                    }
                }
                // Also moves past imports and other depth-0 statements, which is how they are
                // dropped.
                start = i + 1;
            }
        }
        // Without any top-level {, the raw source is returned, and a package statement recorded
        // earlier is discarded with the unused block.
        if (!typeFound) {
            JavaClassBlock plain = new JavaClassBlock();
            plain.appendClassDesc(source);
            return plain;
        }
        return block;
    }

    /**
     * A field is indented four spaces on every line to sit inside the type's braces in the
     * description.
     */
    private static void addField(JavaClassBlock block, String text) {
        String field = dedent(text);
        if (!field.isEmpty()) {
            block.appendClassDesc("    " + field.replace("\n", "\n    "));
        }
    }

    /**
     * 去掉成员各行共同的缩进（以第一个非空行的缩进为准）
     */
    private static String dedent(String text) {
        // The -1 limit keeps trailing empty lines, so line structure survives until the final
        // trim.
        String[] lines = text.split("\n", -1);
        int indent = -1;
        StringBuilder result = new StringBuilder(text.length());
        for (String line : lines) {
            if (indent < 0 && !line.trim().isEmpty()) {
                // The indent of the first non-blank line, counted in whitespace characters, so a
                // tab counts as one.
                indent = line.length() - line.replaceAll("^\\s+", "").length();
            }
            int cut = 0;
            // A line loses at most indent leading whitespace characters, or fewer if it has less.
            // With an indent of 8, a line starting with 4 spaces loses only those 4.
            while (indent > 0 && cut < indent && cut < line.length() && Character.isWhitespace(line.charAt(cut))) {
                cut++;
            }
            result.append(line.substring(cut)).append('\n');
        }
        return result.toString().trim();
    }

    /**
     * 去掉括号内的内容，保留括号本身，如 "@A(x = 1) void f(int a)" 得到 "@A() void f()"
     */
    private static String stripParens(String text) {
        // Only the outermost pair is kept; a stray ) is clamped, as in parse.
        StringBuilder result = new StringBuilder(text.length());
        int parens = 0;
        for (char c : text.toCharArray()) {
            if (c == '(') {
                parens++;
                if (parens == 1) {
                    result.append(c);
                }
            } else if (c == ')') {
                parens = Math.max(parens - 1, 0);
                if (parens == 0) {
                    result.append(c);
                }
            } else if (parens == 0) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * 把注释、字符串和字符字面量的内容换成空格（保留换行和引号），使结构字符只出现在代码中；长度与原文相同
     */
    private static String mask(String source) {
        char[] out = source.toCharArray();
        int n = out.length;
        int i = 0;
        while (i < n) {
            char c = source.charAt(i);
            char next = i + 1 < n ? source.charAt(i + 1) : 0;
            int end;
            // The blanking stops before the newline, so line comments never swallow a line break.
            if (c == '/' && next == '/') {
                end = source.indexOf('\n', i);
                blank(out, i, end < 0 ? n : end);
                i = end < 0 ? n : end;
            } else if (c == '/' && next == '*') {
                // An unterminated block comment blanks to the end of the source.
                end = source.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                blank(out, i, end);
                i = end;
            } else if (source.startsWith("\"\"\"", i)) {
                end = source.indexOf("\"\"\"", i + 3);
                end = end < 0 ? n : end;
                blank(out, i + 3, end);
                i = Math.min(end + 3, n);
            } else if (c == '"' || c == '\'') {
                // A backslash skips the next character, so in "a\"b" the escaped quote does not
                // end the literal. The scan also stops at a newline, and the step past a final
                // backslash is clamped by Math.min.
                end = i + 1;
                while (end < n && source.charAt(end) != c && source.charAt(end) != '\n') {
                    end += source.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end, n);
                blank(out, i + 1, end);
                // Moves past the closing quote.
                i = end + 1;
            } else {
                i++;
            }
        }
        return new String(out);
    }

    private static void blank(char[] chars, int from, int to) {
        for (int i = from; i < to; i++) {
            // Newlines are kept, so line positions in the masked code match the source.
            if (chars[i] != '\n') {
                chars[i] = ' ';
            }
        }
    }
}

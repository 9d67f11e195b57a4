/*
 * Holds what JavaClassBlockParser produces. The parser fills it through package-private methods:
 * description text is appended line by line, and code blocks are collected in source order.
 */
package kd.bos.gptas.kmbase.newsplitter.utils.javacode;

import java.util.ArrayList;
import java.util.List;

/**
 * Java 源码的拆分结果：类描述（包、类的注释和声明、字段，不含方法）和每个构造方法、方法的代码块
 */
public class JavaClassBlock {

    private final StringBuilder classDesc = new StringBuilder();

    private final List<String> codeBlocks = new ArrayList<>();

    public String getClassDesc() {
        // Trimmed, so the surrounding newlines are dropped.
        return classDesc.toString().trim();
    }

    /**
     * 每个构造方法、方法（含注释和注解）、初始化块和内部类一个代码块
     */
    public List<String> toJavaCodeBlocks() {
        // A copy, so callers cannot change the collected blocks.
        return new ArrayList<>(codeBlocks);
    }

    void appendClassDesc(String text) {
        classDesc.append(text).append('\n');
    }

    void addCodeBlock(String codeBlock) {
        codeBlocks.add(codeBlock);
    }
}

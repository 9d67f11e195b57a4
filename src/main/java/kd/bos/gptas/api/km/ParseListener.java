/*
 * Callback that says whether parsing should stop and receives progress text.
 */
package kd.bos.gptas.api.km;

/**
 * 解析进度监听
 */
public interface ParseListener {

    /**
     * @return 是否中止解析
     */
    boolean getStop();

    void updateProgress(String progress);
}

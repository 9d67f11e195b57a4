// Stand-in for the host platform: multilingual text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();
}

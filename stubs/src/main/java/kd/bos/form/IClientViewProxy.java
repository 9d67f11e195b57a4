// Stand-in for the host platform: direct instructions to the client side of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void setEntryProperty(String key, String property, Object value);
}

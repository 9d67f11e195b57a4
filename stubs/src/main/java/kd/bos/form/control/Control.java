// Stand-in for the host platform: a control of a form view, with its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    protected void addListener(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    /** Stub-only: the listeners added for one kind of event, in order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> kind) {
        List<Object> list = listeners.get(kind);
        return list == null ? Collections.<T>emptyList() : new ArrayList<>((List<T>) list);
    }
}

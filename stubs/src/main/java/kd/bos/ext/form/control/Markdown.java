// Stand-in for the host platform: a markdown editor/preview control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {

    public static final String Edit = "edit";
    public static final String Preview = "preview";

    private String text;
    private String modelType = Edit;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}

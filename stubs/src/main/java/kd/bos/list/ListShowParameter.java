// Stand-in for the host platform: what a list is opened with (the bill form it lists).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}

// Stand-in for the host platform: a list view.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    Object getFocusRowPkId();
}

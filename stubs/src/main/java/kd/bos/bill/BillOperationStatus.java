// Stand-in for the host platform: the status of a bill view.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    /** Stub-only: the form status that goes with this bill status. */
    public OperationStatus toOperationStatus() {
        return this == ADDNEW ? OperationStatus.ADDNEW : this == EDIT ? OperationStatus.EDIT : OperationStatus.VIEW;
    }
}

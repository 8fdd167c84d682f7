// Stand-in for a styled list-dialog library (ListDialogListener): a small replacement written from the app's callers.
package lib.android.dialogs.styled.list;

public interface ListDialogListener {
    void onListItemSelected(String value, int index);
}

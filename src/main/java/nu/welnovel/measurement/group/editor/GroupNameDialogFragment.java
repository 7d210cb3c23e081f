/*
 * Builds one dialog for adding, renaming or deleting a group, set up by the five arguments from
 * newInstance. The positive button's label picks the action. btn_delete opens a second
 * confirmation dialog, which moves the group's measurements to group id -1 and then deletes the
 * group. btn_add inserts the typed name. btn_rename first checks that no group already has the new
 * name. The owner is told through DialogCallback: onGroupChanged after the delete or after any
 * non-empty name is submitted, even if the add or rename failed, and onCancelled when the cancel
 * button is pressed or the dialog is cancelled.
 */
package nu.welnovel.measurement.group.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.database.GroupTable;

public class GroupNameDialogFragment extends DialogFragment {
    /**
     * Set in onCreateDialog; the positive handler reads the typed name from it.
     */
    private EditText groupNameEditText;
    private GroupNameDialogFragment.DialogCallback callback;

    // Callback pentru a notifica fragmentul când s-a modificat lista de grupuri sau dialogul a fost anulat
    public interface DialogCallback {
        void onGroupChanged();
        void onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the result is an empty Dialog with no buttons; newInstance always sets
        // arguments.
        if (getArguments() == null)
            return new Dialog(getContext());

        final String positiveText = getArguments().getString("positiveText", "OK");
        final boolean showEditText = getArguments().getBoolean("showEditText", true);
        final String groupName = getArguments().getString("groupName", null);
        final String title = getArguments().getString("title", null);
        final String message = getArguments().getString("message", null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because AlertDialog provides the parent through setView.
        View view = inflater.inflate(R.layout.group_new_dialog, null);

        groupNameEditText = view.findViewById(R.id.editTextBrand);
        // In delete mode the field is hidden and stays empty; the name to delete comes from the
        // groupName argument.
        if (!showEditText) {
            groupNameEditText.setVisibility(View.GONE);
        } else if (groupName != null) {
            groupNameEditText.setText(groupName);
        }

        // Mutați cursorul de inserare la sfârșitul textului
        groupNameEditText.setSelection(groupNameEditText.getText().toString().length());

        builder.setView(view);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A delete needs a non-empty groupName. Otherwise control falls through, finds the
                // hidden field empty at the length check below, and returns without a callback.
                if (positiveText.equals(getString(R.string.btn_delete)) && groupName!=null && groupName.length()>0) {
                    // Cerem confirmarea înainte de a șterge grupul
                    androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder2.setTitle(getString(R.string.title_delete_group));
                    builder2.setMessage(getString(R.string.confirm_delete_group));
                    builder2.setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The group's row is looked up again by name when the user confirms,
                            // because only the name is passed in.
                            Cursor cursor = GroupTable.queryGroups(getContext(), groupName, true);
                            if (cursor.getCount()>0) {
                                cursor.moveToFirst();
                                // The id is read before deleteGroup removes the row, since it is
                                // the key MeasurementDao uses to move the group's measurements to
                                // -1.
                                int groupId = cursor.getInt(cursor.getColumnIndex("_id"));
                                // move everything in this group to -1 (no group)
                                MeasurementDao.updateGroupId(getContext(), groupId, -1);
                                // delete group
                                GroupTable.deleteGroup(getContext(), groupName);

                                // The list is refreshed only when a row was found; otherwise
                                // nothing changes and no callback runs.
                                if (callback != null) callback.onGroupChanged();
                            }
                            cursor.close();
                        }
                    });
                    // Cancelling the confirmation only closes it and does not call onCancelled.
                    builder2.setNegativeButton(getString(R.string.btn_cancel), null);
                    builder2.show();
                    // Returning here skips the add and rename path and the onGroupChanged call at
                    // the end; the confirm handler does the refresh.
                    return;
                }

                // An empty field ends the handler silently, with no toast and no callback.
                if (groupNameEditText == null || groupNameEditText.length() <= 0)
                    return;
                String newGroupName = groupNameEditText.getText().toString();
                // The all_group and no_group labels are reserved; the match is exact and
                // case-sensitive, so added spaces or a different case get past it.
                if(newGroupName.equals(getString(R.string.all_group)) || newGroupName.equals(getString(R.string.no_group))) {
                    // Afișăm un mesaj că nu se poate adăuga grupul
                    Toast.makeText(getContext(), getString(R.string.cannot_add_group) + newGroupName + getString(R.string.cannot_add_group_suffix1), Toast.LENGTH_LONG).show();
                } else if(positiveText.equals(getString(R.string.btn_add))) {
                    // Încercăm să inserăm grupul nou
                    long newGroupId = GroupTable.addGroup(getContext(), newGroupName);
                    // A return of -1 is taken as failure and gets the same suffix2 message as a
                    // rename to a name already in use.
                    if (newGroupId == -1) {
                        // Afișăm un mesaj că nu se poate adăuga grupul
                        Toast.makeText(getContext(), getString(R.string.cannot_add_group) + newGroupName + getString(R.string.cannot_add_group_suffix2), Toast.LENGTH_LONG).show();
                    }
                } else if(positiveText.equals(getString(R.string.btn_rename))) {
                    // Verificăm dacă noul nume există deja
                    Cursor cursor = GroupTable.queryGroups(getContext(), newGroupName, true);
                    // Any existing match blocks the rename, including the group's own name, so
                    // renaming Home to Home shows the already-exists toast.
                    if (cursor.getCount() > 0) {
                        // Afișăm un mesaj că grupul există deja
                        Toast.makeText(getContext(), getString(R.string.cannot_add_group) + newGroupName + getString(R.string.cannot_add_group_suffix2), Toast.LENGTH_LONG).show();
                    } else if (!GroupTable.renameGroup(getContext(),
                            groupName,
                            newGroupName)) {
                        // Afișăm un mesaj că nu se poate redenumi grupul
                        Toast.makeText(getContext(), getString(R.string.cannot_edit_group) + newGroupName + "\".", Toast.LENGTH_LONG).show();
                    }
                    // The cursor is closed on both outcomes, including after a failed rename.
                    cursor.close();
                }
                // Notificăm ascultătorul că s-a modificat lista de grupuri
                if (callback != null) callback.onGroupChanged();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel button reports onCancelled; no data has changed.
                if (callback != null) callback.onCancelled();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancelled();
            }
        });

        return builder.create();
    }
    /**
     * DialogFragment makes itself the dialog's cancel listener, so a back press or a tap outside
     * the dialog arrives here and reports onCancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) callback.onCancelled();
    }

    // Setter pentru callback
    public void setCallback(GroupNameDialogFragment.DialogCallback callback) {
        // Every use of the callback is null-checked, so a dialog without one still works but sends
        // no notifications.
        this.callback = callback;
    }

    /**
     * All five keys are always written. A null string is stored as null and is read back as the
     * default in onCreateDialog().
     */
    public static GroupNameDialogFragment newInstance(String groupName, String title, String message, boolean showEditText, String positiveText) {
        GroupNameDialogFragment fragment = new GroupNameDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("groupName", groupName);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positiveText", positiveText);
        bundle.putBoolean("showEditText", showEditText);

        fragment.setArguments(bundle);

        return fragment;
    }
}

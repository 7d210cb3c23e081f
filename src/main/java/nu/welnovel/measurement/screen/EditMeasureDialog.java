/*
 * Shows one measurement's name, group, formatted value, unit and description in an alert dialog.
 * The row is loaded by id through MeasurementDao, while the group name, unit labels and
 * MeasureUnit values come from the arguments set by newInstance. View and Edit report the
 * measurement id to the Listener. Delete first asks for confirmation, then deletes the row and
 * calls onDeleted, and a cancel reports onDismiss. With no listener set, the buttons still close
 * the dialog and Delete still removes the row.
 */
package nu.welnovel.measurement.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import nu.welnovel.measurement.R;
import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.util.MeasureFormatter;
import nu.welnovel.measurement.util.MeasureUnit;

public class EditMeasureDialog extends DialogFragment {
    /**
     * Set in onAttach and used by the delete confirmation, which builds its own dialog from it.
     */
    private Context context;
    private Listener listener;

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Callbacks to the host. onDismiss fires only on cancel, because button clicks dismiss the
     * dialog rather than cancel it.
     */
    public interface Listener {
        void onEdit(int id);
        void onDeleted();
        void onView(int id);
        void onDismiss();
    }

    /**
     * Everything needed to rebuild the dialog goes into the arguments bundle, which the fragment
     * framework keeps across recreation, rather than into fields.
     */
    public static EditMeasureDialog newInstance(int id, String groupName, String unitAreaStr, String unitDistanceStr, MeasureUnit areaUnitEnum, MeasureUnit distanceUnitEnum) {
        EditMeasureDialog f = new EditMeasureDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("groupName", groupName);
        args.putString("unitArea", unitAreaStr);
        args.putString("unitDistance", unitDistanceStr);
        args.putSerializable("areaUnitEnum", areaUnitEnum);
        args.putSerializable("distanceUnitEnum", distanceUnitEnum);
        f.setArguments(args);

        return f;
    }

    /**
     * An AlertDialog's buttons exist only once it is shown, so the Delete button is recoloured
     * here and not in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.RED);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Use the Builder class for convenient dialog construction
        // Pass null as the parent view because its going in the dialog layout
        if (getArguments() == null)
            return new Dialog(getContext());

        // This point is reached only when getArguments() gave a non-null value. Otherwise a plain Dialog with
        // no content is returned above.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the view is handed to the builder instead of being
        // attached here.
        View view = inflater.inflate(R.layout.measured_edit_dialog,null);

        // Declared final so the button listeners below can capture it.
        final int measureId = getArguments().getInt("id");
        Cursor cursor = MeasurementDao.getMeasurement(getContext(), measureId);
        // An id with no matching row leaves the layout's default texts in place; the cursor is
        // closed either way below.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // name
            setTextFromColumn(view.findViewById(R.id.tvName), cursor, "name");

            // group
            TextView tvGroup = view.findViewById(R.id.tvGroup);
            // The caller supplies the group name already resolved from the row's group id, so no
            // group lookup happens here.
            tvGroup.setText(getArguments().getString("groupName"));

            // type
            int type = 1;
            // A missing type column means area (1), and any type besides 1 or 2 shows "0".
            int typeIndex = cursor.getColumnIndex("type");
            if (typeIndex != -1)
                type = cursor.getInt(typeIndex);

            TextView tvValue = view.findViewById(R.id.tvValue);
            String value = "0";

            if (type == 1) {
                TextView tvUnit = view.findViewById(R.id.tvUnit);
                tvUnit.setText(getArguments().getString("unitArea"));

                int areaIndex = cursor.getColumnIndex("area");
                if (areaIndex != -1) {
                    double area = cursor.getDouble(areaIndex);
                    // The enum is stored in the bundle as a Serializable, so it must be cast back
                    // to MeasureUnit.
                    MeasureUnit areaUnitEnum = (MeasureUnit) getArguments().getSerializable("areaUnitEnum");
                    value = MeasureFormatter.format(areaUnitEnum, area);
                }
            } else if (type == 2) {
                TextView tvUnit = view.findViewById(R.id.tvUnit);
                tvUnit.setText(getArguments().getString("unitDistance"));

                TextView tvType = view.findViewById(R.id.tvType);
                tvType.setText(R.string.distance);

                int distanceIndex = cursor.getColumnIndex("perimeter_distance");
                if (distanceIndex != -1) {
                    double distance = cursor.getDouble(distanceIndex);
                    MeasureUnit distanceUnitEnum = (MeasureUnit) getArguments().getSerializable("distanceUnitEnum");
                    value = MeasureFormatter.format(distanceUnitEnum, distance);
                }
            }
            tvValue.setText(value);

            // description
            setTextFromColumn(view.findViewById(R.id.tvDescription), cursor, "description");
        }
        cursor.close();

        builder.setView(view);

        // Each onClick's id parameter identifies the button, not the measurement, which is why the
        // captured measureId is passed on.
        builder.setPositiveButton(getString(R.string.str_view), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onView(measureId);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.btn_edit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onEdit(measureId);
                }
            }
        });

        // The confirmation is a separate dialog. Only its Delete button removes the row and
        // notifies the listener; Cancel just closes it.
        builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder subBuilder = new AlertDialog.Builder(context);
                subBuilder.setMessage(getString(R.string.confirm_delete_measure));
                subBuilder.setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MeasurementDao.deleteMeasurement(context, measureId);

                        if (listener != null) {
                            listener.onDeleted();
                        }
                    }
                });
                subBuilder.setNegativeButton(getString(R.string.btn_cancel), null);

                // The confirmation's buttons are available only after show() returns, so the red
                // colour is applied afterwards.
                AlertDialog dlg = subBuilder.show();
                Button btnPositive = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(Color.RED);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Runs when the dialog is cancelled, for example with the back key, and tells the host that no
     * button was chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * A missing column leaves the text unchanged, and read errors are ignored so the rest of the
     * dialog still fills.
     */
    private void setTextFromColumn(TextView tv, Cursor c, String col_name) {
        try {
            int index = c.getColumnIndex(col_name);
            if (index == -1)
                return;
            tv.setText(c.getString(index));
        } catch (Exception e) {
            // silent ...
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host context for the delete confirmation dialog.
        this.context = context;
    }
}

/*
 * Builds an `AlertDialog` holding one `NumberPicker` per column of `dataSource`, with ":"
 * separators between them. Labels come from the data source, and each picker's value is the row
 * index into its labels. Buttons appear only if `setPositiveListener` or `useCancelButton` was
 * called before creation. The data source and initial values must also be set beforehand.
 * `getValue` and `setValues` need the pickers that `onCreateDialog` builds.
 */
package com.seldevel.kdg.dialogs.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;

import java.util.ArrayList;
import java.util.List;

public class PickerViewDialog extends DialogFragment {

    /**
     * Zero means no positive button; only `setPositiveListener` sets it.
     */
    private int positiveButtonTextRes;
    private int negativeButtonTextRes;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Null until `onCreateDialog` runs, and rebuilt on each creation.
     */
    private List<NumberPicker> pickers;
    public ValueChangeListener changeListener;
    /**
     * Per-column value last reported by a picker's change listener, indexed by column.
     */
    private List<Integer> values;
    private List<Integer> initialValues;

    private ViewGroup container;

    public PickerDataSource dataSource;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fresh lists on every creation, so the pickers and values match the current data source.
        pickers = new ArrayList<NumberPicker>();
        values = new ArrayList<Integer>();

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        container = linearLayout;
        buildPickers();


        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setView(container);
        if (positiveButtonTextRes != 0)
            dialog.setPositiveButton(getString(positiveButtonTextRes),positiveListener);
        if (negativeButtonTextRes != 0)
            dialog.setNegativeButton(getString(negativeButtonTextRes), negativeListener);

        return dialog.create();
    }

    private void buildPickers(){
        // With no data source the count is 0 and the container stays empty.
        int columnCount = getColumnCount();
        for (int col = 0;col < columnCount; col++){
            NumberPicker picker;
            List<String> list = new ArrayList<String>();
            int rows = dataSource.getValueCount(col);
            for (int i = 0; i < rows;i++) {
                list.add(dataSource.getLabel(col, i));
            }
            String[] displayOptions =
                    list.toArray(new String[list.size()]);

            picker = new NumberPicker(getActivity());
            // The labels are indexed from 0, so the picker's value range 0 to length-1 maps each
            // value to one label.
            picker.setDisplayedValues(displayOptions);
            picker.setMinValue(0);
            picker.setMaxValue(displayOptions.length - 1);

            container.addView(picker);

            // A separator follows every column except the last: three columns give picker : picker
            // : picker.
            if (col < (getColumnCount() - 1)){
                TextView textView = new TextView(getActivity());
                textView.setText(":");
                textView.setTextSize(20);
                textView.setPadding((int)getActivity().getResources().getDimension(R.dimen.time_picker_separator_padding),0,(int)getActivity().getResources().getDimension(R.dimen.time_picker_separator_padding),0);
                container.addView(textView);
            }

            // Stops the picker's inner views from taking focus, so its text field is not opened
            // for typing.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            pickers.add(picker);
            values.add(0);
        }

        // An initial value is applied only if its column exists and it does not exceed that
        // picker's maximum. For example, 30 for a 24-row hour column is skipped and the picker
        // stays at 0.
        if (initialValues != null){
            for(int i = 0; i < initialValues.size(); i++){
                final int value = initialValues.get(i);
                if (i < pickers.size() && (value <= pickers.get(i).getMaxValue()))
                    pickers.get(i).setValue(initialValues.get(i));
            }
        }

        // Listeners are attached after the initial values are set. Each one records the new value
        // at its column and then notifies `changeListener`.
        for(int i = 0; i < pickers.size(); i++) {
            final int column = i;
            pickers.get(i).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    values.set(column, newVal);
                    if (changeListener != null)
                        changeListener.onValueChanged();
                }
            });
        }

    }

    private int getColumnCount() {
        return dataSource != null ? dataSource.getColumnCount() : 0;
    }

    /**
     * Reads the picker directly, returning the selected row index, or -1 for a column beyond the
     * built pickers.
     */
    public final int getValue(int column){
        if (column < pickers.size())
            return pickers.get(column).getValue();
        return -1;
    }

    /**
     * A null listener leaves the cancel button with only the dialog's default dismiss-on-click
     * behaviour.
     */
    public final void useCancelButton(){
        negativeButtonTextRes = R.string.cancel;
        negativeListener = null;
    }

    /**
     * Also sets the button text, which makes the positive button appear when the dialog is
     * created.
     */
    public final void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        positiveButtonTextRes = R.string.ok;
        this.positiveListener = positiveListener;
    }

    /**
     * The same list is stored as `values`, but creating the dialog replaces `values` with a new
     * list, so only `initialValues` reaches the pickers.
     */
    public final void setInitialValues(List<Integer> values) {
        this.initialValues = values;
        this.values = values;
    }

    /**
     * Requires built pickers and a list no longer than the number of pickers; extra entries index
     * past the end.
     */
    public final void setValues(ArrayList<Integer> values) {
        for(int i=0; i < values.size();i++)
            this.pickers.get(i).setValue(values.get(i));
    }

    /**
     * Labels are addressed by column and row index, with rows numbered from 0 up to
     * `getValueCount(column)` minus 1.
     */
    public interface PickerDataSource {
        public int getColumnCount();

        public int getValueCount(int column);

        public String getLabel(int column, int value);
    }

    public interface ValueChangeListener {
        public void onValueChanged();
    }
}

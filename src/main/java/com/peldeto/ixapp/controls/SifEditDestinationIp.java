package com.peldeto.ixapp.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.peldeto.ixapp.R;

/**
 * Row showing an IPv4 address in the row_parameter_value layout. Its owner sets and reads the
 * label and value through the row's own ids. On click a dialog opens where the address is typed;
 * the value is written back to the value view as a String.
 */
public class SifEditDestinationIp extends FrameLayout {

    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    /**
     * Any beginning of an address ("192.", "192.16"): the edit filter rejects keys that leave it.
     */
    private static final String IPV4_PREFIX = "(" + OCTET + "\\.){0,3}" + OCTET + "?";
    private static final String IPV4 = "(" + OCTET + "\\.){3}" + OCTET;

    public SifEditDestinationIp(Context context) {
        super(context);
        initialize(context);
    }

    public SifEditDestinationIp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SifEditDestinationIp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.row_parameter_value, this, true);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        if (isEnabled() && isClickable()) {
            showDialog();
        }
        return super.performClick();
    }

    protected Dialog showDialog() {
        final android.widget.TextView txtValue = (android.widget.TextView) findViewById(R.id.row_parameter_value_txtValue);
        android.widget.TextView txtParam = (android.widget.TextView) findViewById(R.id.row_parameter_value_txtParam);

        final EditBox editBox = new EditBox(getContext());
        editBox.setInputType(InputType.TYPE_CLASS_PHONE);
        // The current text goes in before the filter, so a stored value is shown even if it is
        // not an address.
        editBox.setText(txtValue.getText());
        editBox.setFilter(IPV4_PREFIX);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(txtParam.getText());
        builder.setView(editBox);
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a complete address replaces the value; anything shorter leaves it as it was.
                String value = editBox.getText().toString();
                if (value.matches(IPV4)) {
                    txtValue.setText(value);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dlg = builder.create();
        dlg.show();
        return dlg;
    }
}

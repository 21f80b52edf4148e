/*
 * Array adapter that shows two parallel string arrays as label/value rows: params gives the row
 * count and the labels, and values[i] gives the text beside label i.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldeto.ixapp.R;

public class ParameterValueList extends ArrayAdapter<String>
{
	private final Activity context;
	private final String[] params;
	private final String[] values;

	public ParameterValueList(Activity context, String[] params, String[] values)
	{
		super(context, R.layout.row_parameter_value, params);
		this.context = context;
		this.params = params;
		this.values = values;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		// Inflates a fresh row on each call; the recycled view passed in is not reused.
		View rowView = context.getLayoutInflater().inflate(R.layout.row_parameter_value, null, true);
		
		//set param
		TextView txtTitle = (TextView) rowView.findViewById(R.id.row_parameter_value_txtParam);
		txtTitle.setText(params[position]);
		
		//set value
		TextView txtVal = (TextView) rowView.findViewById(R.id.row_parameter_value_txtValue);
		// values must be at least as long as params, since the row count comes from params.
		txtVal.setText(values[position]);

		return rowView;
	}
}

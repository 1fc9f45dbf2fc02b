/*
 * Shows one tick box per entry of MessagingActivity.mrlistresponse, read once when the adapter is
 * built. It collects the ticked entries in the static arrayMRs, which each new adapter resets to
 * empty. A row's tick is restored on every getView by looking up that very JSONObject in arrayMRs
 * by reference.
 */
package com.veldavex.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veldavex.gecsmrfinder.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the MRs of MessagingActivity.mrlistresponse with a tick box each. The ticked MRs are kept
 * in arrayMRs, which a new adapter empties.
 */
public class Messaging_MRList_Adapter extends BaseAdapter {
	JSONArray arr;
	/**
	 * Holds the same JSONObject instances as arr rather than copies, which the identity check in
	 * indexOfPicked relies on.
	 */
	public static JSONArray arrayMRs;
	private static LayoutInflater inflater = null;
	Context context;

	public Messaging_MRList_Adapter(Context context) throws JSONException {
		this.context = context;
		// Taken once, so a later assignment of a new array to that field is not seen by this
		// adapter; a null there makes getCount throw.
		arr = MessagingActivity.mrlistresponse;
		arrayMRs = new JSONArray();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return arr.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.mr_view, null);
		CheckBox mr = (CheckBox) rowView.findViewById(R.id.chkMR);
		try {
			final JSONObject obj = arr.getJSONObject(position);
			mr.setText(obj.getString("name")+"-"+obj.getString("mrcode"));
			// Set before the listener is attached, so restoring a tick does not add the object a
			// second time.
			mr.setChecked(indexOfPicked(obj)>=0);
			mr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// Appends, so arrayMRs keeps tick order. Ticking rows 0 and 2 and then
						// unticking row 0 leaves only row 2's object.
						arrayMRs.put(obj);
					}else{
						arrayMRs.remove(indexOfPicked(obj));
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}

	private int indexOfPicked(JSONObject obj){
		for(int i = 0;i<arrayMRs.length();i++){
			// == compares identity, so two rows with equal name and code are tracked separately.
			if(arrayMRs.opt(i)==obj){
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

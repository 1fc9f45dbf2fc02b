/*
 * Shows the stored messages in a list, one row per entry of AllMessagesActivity.response. The
 * array is captured when the adapter is built, so it must be set first, and a later reassignment
 * of that field is not seen. Each row shows the joined receiver names and codes with the title and
 * body. Tapping a row opens a dialog with the same details.
 */
package com.veldavex.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.gecsmrfinder.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messaging_Inbox_Adapter extends BaseAdapter {
	JSONArray arr;
	private static LayoutInflater inflater = null;
	Context context;
	
	public Messaging_Inbox_Adapter(Context context) throws JSONException {
		this.context = context;
		arr = AllMessagesActivity.response;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return arr.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the message object.
		return position;
	}
	public class Holder{
		TextView name,title,body,designation;
		LinearLayout ll;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		String concatenate_names = "";
		
		// A new row is inflated on every call and convertView is never reused, so the Holder only
		// groups this row's lookups.
		View rowView = inflater.inflate(R.layout.message_view, null);
		
		try {	
			holder.name = (TextView) rowView.findViewById(R.id.txtDesignation);
			holder.title = (TextView) rowView.findViewById(R.id.txtTitle);
			holder.body = (TextView) rowView.findViewById(R.id.txtMessage);
			holder.ll = (LinearLayout) rowView.findViewById(R.id.ll);

			final JSONObject obj = arr.getJSONObject(position);
			
			// RECEIVER holds the recipients as JSON text. Each entry adds a space, its name, a
			// dash and its mrcode, so two receivers give " A-101 B-102" with a leading space.
			final JSONArray receiver_details = new JSONArray(obj.getString("RECEIVER"));
			
			for(int i = 0;i<receiver_details.length();i++){
				JSONObject receiverdetails =receiver_details.getJSONObject(i);
				concatenate_names = concatenate_names+ " "+receiverdetails.getString("name")+"-"+receiverdetails.getString("mrcode");
			}
			
			holder.name.setText(concatenate_names);
			holder.title.setText(obj.getString("MESSAGETITLE"));
			holder.body.setText(obj.getString("MESSAGEBODY"));
			
			// The click handler parses RECEIVER again from obj; if that fails, the dialog still
			// opens but shows only its title.
			holder.ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder message_dialog = new AlertDialog.Builder(Messaging_Inbox_Adapter.this.context);
					message_dialog.setTitle("Message Details");
					String concatenate_names = "";
					try {
						
						final JSONArray receiver_details = new JSONArray(obj.getString("RECEIVER"));
							for(int i = 0;i<receiver_details.length();i++){
							JSONObject receiverdetails =receiver_details.getJSONObject(i);
							concatenate_names = concatenate_names+ " "+receiverdetails.getString("name")+"-"+receiverdetails.getString("mrcode");
						}
					
					message_dialog.setMessage("RECEIPIENT - "+concatenate_names+"\nTITLE - "+ obj.getString("MESSAGETITLE")+"\nMESSAGE - "+obj.getString("MESSAGEBODY"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					message_dialog.setPositiveButton("OK",null);
					message_dialog.show();
				}
			});

		} catch (Exception e) {
			// A failure partway through leaves the row with only the fields filled in before it.
			e.printStackTrace();
		}
		return rowView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

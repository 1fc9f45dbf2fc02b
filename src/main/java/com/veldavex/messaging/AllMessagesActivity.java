/*
 * Reads every outbox row into the static response field when the screen is created, then sets a
 * Messaging_Inbox_Adapter on the list and closes the store. If the read throws JSONException, the
 * list is left without an adapter.
 */
package com.veldavex.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.sqlite.cescip.DBMrWiseBilling;
import com.veldavex.gecsmrfinder.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The outbox: every message sent from this device, read from the local store.
 */
public class AllMessagesActivity extends Activity{
	/**
	 * Static, so it is shared by every instance and keeps the last loaded outbox after this screen
	 * closes.
	 */
	public static JSONArray response;
	ListView messagelist;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_messages);
		messagelist =(ListView)findViewById(R.id.messagelist);

		DBMrWiseBilling dbhandler = new DBMrWiseBilling(this);
		dbhandler.open();
		try {
			response = dbhandler.getAllOutboxMessages();
			// Built only after response has been filled, and only if the read succeeded.
			messagelist.setAdapter(new Messaging_Inbox_Adapter(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dbhandler.close();
	}
}

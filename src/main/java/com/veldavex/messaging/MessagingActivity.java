/*
 * Builds and sends a message from the logged-in SDO user to meter readers (MRs), after loading
 * their billing progress from the server. BillingProgressAsync runs from onCreate. It fetches the
 * rows for Login.sdoCode, fills in defaults and derived counts, replaces the local table with
 * them, and fills the list from the database. The send button puts the recipients and message into
 * the shared obj field, then starts SendMessageToServer, which posts obj and on success copies it
 * into the local outbox. A send to all MRs needs a finished fetch first, since mrlistresponse
 * stays null until the fetch succeeds.
 */
package com.veldavex.messaging;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.veldavex.gecsmrfinder.Login;
import com.veldavex.gecsmrfinder.R;
import com.veldavex.utils.SendRequest;
import com.sqlite.cescip.DBMrWiseBilling;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivity extends Activity{
	EditText msg_title,msg_body;
	Button send_msg;
	ListView mrlist;
	/**
	 * Static. Each fetch clears it and a successful one sets it, so it is null until this screen's
	 * list has loaded.
	 */
	public static JSONArray mrlistresponse;
	Messaging_MRList_Adapter adapter;
	ArrayList<String> checkedValue;
	DBMrWiseBilling databasehandler;
	CheckBox selectallmrs;
	/**
	 * Built by the send button handler and read by SendMessageToServer both for the request and,
	 * on success, for the outbox row; starting another send replaces it with a new object.
	 */
	JSONObject obj;
	/**
	 * Written by SendMessageToServer's background step and checked in its onPostExecute; it is
	 * reset to null before each request, so a thrown request leaves it null.
	 */
	String response;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.custom_title_messaging);

		View view = getActionBar().getCustomView();
		view.findViewById(R.id.title);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		View v = inflator.inflate(R.layout.custom_title_messaging, null);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(v, layout);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		setContentView(R.layout.messaging_landing);
		// onPreExecute runs right away, but onPostExecute is posted to the UI thread and cannot
		// run until onCreate returns, so the views looked up below are assigned by the time the
		// list is filled.
		new BillingProgressAsync().execute();
		mrlist =(ListView)findViewById(R.id.list);

		selectallmrs = (CheckBox)findViewById(R.id.checkBox1);
		selectallmrs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The individual MR list is only needed when not sending to everyone
				if(selectallmrs.isChecked()){
					mrlist.setVisibility(View.GONE);
				}else{
					mrlist.setVisibility(View.VISIBLE);
				}
			}
		});

		msg_title =(EditText)findViewById(R.id.titleofmessagetxt);
		msg_body =(EditText)findViewById(R.id.bodyofmessagetxt);
		send_msg =(Button)findViewById(R.id.btnsend);
		
		

		send_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields must be non-empty; length is checked without trimming, so text that
				// is only spaces counts as filled.
				if((msg_title.getText().toString().length()>0) && (msg_body.getText().toString().length()>0)){
					obj = new JSONObject();
					// With select-all the recipients are the whole list from the last fetch;
					// otherwise they come from the adapter's static arrayMRs, which each fetch
					// resets to empty.
					if(selectallmrs.isChecked()){
						try {
							// Null while the fetch is running or after it failed or found no data,
							// so the toast is shown even though select-all is checked.
							if(mrlistresponse!=null){
							// The recipient array is stored as JSON text, not as a nested array;
							// the outbox insert reads it back with getString.
							obj.put("mrarray", mrlistresponse.toString());
							obj.put("sdocode", Login.sdoCode);
							obj.put("sdolocation", Login.sdoLocation);
							obj.put("userdesignation", Login.userDesignation);
							obj.put("sendername", Login.userName);
							obj.put("msgtitle",msg_title.getText().toString());
							obj.put("msgbody", msg_body.getText().toString());
							new SendMessageToServer().execute();
							}
							else{
								Toast.makeText(MessagingActivity.this, "Select atleast one receipient to continue sending message .", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							// An empty selection gets the same toast as a missing list.
							if(Messaging_MRList_Adapter.arrayMRs.length()!=0){
							obj.put("mrarray", Messaging_MRList_Adapter.arrayMRs.toString());
							obj.put("sdocode", Login.sdoCode);
							obj.put("sdolocation", Login.sdoLocation);
							obj.put("userdesignation", Login.userDesignation);
							obj.put("sendername", Login.userName);
							obj.put("msgtitle",msg_title.getText().toString());
							obj.put("msgbody", msg_body.getText().toString());
							new SendMessageToServer().execute();
							}
							else{
								Toast.makeText(MessagingActivity.this, "Select atleast one receipient to continue sending message .", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}				
				}else{
					Toast.makeText(MessagingActivity.this, "Message Title and Message Body are mandatory", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed(){
		// finish only schedules the close, so the focused view still has a window token when the
		// keyboard is hidden next.
		this.finish();
		hideSoftKeyboard();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.message_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_back:
			onBackPressed();
			return true;
		case R.id.btn_outbox:
			// Opens the messages screen on top of this one, which stays on the back stack.
			Intent inbox = new Intent(MessagingActivity.this, AllMessagesActivity.class);
			startActivity(inbox);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void hideSoftKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if(getCurrentFocus()!=null){
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public class BillingProgressAsync extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgressDialog;
		String responsefromserver = null;
		JSONArray json = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(MessagingActivity.this,R.style.MyTheme2);
			mProgressDialog.setMessage("Fetching MR Details...");
			// Clearing both recipient sources before fetching means a send during the fetch, or
			// after a failed one, finds no recipients and shows a toast instead of using the
			// previous list.
			mrlistresponse = null;
			Messaging_MRList_Adapter.arrayMRs = new JSONArray();
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The only parameter is the SDO code, wrapped as a one-element array; any
				// exception leaves responsefromserver null, which onPostExecute reports as a
				// failure.
				JSONArray jsonparamarray = new JSONArray();
				JSONObject jsonparam = new JSONObject();
				jsonparam.put("sdocode", Login.sdoCode);
				jsonparamarray.put(jsonparam);

				SendRequest req = new SendRequest();
				responsefromserver = req.uploadToServer("getBillingProgress", jsonparamarray);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// Null is tested first because contains and equals below would throw on it; each of
			// the first three outcomes closes the screen when OK is pressed.
			if (responsefromserver == null) {
				new AlertDialog.Builder(MessagingActivity.this)
				.setTitle(getResources().getString(R.string.Info))
				.setMessage("Unable To Get Billing Progress")
				.setPositiveButton(getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						finish();
					}
				}).show();
			} else {
				// A response with NoData anywhere in its text counts as empty.
				if (responsefromserver.contains("NoData")) {
					new AlertDialog.Builder(MessagingActivity.this)
					.setTitle(getResources().getString(R.string.Info))
					.setMessage("No Data Found For This SDO")
					.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							finish();
						}
					}).show();
				} else {
					// An empty body gets the same dialog as NoData.
					if (responsefromserver.equals("")) {
						new AlertDialog.Builder(MessagingActivity.this)
						.setTitle(getResources().getString(R.string.Info))
						.setMessage("No Data Found For This SDO")
						.setPositiveButton(getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
					} else {
						try {
							// Content that is not a JSON array throws here, shows a dialog and leaves
							// the list unset.
							json = new JSONArray(responsefromserver);
							if (json != null) {
								databasehandler = new DBMrWiseBilling(getBaseContext());
								databasehandler.open();
								databasehandler.close();
								databasehandler = new DBMrWiseBilling(getBaseContext());
								databasehandler.open();
								try {
									// Old rows are removed before inserting, so the table holds
									// only this fetch's rows; if the delete fails it is logged and
									// the inserts still run.
									databasehandler.deleteAll();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Each row has its own try, so an exception skips that row only
								// and the rest are still stored.
								for (int i = 0; i < json.length(); i++) {
									try {
										JSONObject jsonobject = json
												.getJSONObject(i);

										// For each text field below, a value that is missing, JSON
										// null or empty is replaced by a dash in the object, and
										// that dash is what gets stored.
										String section = null, sitecode = null, billed = null, unbilled = null, tobebilled = null, tobebilledday = null, billedday = null, unbilledday = null, mrname = null, mrqualification = null, mrcode = null;

										if (jsonobject.isNull("section")
												|| jsonobject.get("section") == null
												|| jsonobject.get("section").equals("")) {
											jsonobject.put("section", "-");
											section = jsonobject
													.getString("section");
										} else {
											section = jsonobject
													.getString("section");
										}
										if (jsonobject.isNull("sitecode")
												|| jsonobject.get("sitecode") == null
												|| jsonobject.get("sitecode").equals("")) {
											jsonobject.put("sitecode", "-");
											sitecode = jsonobject.getString("sitecode");
										} else {
											sitecode = jsonobject
													.getString("sitecode");
										}
										if (jsonobject.isNull("billed")
												|| jsonobject.get("billed") == null
												|| jsonobject.get("billed").equals("")) {
											jsonobject.put("billed", "-");
											billed = jsonobject.getString("billed");
										} else {
											billed = jsonobject
													.getString("billed");
										}
										if (jsonobject.isNull("unbilled")
												|| jsonobject.get("unbilled") == null
												|| jsonobject.get("unbilled").equals("")) {
											jsonobject.put("unbilled", "-");
											unbilled = jsonobject
													.getString("unbilled");
										} else {
											unbilled = jsonobject
													.getString("unbilled");
										}

										// The server's unbilled value is replaced by tobebilled
										// minus billed, e.g. 120 and 95 give "25". If either is
										// missing or is not an integer, including the dash just
										// put in for an empty billed, the exception skips the
										// whole row.
										unbilled = String.valueOf(Integer.parseInt(jsonobject.getString("tobebilled"))-Integer.parseInt(jsonobject.getString("billed")));
										
										if (jsonobject.isNull("mrcode")
												|| jsonobject.get("mrcode") == null
												|| jsonobject.get("mrcode").equals("")) {
											jsonobject.put("mrcode", "-");
											mrcode = jsonobject.getString("mrcode");
										} else {
											mrcode = jsonobject
													.getString("mrcode");
										}
										if (jsonobject.isNull("billedday")
												|| jsonobject.get("billedday") == null
												|| jsonobject.get("billedday").equals("")) {
											jsonobject.put("billedday", "-");
											billedday = jsonobject.getString("billedday");
										} else {
											billedday = jsonobject
													.getString("billedday");
										}
										if (jsonobject.isNull("unbilledday")
												|| jsonobject.get("unbilledday") == null
												|| jsonobject.get("unbilledday").equals("")) {
											jsonobject.put("unbilledday", "-");
											unbilledday = jsonobject
													.getString("unbilledday");
										} else {
											unbilledday = jsonobject
													.getString("unbilledday");
										}

										// The same rule for the day figures: tobebilledday 10 and
										// billedday 4 give "6", and a missing or non-integer value
										// skips the row.
										unbilledday = String.valueOf(Integer.parseInt(jsonobject.getString("tobebilledday"))-Integer.parseInt(jsonobject.getString("billedday")));


										if (jsonobject.isNull("tobebilled")
												|| jsonobject.get("tobebilled") == null
												|| jsonobject.get("tobebilled").equals("")) {
											jsonobject.put("tobebilled", "-");
											tobebilled = jsonobject.getString("tobebilled");
										} else {
											tobebilled = jsonobject
													.getString("tobebilled");
										}
										if (jsonobject.isNull("tobebilledday")
												|| jsonobject.get("tobebilledday") == null
												|| jsonobject.get("tobebilledday").equals("")) {
											jsonobject.put("tobebilledday", "-");
											tobebilledday = jsonobject.getString("tobebilledday");
										} else {
											tobebilledday = jsonobject
													.getString("tobebilledday");
										}
										if (jsonobject.isNull("mrqualification")
												|| jsonobject.get("mrqualification") == null
												|| jsonobject.get("mrqualification").equals("")) {
											jsonobject.put("mrqualification",
													"-");
											mrqualification = jsonobject
													.getString("mrqualification");
										} else {
											// A qualification longer than 10 characters keeps only
											// its first 9, so a 12-character value becomes 9
											// characters; one of exactly 10 is kept whole.
											if (jsonobject
													.getString("mrqualification")
													.length() > 10) {
												mrqualification = jsonobject
														.getString(
																"mrqualification")
														.substring(0, 9);
											} else {
												mrqualification = jsonobject
														.getString("mrqualification");
											}
										}
										if (jsonobject.isNull("mrname")
												|| jsonobject.get("mrname") == null
												|| jsonobject.get("mrname").equals("")) {
											jsonobject.put("mrname", "-");
											mrname = jsonobject
													.getString("mrname");
										} else {
											mrname = jsonobject.getString("mrname");
										}
										// The SDO code stored with each row comes from the login,
										// not from the row.
										databasehandler.insert(section,Login.sdoCode,mrcode,tobebilled,billed,unbilled,tobebilledday,billedday,unbilledday,mrname,mrqualification);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// The recipient list is read back from the database instead of
								// taken from json, so it holds only the rows that were inserted;
								// this also sets the list used by select-all.
								mrlistresponse = databasehandler.getAllMRNamesMobiles();
								databasehandler.close();

								mrlist =(ListView)findViewById(R.id.list);

								try {
									// The adapter is created only after mrlistresponse has been
									// set.
									adapter = new Messaging_MRList_Adapter(MessagingActivity.this);
									mrlist.setAdapter(adapter);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								databasehandler.close();
							} else {
								new AlertDialog.Builder(
										MessagingActivity.this)
								.setTitle(getResources()
										.getString(R.string.Info))
										.setMessage(
												"Unable To Connect Please Try Again Later")
												.setPositiveButton(
														getResources()
														.getString(R.string.OK),
														null).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Reached when the text is not a JSON array; unlike the dialogs above,
							// this one leaves the screen open when dismissed.
							new AlertDialog.Builder(MessagingActivity.this)
							.setTitle(getResources().getString(R.string.Info))
							.setMessage("Unable To Connect Please Try Again Later")
							.setPositiveButton(getResources().getString(R.string.OK), null)
							.show();
						}
					}
				}
			}

		}
	}

	public class SendMessageToServer extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgressDialog;
		JSONArray json = null;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(MessagingActivity.this,R.style.MyTheme2);
			mProgressDialog.setMessage("Sending Message...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				SendRequest sr = new SendRequest();
				// This request sends obj as a single object, unlike the fetch, which wraps its
				// parameters in an array.
				response = null;
				response = sr.uploadToServer3("sendMessageAndroid", obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// Null means no reply was obtained.
			if (response == null) {
				new AlertDialog.Builder(MessagingActivity.this)
				.setTitle(getResources().getString(R.string.Info))
				.setMessage("Unable To Post Data")
				.setPositiveButton(getResources().getString(R.string.OK), null)
				.show();
			} else {
				// Only a reply that is exactly NoData counts here, unlike the fetch, which matches
				// it anywhere in the text.
				if (response.equals("NoData")) {
					new AlertDialog.Builder(MessagingActivity.this)
					.setTitle(getResources().getString(R.string.Info))
					.setMessage("NO DATA")
					.setPositiveButton(
							getResources().getString(R.string.OK), null)
							.show();
				} else {
					// A reply containing html is taken as an error page; any other non-null reply
					// counts as success.
					if(response.contains("html")){
						new AlertDialog.Builder(MessagingActivity.this)
						.setTitle(getResources().getString(R.string.Info))
						.setMessage("Some Error occured while doing this.")
						.setPositiveButton(getResources().getString(R.string.OK), null)
						.show();
					}else{
						
						new AlertDialog.Builder(MessagingActivity.this)
						.setTitle(getResources().getString(R.string.Info))
						.setMessage("Message Sent Successfully !")
						.setPositiveButton(getResources().getString(R.string.OK), null)
						.show();
						
						// The outbox row is built from obj, the same object that was sent, so it
						// records the recipients' JSON text and the message as submitted.
						DBMrWiseBilling dbhandler = new DBMrWiseBilling(MessagingActivity.this);
						dbhandler.open();
						try {
							dbhandler.insertintoOutbox(obj.getString("sdocode"), obj.getString("sdolocation"), obj.getString("sendername"), obj.getString("userdesignation"), obj.getString("mrarray"), obj.getString("msgtitle"),obj.getString("msgbody"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dbhandler.close();
						// Clearing the fields and setting a fresh adapter makes the screen ready
						// for another message.
						msg_body.setText("");
						msg_title.setText("");
						
						try {
							adapter = new Messaging_MRList_Adapter(MessagingActivity.this);
							mrlist.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
	}

}

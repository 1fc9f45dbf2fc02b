package com.veldavex.gecsmrfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavex.messaging.MessagingActivity;

/**
 * The launcher screen. The department's sign-in service is not part of this app, so the user's
 * own details are kept as the session's values for the screens after it.
 */
public class Login extends Activity{
	public static String userName,userDesignation,sdoCode,sdoLocation;
	EditText txtname,txtdesignation,txtsdocode,txtsdolocation;
	Button btnlogin;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		txtname =(EditText)findViewById(R.id.txtname);
		txtdesignation =(EditText)findViewById(R.id.txtdesignation);
		txtsdocode =(EditText)findViewById(R.id.txtsdocode);
		txtsdolocation =(EditText)findViewById(R.id.txtsdolocation);
		btnlogin =(Button)findViewById(R.id.btnlogin);

		btnlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userName = txtname.getText().toString();
				userDesignation = txtdesignation.getText().toString();
				sdoCode = txtsdocode.getText().toString();
				sdoLocation = txtsdolocation.getText().toString();
				startActivity(new Intent(Login.this, MessagingActivity.class));
			}
		});
	}
}

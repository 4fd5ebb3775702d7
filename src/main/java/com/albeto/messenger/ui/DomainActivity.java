/*
 * Lets the user enter a server domain and port, then stores them in the static Constants fields.
 * It builds rootPath, the base URL for later API calls, and opens the login screen. Only one field
 * error is shown at a time, domain first. Cancel or Back sends the task to the background.
 */
package com.albeto.messenger.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeto.AppController;
import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;

public class DomainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener{
	
	EditText domainField, portField;
	QtmHelper networkHelper;
	SharedPreferences preferences;
	Button saveButton, cancelButton;
	public static int launchCount = 0;
	@Override
	protected void onStart()
	{
		super.onStart();
		networkHelper = QtmHelper.getInstance(getApplicationContext());
		preferences = AppController.getInstance().getSharedPreferences("QTM", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain);
		domainField = (EditText)findViewById(R.id.domain_name1);
		portField = (EditText)findViewById(R.id.port1);
		saveButton = (Button)findViewById(R.id.save_button);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.save_button)
		{
			String domainname = domainField.getText().toString().trim();
			String port = portField.getText().toString().trim();
			// Only trimmed text is checked, so input of only spaces counts as empty.
			if(domainname.isEmpty()) {
				domainField.setError("Invalid");
			}
			else if(port.isEmpty()) {
				portField.setError("Invalid");
			}
			else
			{
				// The domain is assigned before the port is parsed. A bad port therefore leaves
				// the new domain in Constants while rootPath keeps its previous value.
				Constants.apiDomain=domainname;
				// Port text that is not a plain integer makes parseInt throw
				// NumberFormatException; the port field is then flagged.
				try {
					Constants.apiPort=Integer.parseInt(port);
				} catch (NumberFormatException e) {
					portField.setError("Invalid");
					return;
				}
				Constants.rootPath = "https://"+ Constants.apiDomain+":"+ Constants.apiPort +"/qtm/v3/mobile/index_new.php/";
				Intent startCustomAppIntent = new Intent(this, LoginAccountActivity.class);
				// This activity is not finished, so it stays below the login screen.
				startActivity(startCustomAppIntent);
			}
		}
		else if(v.getId() == R.id.cancel_button)
		{
			finish();
			moveTaskToBack(true);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// After moving the task back, the key still falls through to the default handling.
			moveTaskToBack(true);
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	Runnable noOpTask = new Runnable(){
		public void run(){
		}
	};

}

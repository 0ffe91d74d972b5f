/*
 * Lets the user confirm a phone number with the PIN sent to it. The number arrives in the "phone"
 * extra. The verify button and the resend link each post the stored uuid and access token, the
 * platform and the phone to a server API through AQuery. A "success" result from verify saves the
 * registration flag and closes the screen. When each reply comes back, the loading bar is hidden
 * and the tapped control is re-enabled.
 */
package com.telratia.itzme.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.util.MySharePref;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserPINRegisterActivity  extends Activity {
	
	TextView phone_no,message_txt,send_pin,report_issue;
	EditText pin_et;
	Button verify_btn;
	ProgressBar loading;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register_pin);
		// The server calls get this value as is; only the label below gets a leading "+".
		final String phone = getIntent().getStringExtra("phone");
		Toast.makeText(this, "A new pin will be sent to you shortly", Toast.LENGTH_SHORT).show();
		
		loading = (ProgressBar) findViewById(R.id.loading1);
		phone_no = (TextView) findViewById(R.id.Phone_no);
		phone_no.setText("+"+phone);
		message_txt = (TextView) findViewById(R.id.message_txt);
		send_pin = (TextView) findViewById(R.id.send_pin);
		report_issue = (TextView) findViewById(R.id.report_issue);
		pin_et = (EditText) findViewById(R.id.pin_txt);
		verify_btn = (Button) findViewById(R.id.verisfy_btn);
		verify_btn.setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View v) {
				loading.setVisibility(View.VISIBLE);
				String pin = pin_et.getText().toString();
				
				async_verify(phone,pin);
				// Stays unclickable until the verify callback runs, which blocks a second request
				// while one is pending.
				verify_btn.setClickable(false);
			}
		});
		
		send_pin.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				loading.setVisibility(View.VISIBLE);
				async_postpinAgain(phone);
				
				Toast.makeText(UserPINRegisterActivity.this, "A new pin will be sent to you again shortly", Toast.LENGTH_LONG).show();
				// Re-enabled only by the resend callback, whatever the reply.
				send_pin.setClickable(false);
			}
		});
		
		report_issue.setOnClickListener(new OnClickListener() {
			
			
			
			@Override
			public void onClick(View v) {
				showFeedBack();
			}
		});
		
	}
	
private void showFeedBack(){
		Uri uriUrl = Uri.parse("https://helpdesk.example/clients/widgets/classic_widget?mode=full&default_mode=support&link_color=007dbf&forum_id=195950&primary_color=cc6d00&embed_type=lightbox");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		this.startActivity(launchBrowser);
	}
	
	public void async_verify(String phoneno,String pincode) {
		AQuery aq = new AQuery(this);
		String url = "https://api.example/api/verify/phone/";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", ConfigDao.getInstance().getUUID());
		params.put("token", ConfigDao.getInstance().getAccessToken());
		params.put("platform", "android");
		params.put("phone", phoneno);
		params.put("pin_code", pincode);
		
		// AQuery posts the params map and calls back on the main thread, which is why the callback
		// may touch views directly.
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
					
						loading.setVisibility(View.GONE);
						verify_btn.setClickable(true);
				
						
						// json is null when the request or its parsing failed, so a network error
						// shows the same wrong-PIN message as a rejected PIN.
						if ((json != null) && (json.optString("result").equals("success"))) {
							
							// Marks the user as registered in shared preferences before the screen
							// closes.
							MySharePref.saveUserRegister(UserPINRegisterActivity.this);
							
							UserPINRegisterActivity.this.finish();
							
						} else {
							message_txt.setTextColor(Color.RED);
							message_txt.setText("The PIN you have entered is incorrect. please re-enter it or request a new one");
						}
					}
				});
	}
	
	
	/**
	 * Asks the server to send a new PIN to the same number. The reply is not inspected, so a
	 * failure looks the same as a success apart from the toast already shown.
	 */
	public void async_postpinAgain(String phoneno) {
		AQuery aq = new AQuery(this);
		String url = "https://api.example/api/register/phone/";
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("uuid", ConfigDao.getInstance().getUUID());
		params.put("token", ConfigDao.getInstance().getAccessToken());
		params.put("platform", "android");
		params.put("phone", phoneno);
		
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						loading.setVisibility(View.GONE);
						send_pin.setClickable(true);
					}
				});
	}



}

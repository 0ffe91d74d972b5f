/*
 * Collects a phone number, prefixes it with the dialling code from the selected country entry, and
 * posts it with the stored uuid and access token to the phone registration API. On a "success"
 * result it opens UserPINRegisterActivity with the combined number in the "phone" extra and
 * closes. Any other reply shows a failure toast and leaves the form open for another try.
 */
package com.telratia.itzme.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserPhoneRegisterActivity extends Activity{
	
	Spinner country_spinner;
	EditText phoneNo_et;
	Button sendSMS_btn;
	ProgressBar loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.register_phone);
		loading = (ProgressBar) findViewById(R.id.loading);
		country_spinner = (Spinner) findViewById(R.id.country_spinner);
		
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.country_code, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country_spinner.setAdapter(adapter);
		// Preselects position 195 of the country_code array, which must therefore hold at least
		// 196 entries.
		country_spinner.setSelection(195);
		
		phoneNo_et = (EditText)findViewById(R.id.pin_txt);
		sendSMS_btn = (Button)findViewById(R.id.verisfy_btn);
		
		sendSMS_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				loading.setVisibility(View.VISIBLE);
				// Disabled until the registration callback runs, so only one request is in flight
				// from this button.
				sendSMS_btn.setClickable(false);
				
				
				// the dialling code sits between "(" plus one character and ")"
				String country_txt=  country_spinner.getSelectedItem().toString();
				int start=country_txt.lastIndexOf("(");
				int end=country_txt.lastIndexOf(")");
				// start+2 skips "(" and the character after it. For an entry "Xland (+12)", start
				// is 6 and end is 10, so the code is "12". An entry without a ")" at least two
				// characters after "(" makes substring throw.
				String code =  country_txt.substring(start+2,end);
				String phone_no =  phoneNo_et.getText().toString();
				

				// Code and typed text are joined with no separator or "+", so "12" and "5550100"
				// give "125550100". The text is unchecked, so an empty field sends the code alone.
				async_Phone_Register(code+phone_no);
				
				
			}
		});
		
	}
	
	
	public void async_Phone_Register(String phoneno) {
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
						sendSMS_btn.setClickable(true);
						// A null json means the request or its parsing failed.
						if (json == null || json.equals(null)) {
							Toast.makeText(UserPhoneRegisterActivity.this, "Fail to register.", Toast.LENGTH_LONG).show();
						}else if  (json.optString("result").equals("success")) { 
							Intent i = new Intent(UserPhoneRegisterActivity.this,UserPINRegisterActivity.class);
							i.putExtra("phone", phoneno);
							startActivity(i);
							UserPhoneRegisterActivity.this.finish();
						}else if (json.toString().contains("4003")){
							Toast.makeText(UserPhoneRegisterActivity.this, "Fail to register. This phone number may has been used before.", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(UserPhoneRegisterActivity.this, "Fail to register.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}



}

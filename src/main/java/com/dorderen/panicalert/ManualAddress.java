/*
 * Lets the user give a location either by typing it or by choosing an area from a spinner filled
 * from a bundled text resource with one area per line. The chosen value is returned to the caller
 * in the result extra. Typed text wins when it is not blank, and back returns a cancelled result
 * with no data.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ManualAddress extends Activity  
{  

	EditText editTextManualAddress;
	Spinner spinner;
	ArrayList<String> places;
	@Override  
	protected void onCreate(Bundle savedInstanceState)  
	{  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.manualaddress); 

		spinner = (Spinner) findViewById(R.id.spinnerCity);
		editTextManualAddress = (EditText) findViewById(R.id.editTextOther);

		loadSpinnerContents();
	}  
	/** 
	 * Send result back to the calling activity
	 * @param view
	 */
	public void goBackToMainActivity (View view)
	{
		String result="";
		// Spinner positions index places directly because the adapter is built from that same
		// list. Text of only spaces counts as blank and falls back to the spinner.
		if(editTextManualAddress.getText().toString().trim().length()<1)
			result= places.get(spinner.getSelectedItemPosition());
		else
			result=editTextManualAddress.getText().toString().trim();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",result);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
		// Returns RESULT_CANCELED with an empty intent, so the caller receives no result extra.
		setResult(RESULT_CANCELED, returnIntent);        
		finish();
	}

	/**
	 * load Spinner content with content of area list 
	 */
	private void loadSpinnerContents() {
		// If reading the resource fails, the exception is only printed and the spinner is left
		// without an adapter.
		try {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, loadWords());
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the lines of the area list resource into a list
	 * @return list of area names
	 * @throws IOException
	 */
	private ArrayList<String> loadWords() throws IOException {
		// places is recreated on each call and is the same list given to the adapter, so it
		// matches the spinner's entries.
		places = new ArrayList<String>();
		StringBuilder text = new StringBuilder();

		InputStream inputStream = getResources().openRawResource(R.raw.area_list_mumbai);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// text collects every line read so far and is printed after each line, so the
				// printed output grows with the file. It is not returned.
				text.append(line);

				places.add(line);

				System.out.println(text);
				text.append('\n');
			}
		} finally {
			// Closing the reader in finally also closes the raw resource stream, even when a read
			// throws.
			reader.close();
		}

		return places;

	}

}

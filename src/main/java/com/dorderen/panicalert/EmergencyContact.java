/*
 * Lets the user pick up to three emergency contacts from the phone's contacts, and saves each one
 * as a number and name pair in preferences when leaving the screen. On create, the three text
 * fields are filled from the saved values. A background task then reads every phone number in the
 * contacts database into one shared list of name, phone and type maps. When loading ends, each
 * field gets an adapter over that list and a click listener that records the picked name and
 * number. Pressing back writes the three pairs, or a placeholder for an empty field, before
 * closing.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.oblatix.preferencehelper.PreferenceHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmergencyContact extends Activity {
	/**
	 * These hold the picked or loaded values for each slot, and onBackPressed saves these number
	 * fields rather than the text shown. The initial single space trims to empty, which the
	 * blank-number check in onBackPressed treats as no number.
	 */
	String number1=" ",number2=" ",number3=" ";
	String name1=" ",name2=" ",name3=" ";
	Context context;
	/**
	 * This list is shared by all three adapters and is filled on the background thread before
	 * onPostExecute creates any adapter.
	 */
	private ArrayList<Map<String,String>> mPeopleList;
	private SimpleAdapter mAdapter;
	private AutoCompleteTextView autoCompleteText_1,
			autoCompleteText_2,
			autoCompleteText_3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_with_auto);
		context=this;
		// init must run before setTextContacts, which writes into the views it looks up. The list
		// must exist before the task starts, because populatePeopleList clears it first.
		init();
		setTextContacts();
		mPeopleList = new ArrayList<Map<String,String>>();
		new AsyncLoadContacts().execute();
	}
	
	public void onBack(View v){
		onBackPressed();
	}

	private void init() {
		autoCompleteText_1 = (AutoCompleteTextView) findViewById(R.id.autoCompleteText_1);
		autoCompleteText_2 = (AutoCompleteTextView) findViewById(R.id.autoCompleteText_2);
		autoCompleteText_3 = (AutoCompleteTextView) findViewById(R.id.autoCompleteText_3);
	}
	
	private void setTextContacts(){

		// Part 0 of each stored value is read as the number and part 1 as the name, matching the
		// number, newline, name order that onBackPressed writes.
		number1=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context), 0);
		number2=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context), 0);
		number3=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context), 0);

		name1=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context), 1);
		name2=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context), 1);
		name3=Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context), 1);

		// A name containing the slot label is the placeholder saved for an empty field, so the
		// field stays empty and shows a hint. Any other name is shown as text.
		if(name1!=null && name1.contains("Contact 1"))
			autoCompleteText_1.setHint("Contact 1");
		else
			autoCompleteText_1.setText(name1);
		
		if(name2!=null && name2.contains("Contact 2"))
			autoCompleteText_2.setHint("Contact 2");
		else
			autoCompleteText_2.setText(name2);

		if(name3!=null && name3.contains("Contact 3"))
			autoCompleteText_3.setHint("Contact 3");
		else
			autoCompleteText_3.setText(name3);

		
		// These run after the name checks and override them: an all-zero number clears the field
		// back to its hint, whatever name was set above.
		if( number1!=null && number1.contains("0000000000")){
			autoCompleteText_1.setText("");
			autoCompleteText_1.setHint("Contact 1");
		}

		if( number2!=null && number2.contains("0000000000")){
			autoCompleteText_2.setText("");
			autoCompleteText_2.setHint("Contact 2");
		}

		if( number3!=null && number3.contains("0000000000")){
			autoCompleteText_3.setText("");
			autoCompleteText_3.setHint("Contact 3");
		}
		
		// A name of "No Name" is what onBackPressed saves for a number typed without picking a
		// suggestion, so the number itself is shown. This runs last, so it wins over the earlier
		// checks.
		if( name1!=null && name1.contains("No Name")){
			autoCompleteText_1.setText(number1);
		}
		
		if( name2!=null && name2.contains("No Name")){
			autoCompleteText_2.setText(number2);
		}

		if( name3!=null && name3.contains("No Name")){
			autoCompleteText_3.setText(number3);
		}
		
	}

	/**
	 * Populate the contact list with every phone number of every contact that has one.
	 *
	 * @throws Exception
	 */
	public void populatePeopleList() throws Exception{

		//Build list with contact entries
		mPeopleList.clear();
		// The outer query returns every contact, and an inner query fetches the phone rows of each
		// contact with a nonzero phone count. A contact with two numbers therefore yields two
		// entries with the same name.
		Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (people.moveToNext()) {
			String contactName = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
			String hasPhone = people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			if ((Integer.parseInt(hasPhone) > 0)) {
				// Query the phone numbers of this contact
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				while (phones.moveToNext()) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String numberType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					Map<String,String> NamePhoneType = new HashMap<String,String>();

					Log.e("newlog", contactName + " " + phoneNumber);

					NamePhoneType.put("Name", contactName);
					NamePhoneType.put("Phone", phoneNumber);

					// TYPE codes 1, 2 and 3 are the contacts provider's home, mobile and work
					// codes; any other code, such as a custom type, shows as Other.
					if(numberType.equals("3"))NamePhoneType.put("Type", "Work");
					else if(numberType.equals("1"))NamePhoneType.put("Type", "Home");
					else if(numberType.equals("2"))NamePhoneType.put("Type", "Mobile");
					else NamePhoneType.put("Type", "Other");

					//Then add this map to the list.
					mPeopleList.add(NamePhoneType);
				}
				phones.close();
			}
		}
		people.close();
		startManagingCursor(people);

	}

	public class AsyncLoadContacts extends AsyncTask<Void, Void, Void>{
		ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(context);
			progDialog.setCancelable(false);
			progDialog.setMessage("Please wait..");
			progDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				populatePeopleList();
			} catch (Exception e) {
				// Finishing the activity and showing the toast must happen on the UI thread.
				// onPostExecute still runs afterward with whatever entries were gathered before
				// the failure.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EmergencyContact.this.finish();
						Utils.raiseToast(context, "Please try again");
					}
				});
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception from dismissing is swallowed so the adapter setup below still runs.
			try{progDialog.dismiss();}catch(Exception e){};
			// Each field gets its own adapter over the same list, so each filters suggestions by
			// its own typed text. mAdapter ends up holding only the last one.
			mAdapter = new SimpleAdapter(context, mPeopleList, R.layout.custcontview,
					new String[] { "Name","Phone","Type" }, new int[] {
					R.id.ccontName, R.id.ccontNo, R.id.ccontType });
			autoCompleteText_1.setAdapter(mAdapter);
			autoCompleteText_1.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> av, View arg1, int index,long arg3) 
				{
					@SuppressWarnings("unchecked")
					Map<String,String> map = (Map<String,String>) av.getItemAtPosition(index);
					// For example, choosing an entry with phone 555-0100 sets number1 to it, and
					// on back the slot is saved as 555-0100, a newline, then the entry's name.
					name1 = map.get("Name");
					number1 = map.get("Phone");
					autoCompleteText_1.setText(name1);
				}
			});	
			
			mAdapter = new SimpleAdapter(context, mPeopleList, R.layout.custcontview,
					new String[] { "Name","Phone","Type" }, new int[] {
					R.id.ccontName, R.id.ccontNo, R.id.ccontType });
			autoCompleteText_2.setAdapter(mAdapter);
			autoCompleteText_2.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> av, View arg1, int index,long arg3) 
				{
					@SuppressWarnings("unchecked")
					Map<String,String> map = (Map<String,String>) av.getItemAtPosition(index);
					name2 = map.get("Name");
					number2 = map.get("Phone");
					autoCompleteText_2.setText(name2);
				}
			});		
			
			mAdapter = new SimpleAdapter(context, mPeopleList, R.layout.custcontview,
					new String[] { "Name","Phone","Type" }, new int[] {
					R.id.ccontName, R.id.ccontNo, R.id.ccontType });
			autoCompleteText_3.setAdapter(mAdapter);
			autoCompleteText_3.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> av, View arg1, int index,long arg3) 
				{
					@SuppressWarnings("unchecked")
					Map<String,String> map = (Map<String,String>) av.getItemAtPosition(index);
					name3 = map.get("Name");
					number3 = map.get("Phone");
					autoCompleteText_3.setText(name3);
				}
			});
			super.onPostExecute(result);
		}
		
	}
	@Override
	public void onBackPressed() {
		Toast.makeText(context, "Preferences Saved", Toast.LENGTH_LONG).show();
		// An empty field saves a placeholder whose second part is the slot label, which
		// setTextContacts later turns back into a hint.
		if(TextUtils.isEmpty(autoCompleteText_1.getText().toString()))
			PreferenceHelper.setEmrgncyNo1(context, "Click here to add"+"\n"+"Contact 1");
		else
			PreferenceHelper.setEmrgncyNo1(context, number1+"\n"+name1);
		if(TextUtils.isEmpty(autoCompleteText_2.getText().toString()))
			PreferenceHelper.setEmrgncyNo2(context, "Click here to add"+"\n"+"Contact 2");
		else
			PreferenceHelper.setEmrgncyNo2(context, number2+"\n"+name2);
		if(TextUtils.isEmpty(autoCompleteText_3.getText().toString()))
			PreferenceHelper.setEmrgncyNo3(context, "Click here to add"+"\n"+"Contact 3");
		else
			PreferenceHelper.setEmrgncyNo3(context, number3+"\n"+name3);
		
		// This overrides the first pass when the field holds text but the held number is blank or
		// all zeros. The field's own text is saved as the number with "No Name", so a number typed
		// without picking a suggestion is kept.
		if(number1!=null && !TextUtils.isEmpty(autoCompleteText_1.getText().toString()) && (number1.trim().length() < 1 || number1.contains("0000000000")))
			PreferenceHelper.setEmrgncyNo1(context, autoCompleteText_1.getText().toString()+"\n"+"No Name");
		
		if(number2!=null && !TextUtils.isEmpty(autoCompleteText_2.getText().toString()) && (number2.trim().length() < 1 || number2.contains("0000000000")))
			PreferenceHelper.setEmrgncyNo2(context, autoCompleteText_2.getText().toString()+"\n"+"No Name");
		
		if(number3!=null && !TextUtils.isEmpty(autoCompleteText_3.getText().toString()) && (number3.trim().length() < 1 || number3.contains("0000000000")))
			PreferenceHelper.setEmrgncyNo3(context, autoCompleteText_3.getText().toString()+"\n"+"No Name");
		
		Log.e("PEOPLE", number1+"--"+number2+"--"+number3);
		Log.e("PEOPLE", PreferenceHelper.getEmrgncyNo1(context)+" "+PreferenceHelper.getEmrgncyNo2(context)+" "+PreferenceHelper.getEmrgncyNo3(context));
		
		super.onBackPressed();
	}
}

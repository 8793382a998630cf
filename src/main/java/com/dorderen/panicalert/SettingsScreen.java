/*
 * Lets the user pick up to three emergency contacts from the phone's contacts and edit an
 * emergency message, all kept through PreferenceHelper. onCreate binds the views, fills them from
 * saved preferences and makes each contact field open the system contact picker with its own
 * request code. onActivityResult reads the picked contact's phone numbers, showing a choice dialog
 * when there are several and filling the field directly otherwise. The Done handler and Back both
 * run saveSettings, which writes every field back and toasts whether at least one contact is
 * valid.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblatix.preferencehelper.PreferenceHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends Activity {
	TextView textView_1, textView_2, textView_3;
	EditText editText_1;
	Context context;
	/**
	 * onActivityResult uses these codes both to accept a result and to choose which field to fill,
	 * so they must stay distinct.
	 */
	public final int PICK_CONTACT_1 = 101;
	public final int PICK_CONTACT_2 = 102;
	public final int PICK_CONTACT_3 = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// init must run first because settext reads the view fields and context that init assigns.
		init();
		settext();

		textView_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContacts(PICK_CONTACT_1);
			}
		});
		
		textView_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContacts(PICK_CONTACT_2);
			}
		});
		
		textView_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContacts(PICK_CONTACT_3);
			}
		});
		
		// Keeps the keyboard closed on entry even though the message field is editable.
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void doneClicked(View v) {
		saveSettings();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Saves before calling super, since super ends the activity.
		saveSettings();
		super.onBackPressed();
	}

	/**
	 * Stores whatever each field currently shows, trimmed to its first two lines, including the
	 * placeholder text the clearText methods put back.
	 */
	private void saveSettings() {
		PreferenceHelper.setEmrgncyNo1(context,
				stringSplitAndReturn(textView_1.getText().toString()));
		PreferenceHelper.setEmrgncyNo2(context,
				stringSplitAndReturn(textView_2.getText().toString()));
		PreferenceHelper.setEmrgncyNo3(context,
				stringSplitAndReturn(textView_3.getText().toString()));
		PreferenceHelper.setEmrgncyMessage(context, editText_1.getText()
				.toString());

		// The validity check comes after the writes above, so it judges the values just saved.
		if (Utils.checkValidityOfEmgContact(context)) {
			Utils.raiseToast(context,
					"Congratulations, your emergency contacts have been registered");
		} else {

			Utils.raiseToast(context,
					"Add atleast one Emergency Contact Number");
		}
	}

	private void pickContacts(int code) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Picking from the Contacts content type returns a contact URI, whose last path segment
		// onActivityResult uses as the contact ID.
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, code);
	}

	private void settext() {
		textView_1.setText(stringSplitAndReturn(PreferenceHelper
				.getEmrgncyNo1(context)));
		textView_2.setText(stringSplitAndReturn(PreferenceHelper
				.getEmrgncyNo2(context)));
		textView_3.setText(stringSplitAndReturn(PreferenceHelper
				.getEmrgncyNo3(context)));
		editText_1.setText(PreferenceHelper.getEmrgncyMessage(context));
	}

	private void init() {
		textView_1 = (TextView) findViewById(R.id.textView_1);
		textView_2 = (TextView) findViewById(R.id.textView_2);
		textView_3 = (TextView) findViewById(R.id.textView_3);
		editText_1 = (EditText) findViewById(R.id.edit_text_message);
		context = this;
	}

	/**
	 * Splits on LF or CRLF and keeps at most the first two lines, rejoined with LF; for example
	 * "555\r\nAnn\r\nx" becomes "555\nAnn". Text without a line break comes back unchanged, and an
	 * empty string yields a one-element array, so the result is empty.
	 */
	private String stringSplitAndReturn(String raw) {
		String format = "";
		String[] phoneDetails = raw.split("\\r?\\n");
		if (phoneDetails.length > 1) {
			format = phoneDetails[0] + "\n" + phoneDetails[1];
		} else {
			format = phoneDetails[0];
		}

		return format;

	}

	public void clearText1(View v) {

		// Puts back the placeholder, which saveSettings will then store as this contact's value.
		textView_1.setText("Click here to add\nContact 1");

	}

	public void clearText2(View v) {

		textView_2.setText("Click here to add\nContact 2");

	}

	public void clearText3(View v) {

		textView_3.setText("Click here to add\nContact 3");

	}

	
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		TextView phoneInput1 = (TextView) findViewById(R.id.textView_1);
		TextView phoneInput2 = (TextView) findViewById(R.id.textView_2);
		TextView phoneInput3 = (TextView) findViewById(R.id.textView_3);
		
		
		
		
		// A cancelled pick leaves all three fields as they were.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case PICK_CONTACT_1:
			case PICK_CONTACT_2:
			case PICK_CONTACT_3:

				
				
				Cursor phones = null;
				String phoneNumber = "";
				String phoneDisp = "";
	            final List<String> allNumbers = new ArrayList<String>();
	            final List<String> allDisplayNameArray = new ArrayList<String>();
	            
	        	String contact_id = "";
				
	            try {

					Uri result = data.getData();
					contact_id = result.getLastPathSegment();

					// Asks for every phone row that belongs to the picked contact ID, so a contact
					// can yield several numbers.
					phones = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ "=?", new String[] { contact_id }, null);
					int phoneIdx = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int phoneDisplayName = phones
							.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME );
					
					
					// Numbers and names are added in the same order, so index i of the dialog
					// items matches index i of names.
					if (phones.moveToFirst()) {
						while (!phones.isAfterLast()) {
							phoneNumber = phones.getString(phoneIdx);
							allNumbers.add(phoneNumber);
							phoneDisp = phones.getString(phoneDisplayName);
							allDisplayNameArray.add(phoneDisp);
							phones.moveToNext();
						}
					}

	            } catch (Exception e) {
	            	// lookup failures fall through to whatever numbers were collected
	            }  finally {
	            	
	            	 if (phones != null) {
		            		 phones.close();
				}
					// Built in finally so the choice logic below still runs after a failed lookup,
					// in which case the lists may be empty.
					final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
					
					final CharSequence[] names = allDisplayNameArray
						.toArray(new String[allDisplayNameArray.size()]);
					
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setTitle("Choose a number");
					// A choice from this dialog only sets the field's text; it reaches preferences
					// when saveSettings() runs on Done or Back.
					builder1.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							String selectedNumber = items[item].toString();
							String selectedName = names[item].toString();

							// Only dashes are removed; more than four remaining characters counts
							// as a usable number, so "555-12" becomes "55512" and passes while
							// "12-3" becomes "123" and fails.
							selectedNumber = selectedNumber.replace("-", "");
							if (selectedNumber != null && selectedNumber.length() > 4) {
								String PhoneAndName = selectedNumber + "\n" + selectedName;
								
								// The outer requestCode is captured here so the dialog fills the
								// same field that launched the picker.
								switch (requestCode) {

								case PICK_CONTACT_1:
									phoneInput1.setText(PhoneAndName);
									break;
								case PICK_CONTACT_2:
									phoneInput2.setText(PhoneAndName);
									break;
								case PICK_CONTACT_3:
									phoneInput3.setText(PhoneAndName);
									break;
								}
								
								
								
							} else {
								Toast.makeText(
										context,
										"This contact doesnt has any valid number,Please try another contact",
										Toast.LENGTH_LONG).show();
							}

						}
					});
					AlertDialog alert = builder1.create();

					// With one number, phoneNumber and phoneDisp hold that row; with none they are
					// still empty strings, which fail the length check below and show the toast.
					if (allNumbers.size() > 1) {
						alert.show();
					} else {
						
						String selectedNumber = phoneNumber;
						String selectedName = phoneDisp;

						selectedNumber = selectedNumber.replace("-", "");
						if (selectedNumber != null && selectedNumber.length() > 4) {
							
							String PhoneAndName = selectedNumber + "\n" + selectedName;
							
							switch (requestCode) {

							case PICK_CONTACT_1:
								phoneInput1.setText(PhoneAndName);
								// Unlike a dialog choice, a single-number contact is written to
								// preferences immediately as well as shown.
								PreferenceHelper.setEmrgncyNo1(this, PhoneAndName);
								break;
							case PICK_CONTACT_2:
								phoneInput2.setText(PhoneAndName);
								PreferenceHelper.setEmrgncyNo2(this, PhoneAndName);
								break;
							case PICK_CONTACT_3:
								phoneInput3.setText(PhoneAndName);
								PreferenceHelper.setEmrgncyNo3(this, PhoneAndName);
								break;
							}
							
							
						} else {
							Toast.makeText(
									context,
									"This contact doesnt has any valid number,Please try another contact",
									Toast.LENGTH_LONG).show();
						}

					}
	            	 
	            }
				

			}
		}
	}

}

/*
 * Tests SettingsScreen, EmergencyContact, ManualAddress and HelpActivity against the Contacts
 * provider from Device. Each test seeds Device.contacts and builds the activity through resume. It
 * then drives the screen with clicks or onActivityResult and checks slot texts stored via
 * PreferenceHelper, toasts, dialogs and result intents.
 */
package com.dorderen.panicalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.preferencehelper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Device.reset();
	}

	static Intent picked(String contactId) {
		// A picked-contact result ends with the contact id, such as contacts/1, which the screen
		// uses to look up that contact's phone rows.
		return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
	}

	@Test
	public void settingsPicksAndSavesAContact() {
		Device.contacts.add(new String[] { "1", "Asha", "98200-12345", "2" });
		SettingsScreen s = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		// Empty slots show the placeholder "Click here to add\nContact n".
		assertEquals("Click here to add\nContact 2", s.textView_2.getText().toString());
		// The message field starts with the default trouble text.
		assertEquals("I am in trouble,I am at ", s.editText_1.getText().toString());

		s.textView_2.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());
		// Slot 2 uses request code 102; the next test sends 101 and 103 for slots 1 and 3.
		assertEquals(102, pick.requestCode);
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, picked("1"));
		// Dashes are stripped from a picked number, so "98200-12345" is saved as "9820012345".
		assertEquals("9820012345\nAsha", s.textView_2.getText().toString());
		assertEquals("9820012345\nAsha", PreferenceHelper.getEmrgncyNo2(app));

		s.editText_1.setText("Help me, I am at");
		s.findViewById(R.id.button_done).performClick();
		assertEquals("Help me, I am at", PreferenceHelper.getEmrgncyMessage(app));
		assertEquals("Congratulations, your emergency contacts have been registered", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}

	@Test
	public void settingsChoosesRejectsAndClears() {
		Device.contacts.add(new String[] { "2", "Ravi", "022-2345678", "3" });
		Device.contacts.add(new String[] { "2", "Ravi", "98200 54321", "2" });
		Device.contacts.add(new String[] { "3", "Short", "12-34", "2" });
		SettingsScreen s = Robolectric.buildActivity(SettingsScreen.class).setup().get();

		// Contact 2 has two phone rows, so a chooser appears, and item 1 is its second row.
		s.onActivityResult(103, Activity.RESULT_OK, picked("2"));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a number", shadowOf(choose).getTitle());
		shadowOf(choose).clickOnItem(1);
		// Spaces are kept in the chosen number.
		assertEquals("98200 54321\nRavi", s.textView_3.getText().toString());

		// Contact 3's only number has 4 digits, so it is rejected and slot 1 keeps its
		// placeholder.
		s.onActivityResult(101, Activity.RESULT_OK, picked("3"));
		assertEquals("This contact doesnt has any valid number,Please try another contact", ShadowToast.getTextOfLatestToast());
		assertEquals("Click here to add\nContact 1", s.textView_1.getText().toString());

		s.findViewById(R.id.button_clear3).performClick();
		assertEquals("Click here to add\nContact 3", s.textView_3.getText().toString());
		s.onBackPressed();
		// Back saves the cleared slot's placeholder. With no slot holding a valid number, the
		// warning toast shows.
		assertEquals("Click here to add\nContact 3", PreferenceHelper.getEmrgncyNo3(app));
		assertEquals("Add atleast one Emergency Contact Number", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emergencyContactSuggestsAndSaves() throws Exception {
		Device.contacts.add(new String[] { "1", "Asha", "9820012345", "2" });
		Device.contacts.add(new String[] { "2", "Ravi", "022-2345678", "3" });
		// Slot 2 holds a number isGood rejects, and its field comes up empty.
		PreferenceHelper.setEmrgncyNo2(app, "0000000000\nContact 2");
		PreferenceHelper.setEmrgncyNo3(app, "9876500000\nMeera");
		EmergencyContact e = Robolectric.buildActivity(EmergencyContact.class).setup().get();
		Device.waitForTasks();
		AutoCompleteTextView f1 = (AutoCompleteTextView) e.findViewById(R.id.autoCompleteText_1);
		AutoCompleteTextView f2 = (AutoCompleteTextView) e.findViewById(R.id.autoCompleteText_2);
		AutoCompleteTextView f3 = (AutoCompleteTextView) e.findViewById(R.id.autoCompleteText_3);
		// An empty slot shows its name as a hint rather than as text.
		assertEquals("Contact 1", f1.getHint().toString());
		assertEquals("", f2.getText().toString());
		assertEquals("Meera", f3.getText().toString());

		ListAdapter suggestions = f1.getAdapter();
		// Every phone row becomes a map of Name, Phone and Type, with the type code turned into a
		// word: 2 becomes Mobile and 3 becomes Work.
		assertEquals(2, suggestions.getCount());
		// TreeMap sorts the keys, so the string compare does not depend on the map's iteration
		// order.
		assertEquals("{Name=Asha, Phone=9820012345, Type=Mobile}", new TreeMap<>((java.util.Map<?, ?>) suggestions.getItem(0)).toString());
		assertEquals("{Name=Ravi, Phone=022-2345678, Type=Work}", new TreeMap<>((java.util.Map<?, ?>) suggestions.getItem(1)).toString());

		ListView list = new ListView(e);
		list.setAdapter(suggestions);
		// Picking suggestion 0 puts the name in the field and keeps its number for saving.
		f1.getOnItemClickListener().onItemClick(list, null, 0, 0);
		assertEquals("Asha", f1.getText().toString());
		f2.setText("98111 22233");
		f3.setText("");
		e.findViewById(R.id.button_back).performClick();
		assertEquals("9820012345\nAsha", PreferenceHelper.getEmrgncyNo1(app));
		// A typed number with no picked contact is saved with the name "No Name".
		assertEquals("98111 22233\nNo Name", PreferenceHelper.getEmrgncyNo2(app));
		// An emptied field resets the slot to its placeholder text.
		assertEquals("Click here to add\nContact 3", PreferenceHelper.getEmrgncyNo3(app));
		assertTrue(e.isFinishing());
	}

	@Test
	public void manualAddressReturnsTheArea() {
		ManualAddress m = Robolectric.buildActivity(ManualAddress.class).setup().get();
		// The area spinner lists 19 areas.
		assertEquals(19, m.spinner.getAdapter().getCount());
		assertEquals("Andheri", m.spinner.getAdapter().getItem(0));
		m.spinner.setSelection(2);
		// Blank text counts as empty, so the area at position 2 is returned instead.
		m.editTextManualAddress.setText("   ");
		m.findViewById(R.id.button_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertEquals("Borivali", shadowOf(m).getResultIntent().getStringExtra("result"));

		m = Robolectric.buildActivity(ManualAddress.class).setup().get();
		m.editTextManualAddress.setText("  Juhu Beach ");
		m.goBackToMainActivity(null);
		// Typed text is used ahead of the spinner and is trimmed.
		assertEquals("Juhu Beach", shadowOf(m).getResultIntent().getStringExtra("result"));

		m = Robolectric.buildActivity(ManualAddress.class).setup().get();
		m.onBackPressed();
		// Back returns RESULT_CANCELED and finishes the screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
		assertTrue(m.isFinishing());
	}

	@Test
	public void helpShowsTheHelpText() {
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The help text is the first child of the first view inside the content frame.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(h.getString(R.string.help), ((TextView) scroll.getChildAt(0)).getText().toString());
	}
}

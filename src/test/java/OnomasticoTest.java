/*
 * Runs the Onomastico MIDlet headless in MicroEmulator and drives it the way a user would. Before
 * each test it starts a fresh MIDlet, and after each test it destroys any MIDlet still running.
 * Tests read the current screen through text() and wait for a given screen with await(). They
 * press soft keys with fire(), which looks up a command on the current UI by its label. nameFor()
 * walks the go-to-date screen and back, so it must start from the start screen; other tests use it
 * as the reference name for a date.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs each job of Onomastico in MicroEmulator's headless host, firing commands as the phone's soft keys do.
public class OnomasticoTest {

	@Before
	public void start() {
		Headless.main(new String[] { "Onomastico" });
	}

	@After
	public void exit() throws Exception {
		// exitEndsTheMidlet already ends the MIDlet, so there is nothing left to destroy.
		if (MIDletBridge.getCurrentMIDlet() != null)
			MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// the text a user reads on the current screen: an alert's message, or a form's items
	private static String text(Displayable d) {
		if (d instanceof Alert)
			return ((Alert) d).getString();
		String text = "";
		// For a displayable that is neither an Alert nor a Form the loop never runs and the text
		// is empty; a null label adds the word "null".
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			Item item = ((Form) d).get(i);
			text += item.getLabel() + "\n";
			if (item instanceof StringItem)
				text += ((StringItem) item).getText() + "\n";
			// Choice entries are included so that search results can be matched as plain text.
			for (int j = 0; item instanceof ChoiceGroup && j < ((ChoiceGroup) item).size(); j++)
				text += ((ChoiceGroup) item).getString(j) + "\n";
		}
		return text;
	}

	// waits for the screen titled so that shows the part, and returns its text
	private static String await(String title, String part) {
		// Screens can change after fire() returns, so this polls 100 times at 50 ms, about five
		// seconds; an empty part always matches because indexOf("") is 0, so only the title is
		// checked.
		for (int i = 0; i < 100; i++) {
			Displayable d = display().getCurrent();
			if (d != null && title.equals(d.getTitle()) && text(d).indexOf(part) >= 0)
				return text(d);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt stops the wait early and goes straight to the failure report.
				break;
			}
		}
		Displayable d = display().getCurrent();
		fail("expected " + title + " with " + part + ", shown: " + (d == null ? null : d.getTitle() + " " + text(d)));
		// fail throws an AssertionError, so this return only satisfies the compiler.
		return null;
	}

	private static Item item() {
		// The current screen must be a Form whose first item is the field under test.
		return ((Form) display().getCurrent()).get(0);
	}

	private static void fire(String label) {
		Displayable d = display().getCurrent();
		for (int i = 0; i < display().getCurrentUI().getCommandsUI().size(); i++) {
			Command c = ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(i)).getCommand();
			// The first command whose label matches wins; display().commandAction acts like
			// pressing that key on the screen that was current.
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	// the name that "Vai a data" gives for the day, back on the start screen
	private static String nameFor(int day, int month, int year) {
		fire("Vai a data");
		await("Vai a data", "");
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, and months are zero-based, so 14, 2, 2027 becomes
		// set(2027, 1, 14).
		c.clear();
		c.set(year, month - 1, day);
		((DateField) item()).setDate(c.getTime());
		fire("Vedi");
		// The result title has no leading zeros, for example "Onom. del 14/2".
		String name = await("Onom. del " + day + "/" + month, "");
		fire("OK");
		await("Auguri a...", "");
		return name;
	}

	private static String nameFor(Calendar c) {
		return nameFor(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	@Test
	public void startScreenGreetsTodaysName() {
		Calendar today = Calendar.getInstance();
		String shown = await("Auguri a...", "Oggi");
		// For 14 February 2027, the start screen's text must end with "14/2/2027:\n" followed by
		// the name and a newline.
		String date = today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR);
		assertTrue(shown, shown.endsWith(date + ":\n" + nameFor(today) + "\n"));
	}

	@Test
	public void tomorrowShowsTomorrowsName() {
		await("Auguri a...", "");
		Calendar tomorrow = Calendar.getInstance();
		// add() rolls over month and year, so 31/12 becomes 1/1 of the next year.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String name = nameFor(tomorrow);
		fire("Onom. di domani");
		assertEquals(name, await("Onom. di domani", ""));
		fire("OK");
		await("Auguri a...", "");
	}

	@Test
	public void goToDateShowsTheDaysNameOrAsksForADate() {
		await("Auguri a...", "");
		fire("Vai a data");
		await("Vai a data", "");
		// Pressing Vedi with no date set must raise the warning alert.
		fire("Vedi");
		await("Attenzione!", "Devi inserire una data corretta!");
		fire("OK");
		await("Vai a data", "");
		fire("Annulla");
		await("Auguri a...", "");
		assertEquals("Valentino", nameFor(14, 2, 2027));
	}

	@Test
	public void searchListsTheDaysOfAName() {
		await("Auguri a...", "");
		fire("Ricerca Onom.");
		await("Ricerca Onom.", "");
		((TextField) item()).setString("fr");
		fire("Trova");
		await("Attenzione!", "E' necessario inserire almeno 3 caratteri!");
		fire("OK");
		await("Ricerca Onom.", "");
		((TextField) item()).setString("zzzq");
		fire("Trova");
		// With no match, the title stays the same and the message appears on the same form.
		await("Ricerca Onom.", "Nessuna corrispondenza trovata!");
		fire("OK");
		await("Ricerca Onom.", "Inserisci il nome");
		((TextField) item()).setString(" FRANC ");
		fire("Trova");
		String results = await("Onomastico", "Risultati ricerca");
		// Using > 0 rather than >= 0 requires the entries to come after the heading line.
		assertTrue(results, results.indexOf("Francesco di Sales\n") > 0 && results.indexOf("Lanfranco\n") > 0);
		ChoiceGroup choice = (ChoiceGroup) item();
		for (int i = 0; i < choice.size(); i++)
			if (choice.getString(i).equals("Francesco"))
				choice.setSelectedIndex(i, true);
		fire("Vedi");
		assertEquals("Francesco - Data: 4/10", await("Info Data", ""));
		fire("OK");
		await("Onomastico", "Risultati ricerca");
		fire("Indietro");
		await("Auguri a...", "");
	}

	@Test
	public void authorShowsTheAboutBox() {
		await("Auguri a...", "");
		fire("Autore");
		await("Onomastico 1.0", "Autore Luca Bianchi");
		fire("OK");
		await("Auguri a...", "");
	}

	@Test
	public void exitEndsTheMidlet() {
		await("Auguri a...", "");
		fire("Esci");
		// The check runs right after the command, with no wait.
		assertNull(MIDletBridge.getCurrentMIDlet());
	}
}

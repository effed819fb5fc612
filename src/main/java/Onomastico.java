/*
 * Shows a name-day calendar on a phone. At start it looks up today's day and month in the bundled
 * resource /file.dat and puts the matching text on the first screen. Menu commands look up
 * tomorrow or a chosen date, or search every line for names that contain typed text. Both lookups
 * read the resource byte by byte as a small state machine over lines that begin with two month
 * digits and two day digits. The names and dates vectors are filled together, so index i of one
 * matches index i of the other.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Onomastico extends MIDlet implements CommandListener {

	private Display display;

	private Form birthdayForm, dateForm, searchForm, searchProgressForm, resultsForm;

	private DateField dateField;

	/**
	 * Replaced by each lookup (startApp, showTomorrow, showSelectedDate), so it holds only the
	 * last date looked up.
	 */
	private Calendar calendar;

	private long time;

	/**
	 * cancelCommand and viewCommand are each added to two forms, so commandAction also checks the
	 * displayable to tell them apart.
	 */
	private Command exitCommand, authorCommand, tomorrowCommand, goToDateCommand, cancelCommand, viewCommand, searchCommand, findCommand, backCommand;

	private TextField nameField;

	private ChoiceGroup resultsChoice;
	
	private Vector names = new Vector(), dates = new Vector();

	/**
	 * Commands and the search field are built once here, and startApp attaches them to the forms.
	 */
	public Onomastico() {

		display = Display.getDisplay(this);

		// The priority numbers set the menu order: tomorrow 2, date 3, search 4, author 5.
		exitCommand = new Command("Esci", Command.EXIT, 1);

		tomorrowCommand = new Command("Onom. di domani", Command.SCREEN, 2);

		goToDateCommand = new Command("Vai a data", Command.SCREEN, 3);

		searchCommand = new Command("Ricerca Onom.", Command.SCREEN, 4);

		authorCommand = new Command("Autore", Command.SCREEN, 5);

		cancelCommand = new Command("Annulla", Command.BACK, 1);

		viewCommand = new Command("Vedi", Command.SCREEN, 2);

		findCommand = new Command("Trova", Command.SCREEN, 2);

		backCommand = new Command("Indietro", Command.BACK, 1);

		nameField = new TextField("Inserisci il nome", "", 20, TextField.ANY);

	}

	public void startApp() {

		time = System.currentTimeMillis();

		calendar = Calendar.getInstance();

		calendar.setTime(new Date(time));

		dateField = new DateField("Inserisci giorno e mese", DateField.DATE);

		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, matching the month digits in
		// the file; for example, March is 2 and becomes 3.
		String today = findNameForDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);

		System.out.println(today);

		birthdayForm = new Form("Auguri a...");

		birthdayForm.addCommand(exitCommand);

		birthdayForm.addCommand(tomorrowCommand);

		birthdayForm.addCommand(goToDateCommand);

		birthdayForm.addCommand(searchCommand);

		birthdayForm.addCommand(authorCommand);

		StringItem birthdayString = new StringItem(null, "Oggi, " + " " + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + ":" + "\n" + today);

		birthdayForm.append(birthdayString);

		birthdayForm.setCommandListener(this);

		dateForm = new Form("Vai a data");

		dateForm.append(dateField);

		dateForm.addCommand(cancelCommand);

		dateForm.addCommand(viewCommand);

		dateForm.setCommandListener(this);

		searchForm = new Form("Ricerca Onom.");

		searchForm.addCommand(cancelCommand);

		searchForm.addCommand(findCommand);

		searchForm.append(nameField);

		searchForm.setCommandListener(this);

		// Commands are added to resultsForm only after a search finds matches.
		resultsForm = new Form("Onomastico");

		resultsForm.setCommandListener(this);

		display.setCurrent(birthdayForm);

	}

	private String findNameForDate(int mDay, int mMonth) {

		// attesa skips to the end of a line, letturaG reads the day digits, and letturaNome copies
		// the text; with none of them set, month digits are read. cont counts the digits of the
		// current number.
		int dataLetta, numLetto = 0, attesa = 0, letturaG = 0, letturaNome = 0;

		short cont = 0;

		String name = "";

		try {

			InputStream is;
			
			// If the resource can't be opened, the MIDlet ends.
			if ((is = this.getClass().getResourceAsStream("/file.dat")) != null) {
				
				// each line: two digits for the month, two for the day, then the text up to the newline
				while ((dataLetta = is.read()) != -1) {
					
					if (attesa == 1) {
						// At a newline (10), all counters reset, so the next line starts again
						// with its month digits.
						if (dataLetta == 10) {
							attesa = 0;
							cont = 0;
							numLetto = 0;
						}
					} else if (letturaNome == 1) {
						// The first newline after a line whose month and day both match returns at
						// once, so only the first matching line is used. Bytes equal to '#' (35)
						// are left out of the text.
						if (dataLetta == 10)
							return name;
						else if (dataLetta != 35)
							name += (char) dataLetta;
					} else if (letturaG == 1) {
						if (cont == 0) {
							// Subtracting 48 ('0') turns an ASCII digit into its value, and the
							// first digit counts as tens. For example, "07" gives 0*10 and then
							// 0+7 = 7.
							numLetto = (dataLetta-48)*10;
						}
						else {
							numLetto += dataLetta - 48;
						}
						cont++;
						if (cont == 2) {
							if (numLetto == mDay) {
								System.out.println("Giorno Trovato: " + numLetto);
								attesa = 0;
								letturaG = 0;
								letturaNome = 1;
							} else {
								attesa = 1;
								letturaG = 0;
								cont = 0;
							}
						}
					} else {
						if (cont == 0) {
							numLetto = (dataLetta-48)*10;
						}
						else {
							numLetto += dataLetta - 48;
						}
						cont++;
						if (cont == 2) {
							// On a match, cont resets so the day digits start fresh. On a
							// mismatch, cont stays at 2 until the skip branch resets it at the
							// newline.
							if (numLetto == mMonth) {
								attesa = 0;
								letturaG = 1;
								cont = 0;
							} else {
								attesa = 1;
								letturaG = 0;
							}
						}
					}// end else

				}// end while

				is.close();

			} else {

				System.out.println("Errore nella lettura");

				destroyApp(false);

				notifyDestroyed();

			} // end else

		} catch (IOException io) {
		}

		// If the stream ends with no matching line, or an IOException is swallowed, whatever text
		// was gathered is returned.
		return name;

	}// End method

	private void showTomorrow() {

		// 86,400,000 ms is 24 hours, and Calendar rolls the month and year, so 31/12 becomes 1/1
		// with month 0 + 1 = 1.
		time = System.currentTimeMillis() + 86400000L;

		calendar = Calendar.getInstance();

		calendar.setTime(new Date(time));

		String name = findNameForDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);

		Alert nameToShow = new Alert("Onom. di domani", name, null, AlertType.INFO);

		nameToShow.setTimeout(Alert.FOREVER);

		// The alert stays until it is dismissed, and then birthdayForm comes back.
		display.setCurrent(nameToShow, birthdayForm);

	}

	private void showSelectedDate() {

		try {

			calendar = Calendar.getInstance();

			calendar.setTime(dateField.getDate());

			String name = findNameForDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);

			Alert nameToShow = new Alert("Onom. del " + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1), name, null, AlertType.INFO);

			nameToShow.setTimeout(Alert.FOREVER);

			display.setCurrent(nameToShow, birthdayForm);

		} catch (Exception e) {

			Alert error = new Alert("Attenzione!", "Devi inserire una data corretta!", null, AlertType.INFO);

			error.setTimeout(Alert.FOREVER);

			display.setCurrent(error, dateForm);

		}// end catch

	}// end method

	private void search() {
		
		// atteso means the day digits are being read, selezione means a line's text is being read,
		// and cancelletto marks a first '#' seen. punti is the number of progress dots shown so
		// far.
		int dataLettaS, numeroS = 0, nomiLetti = 0, punti = 0, meseS = 0, giornoS = 0, atteso = 0, selezione = 0, cancelletto = 0;
		String lettaS = "";
		names = new Vector();
		dates = new Vector();
		
		for(short k = 0; k < resultsForm.size(); k++)
			resultsForm.delete(k);
		
		short cont = 0;
					
		searchProgressForm = null;
		searchProgressForm = new Form("Onomastico");
		StringItem itemSearch = new StringItem(null, "Ricerca in corso");
		searchProgressForm.append(itemSearch);
		// Trimmed and lowercased, so matching ignores case and surrounding spaces.
		String nomeCercato = nameField.getString().trim().toLowerCase();
		// The progress form is shown before the blocking read of the resource.
		display.setCurrent(searchProgressForm);
		try {

			InputStream is;
			
			if ((is = this.getClass().getResourceAsStream("/file.dat")) != null) {
				
				while ((dataLettaS = is.read()) != -1) {
					
					// Unlike findNameForDate, every line is scanned, and meseS and giornoS keep
					// that line's date for every name found in it.
					if (selezione == 1) {
						
						// A newline clears the text and goes back to reading month digits.
						if (dataLettaS == 10) {
							
							cont = 0;
							selezione = 0;
							lettaS = "";
							
						} else if (dataLettaS != 35) {
							
							// Text between the first and second '#' also builds up into lettaS.
							lettaS += (char) dataLettaS;
							
						} else if (cancelletto == 0) {
							
							cancelletto = 1;
							
						} else {
							
							// second '#': the text read so far is a name to compare
							cancelletto = 0;
							
							// The prefix is 9 characters long; the substring drops it and the last
							// character. For example, "Auguri a Marco!" (15 long) becomes
							// substring(9, 14) = "Marco".
							if (lettaS.startsWith("Auguri a ")) {
								
								lettaS = lettaS.substring(9, lettaS.length()-1);
								
							}
							
							String nomeMinuscolo = lettaS.trim().toLowerCase();
							
							nomiLetti++;
							
							// one dot every 36 names shows that the search goes on
							int gruppi = nomiLetti / 36;
							// For example, at the 72nd name gruppi is 2 and punti is 1, so one dot
							// is added and punti becomes 2.
							if (gruppi > punti) {
								punti = gruppi;
								StringItem dotItem = new StringItem(null, ".");
								searchProgressForm.append(dotItem);
							}
								
							// Substring match: "ann" is found at index 5 of "giovanna", so that
							// name is kept.
							if (nomeMinuscolo.indexOf(nomeCercato) >= 0) {
								names.addElement(lettaS);
								// The date is stored as day/month with no leading zeros, such as
								// "7/3".
								dates.addElement(Integer.toString(giornoS) + "/" + Integer.toString(meseS));
							}
							
							lettaS = "";
							
						}
						
					} else
					
					if (atteso == 1) {
						if (cont == 0) {
							numeroS = (dataLettaS-48)*10;
						}
						else {
							numeroS += dataLettaS - 48;
						}
						cont++;
						if (cont == 2) {
							// Once the day is read, the rest of the line is text to scan for
							// names.
							giornoS = numeroS;
							atteso = 0;
							selezione = 1;
						}
					} else {
						
						if (cont == 0) {
							numeroS = (dataLettaS-48)*10;
						}
						else {
							numeroS += dataLettaS - 48;
						}
						cont++;
						if (cont == 2) {
							// cont resets so the next two bytes build the day.
							meseS = numeroS;
							atteso = 1;
							cont = 0;
						}		
					}
					
				}
				
				is.close();
				
			} else {

				System.out.println("Errore nella lettura");

				destroyApp(false);

				notifyDestroyed();

			} // end else

		} catch (IOException io) {
			
		}
		
		int trovati = names.size();
		if (trovati > 0) {
			resultsChoice = new ChoiceGroup("Risultati ricerca", ChoiceGroup.EXCLUSIVE);
			for (int i = 0; i < trovati; i++) {
				System.out.println(names.elementAt(i).toString() + " - " + dates.elementAt(i).toString());
				resultsChoice.append(names.elementAt(i).toString(), null);
			}
			
			resultsForm.append(resultsChoice);
			resultsForm.addCommand(backCommand);
			resultsForm.addCommand(viewCommand);
			display.setCurrent(resultsForm);

			// The field is emptied only after a successful search, so a failed search keeps the
			// typed text for editing.
			nameField.delete(0, nameField.size());
		}
		else {
			// Final, because the anonymous Runnable reads it.
			final Alert error = new Alert("Ricerca Onom.", "Nessuna corrispondenza trovata!", null, AlertType.INFO);
			error.setTimeout(Alert.FOREVER);
			// after the pending progress form, so that the alert ends on top
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(error, searchForm);
				}
			});
		}
			
		
	}

	public void commandAction(Command c, Displayable d) {

		if (c == exitCommand) {

			destroyApp(false);

			notifyDestroyed();

		} else if (c == tomorrowCommand) {

			showTomorrow();

		} else if (c == goToDateCommand) {

			display.setCurrent(dateForm);

		} else if (c == searchCommand) {

			display.setCurrent(searchForm);

		} else if (c == cancelCommand && d == searchForm) {

			display.setCurrent(birthdayForm);

		} else if (c == findCommand && d == searchForm) {

			// This is the length of the raw text before trimming, so spaces count toward the
			// minimum of 3.
			int lunghezza = nameField.getString().length();

			if (lunghezza < 3) {

				Alert error = new Alert("Attenzione!", "E' necessario inserire almeno 3 caratteri!", null, AlertType.INFO);

				error.setTimeout(Alert.FOREVER);

				display.setCurrent(error, searchForm);

			} else {

				search();

			}// end else

		}// end else if

		else if (c == cancelCommand && d == dateForm) {

			display.setCurrent(birthdayForm);

		} else if (c == viewCommand && d == dateForm) {

			showSelectedDate();

		}
		
		else if (c == backCommand && d == resultsForm) {
			// Dropped here; the next search builds new vectors.
			names = null;
			dates = null;
			resultsChoice = null;
			display.setCurrent(birthdayForm);
			
		}
		
		else if (c == viewCommand && d == resultsForm) {
			// The same selected index reads both vectors, which works because search appends to
			// them in step.
			Alert dataInfo = new Alert("Info Data", names.elementAt(resultsChoice.getSelectedIndex()).toString() + " - Data: " + dates.elementAt(resultsChoice.getSelectedIndex()).toString(), null, AlertType.INFO);
			dataInfo.setTimeout(Alert.FOREVER);
			display.setCurrent(dataInfo, resultsForm);
			
		}

		else if (c == authorCommand) {

			Alert about = new Alert("Onomastico 1.0", "Autore Luca Bianchi, www.app-calendario.example. Vers. DB: 1.1", null, AlertType.INFO);

			about.setTimeout(Alert.FOREVER);

			// Dismissing the alert returns to birthdayForm.
			display.setCurrent(about, birthdayForm);

		}

	}// end method

	/**
	 * Nothing is released on pause; the forms and commands stay as they are.
	 */
	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

		// Ends the MIDlet by notifying the platform, whatever the unconditional flag says.
		notifyDestroyed();

	}

}//end MIDlet

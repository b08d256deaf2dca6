/*
 * Starts the joke MIDlet headless in MicroEmulator and drives it by pressing commands through each
 * screen's hidden command list and listener, then checks the screens shown, the settings record
 * and the SMS lines printed. start() points standard output at outbox before the MIDlet starts, so
 * the SMS connection's printed lines land there, and restoreOutput puts it back. The helpers
 * screen and press both wait on Display.callSerially, so whatever a command set is on show before
 * the test checks it. Settings are read and written as one writeUTF string in a single record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator as the host does: one test a job,
 * each on a fresh MIDlet with an empty record store, unregistered.
 */
public class IQJokesMarathonEsTest
{
	/**
	 * Kept so restoreOutput can put the real standard output back after each test.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Collects everything printed during a test; ByteArrayOutputStream.write is synchronized on
	 * it, so a test holding its monitor blocks any print into it.
	 */
	private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
	private MIDlet midlet;
	private Display display;

	@Before
	public void start()
	{
		// Set before Headless.main so output from the MIDlet's start is captured too.
		System.setOut(new PrintStream(outbox, true));
		Headless.main(new String[] { "IQJokesMarathonEs" });
		// The MIDlet just started; press compares the bridge's current MIDlet with it to tell
		// whether it has ended.
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	@After
	public void restoreOutput()
	{
		System.setOut(stdout);
	}

	@Test
	public void startShowsATrialJokeAndWritesTheSettings() throws Exception
	{
		// Three ';'-ended fields: any number (the request code, as the unlock test shows), then 6
		// right after start, then 0; the middle field reads 5 after one joke and an exit, and 0
		// once the trial is over.
		assertTrue(settings().matches("\\d+;6;0;"));
		Form form = (Form) screen();
		assertNotNull(((ImageItem) form.get(0)).getImage());
		StringItem joke = (StringItem) form.get(1);
		int number = Integer.parseInt(joke.getLabel());
		assertTrue(number >= 1 && number <= 6);
		assertEquals(joke(joke.getLabel()), joke.getText());
		assertEquals(Arrays.asList("Salida", "Siguiente", "SMS", "Abrir", "Pequeños Escritura", "Normal Escritura", "Grande Escritura"), labels(form));
	}

	@Test
	public void nextShowsAnotherJokeNeverTheSameTwice() throws Throwable
	{
		String last = ((StringItem) ((Form) screen()).get(1)).getLabel();
		StringItem joke = (StringItem) ((Form) press("Siguiente")).get(1);
		assertNotEquals(last, joke.getLabel());
		assertEquals(joke(joke.getLabel()), joke.getText());
		// the rule behind it: every joke of the trial comes, never the last one again
		Method pickJokeMethod = midlet.getClass().getDeclaredMethod("pickJoke");
		pickJokeMethod.setAccessible(true);
		MethodHandle pickJoke = MethodHandles.lookup().unreflect(pickJokeMethod);
		Set<String> seen = new HashSet<String>();
		for (int pick = 0; pick < 200; pick++)
		{
			last = joke.getLabel();
			// Runs on the test thread and changes the same item shown on the form, so joke is read
			// again after each pick.
			pickJoke.invoke(midlet);
			assertNotEquals(last, joke.getLabel());
			seen.add(joke.getLabel());
		}
		// Across 200 picks all six labels must turn up, each pick differing from the one before.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "4", "5", "6")), seen);
	}

	@Test
	public void fontSizesSetTheJokeFont() throws Exception
	{
		// the host's StringItem keeps no font: one that does stands in for the joke item
		final Font[] font = new Font[1];
		// Records whatever font setFont is given, so the test can read it back.
		StringItem joke = new StringItem("1", joke("1"))
		{
			public void setFont(Font newFont)
			{
				font[0] = newFont;
			}

			public Font getFont()
			{
				return font[0];
			}
		};
		Field jokeItem = midlet.getClass().getDeclaredField("jokeItem");
		jokeItem.setAccessible(true);
		// The font commands now act on this item instead of the MIDlet's own.
		jokeItem.set(midlet, joke);
		String[] labels = { "Pequeños Escritura", "Normal Escritura", "Grande Escritura" };
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		for (int i = 0; i < labels.length; i++)
		{
			Form form = (Form) press(labels[i]);
			assertEquals(sizes[i], font[0].getSize());
			// Two items with the replacement still at index 1: a font command changes the item in
			// place rather than building a new one.
			assertEquals(2, form.size());
			assertSame(joke, form.get(1));
		}
	}

	@Test
	public void smsSendsTheJokeAndShowsTheOutcome() throws Exception
	{
		String text = ((StringItem) ((Form) screen()).get(1)).getText();
		// no number: the connection refuses it and nothing is sent
		press("SMS");
		press("Envia");
		assertEquals(IQJokesMarathonEs.LABEL_SMS_NO, alert().getString());
		assertFalse(outbox.toString().contains("SMS sms://"));
		assertTrue(((Form) press("OK")).get(1) instanceof StringItem);
		Form sms = (Form) press("SMS");
		// Prefix followed by the joke's length, e.g. MSG_SMS_LEN + "120" for a joke of 120
		// characters.
		assertEquals(IQJokesMarathonEs.MSG_SMS_LEN + text.length(), ((StringItem) sms.get(2)).getText());
		assertEquals(IQJokesMarathonEs.MSG_SMS_WARNING, ((StringItem) sms.get(3)).getText());
		((TextField) sms.get(1)).setString("5550100");
		// while the outbox is held the send waits, the host's event thread does not
		synchronized (outbox)
		{
			// The send blocks on the held outbox, yet press returns with the SMS form still
			// current, so the send runs off the event thread.
			assertSame(sms, press("Envia"));
		}
		// Once the lock is released the send finishes; alert polls until the MIDlet's thread shows
		// the outcome.
		assertEquals(IQJokesMarathonEs.LABEL_SMS_YES, alert().getString());
		// The line the connection prints: "SMS ", the address, a space, then the text.
		assertTrue(outbox.toString().contains("SMS sms://5550100 " + text + "\n"));
		assertEquals(text, ((StringItem) ((Form) press("OK")).get(1)).getText());
	}

	@Test
	public void unlockRefusesAWrongCodeAndResetEmptiesIt() throws Exception
	{
		Form unlock = (Form) press("Abrir");
		TextField requestCode = (TextField) unlock.get(1);
		TextField privateCode = (TextField) unlock.get(2);
		// The request code field shows the first settings field.
		assertEquals(settings().split(";")[0], requestCode.getString());
		assertEquals("", privateCode.getString());
		privateCode.setString("123");
		press("Restaurar");
		assertEquals("", privateCode.getString());
		// a private code is never negative
		privateCode.setString("-1");
		// "-1" is refused with an alert.
		assertEquals(IQJokesMarathonEs.MSG_REG_NOT_OK, ((Alert) press("Abrir")).getString());
		assertSame(unlock, press("OK"));
		// Salida on the unlock form returns to the joke form, which still offers Abrir.
		assertTrue(labels(press("Salida")).contains("Abrir"));
	}

	@Test
	public void trialEndsAfterSixJokesAndItsExitEnds() throws Exception
	{
		// the start used the first of the six
		for (int use = 2; use <= 6; use++)
		{
			// Five more presses reach the sixth joke; the seventh press below gets the trial-over
			// alert.
			assertTrue(((Form) press("Siguiente")).get(1) instanceof StringItem);
		}
		assertEquals(IQJokesMarathonEs.MSG_TRIAL_OVER, ((Alert) press("Siguiente")).getString());
		// OK after that alert leads to a form with a text field at index 2, like the unlock form.
		assertTrue(((Form) press("OK")).get(2) instanceof TextField);
		press("Salida");
		// Salida there ends the MIDlet, so the bridge no longer reports it as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(settings().matches("\\d+;0;0;"));
	}

	@Test
	public void exitGoesBackToTheJokesThenSavesAndEnds() throws Exception
	{
		press("SMS");
		// The first Salida only leaves the SMS form; the MIDlet keeps running until the second.
		assertTrue(((Form) press("Salida")).get(1) instanceof StringItem);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		press("Salida");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(settings().matches("\\d+;5;0;"));
	}

	@Test
	public void settingsAreReadBackAndTwoRecordsAreResetToOne() throws Exception
	{
		// Deleting the store makes the record added next the only one.
		RecordStore.deleteRecordStore(IQJokesMarathonEs.RECORDSTORE_NAME);
		add("77;3;0;");
		// loadSettings and saveSettings are public, so getMethod finds them.
		midlet.getClass().getMethod("loadSettings").invoke(midlet);
		midlet.getClass().getMethod("saveSettings").invoke(midlet);
		assertEquals("77;3;0;", settings());
		add("1;1;0;");
		midlet.getClass().getMethod("loadSettings").invoke(midlet);
		// With two records, loading leaves one record still holding "77;3;0;" rather than the
		// added values; settings() asserts there is exactly one.
		assertEquals("77;3;0;", settings());
	}

	/** the current screen, once the host's event thread has shown what was set */
	private Displayable screen() throws Exception
	{
		// callSerially queues behind events already pending, so once this runs a screen set before
		// it has been shown.
		CountDownLatch shown = new CountDownLatch(1);
		display.callSerially(shown::countDown);
		assertTrue(shown.await(5, TimeUnit.SECONDS));
		return display.getCurrent();
	}

	/** presses the command with this label on the current screen, as the host does */
	private Displayable press(String label) throws Exception
	{
		Displayable current = screen();
		// Both lists come from getCommands in the same order, so a label's index picks its
		// command; an unknown label gives -1 and get throws.
		Command command = (Command) ((Vector<?>) hidden(current, "getCommands")).get(labels(current).indexOf(label));
		CommandListener listener = (CommandListener) hidden(current, "getCommandListener");
		CountDownLatch done = new CountDownLatch(1);
		// Runs the listener on the event thread, as a key press from the host would.
		display.callSerially(() ->
		{
			listener.commandAction(command, current);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// an ended MIDlet shows nothing more
		return MIDletBridge.getCurrentMIDlet() == midlet ? screen() : null;
	}

	/** the alert that the MIDlet's own thread shows when it is done */
	private Alert alert() throws Exception
	{
		// Polls up to 50 times at 100 ms, about five seconds, before giving up.
		for (int wait = 0; wait < 50 && !(screen() instanceof Alert); wait++)
		{
			Thread.sleep(100);
		}
		return (Alert) screen();
	}

	private static List<String> labels(Displayable screen) throws Exception
	{
		List<String> labels = new ArrayList<String>();
		for (Object command : (Vector<?>) hidden(screen, "getCommands"))
		{
			labels.add(((Command) command).getLabel());
		}
		return labels;
	}

	/** what the host's Displayable keeps to itself */
	private static Object hidden(Displayable screen, String name) throws Exception
	{
		// Looked up on Displayable itself, so it works for Form, Alert or any other subclass.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(screen);
	}

	/** the joke as its resource holds it, one byte a character */
	private static String joke(String number) throws Exception
	{
		// The resource file is named by the joke number, e.g. "3".
		return new String(Files.readAllBytes(Paths.get("src/main/resources", number)), "ISO-8859-1");
	}

	/** the one settings record in the store */
	private static String settings() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(IQJokesMarathonEs.RECORDSTORE_NAME, false);
		assertEquals(1, store.getNumRecords());
		// readUTF reads the two-byte length and then the characters that writeUTF wrote.
		String record = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord())).readUTF();
		store.closeRecordStore();
		return record;
	}

	private static void add(String record) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(record);
		RecordStore store = RecordStore.openRecordStore(IQJokesMarathonEs.RECORDSTORE_NAME, true);
		// Adds a record rather than replacing one, so calling add twice leaves two records.
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}
}

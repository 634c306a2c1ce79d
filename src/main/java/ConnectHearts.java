/*
 * Entry point for a MIDP game. On first start it refuses MIDP-1.0 devices with an error form whose
 * only command exits. On other devices it reads a bundled text resource into a shared static
 * buffer, then shows the canvas and starts its loop. Pause, destroy and exit all stop that loop.
 * Player state lives in static fields. loadGame and saveGame move that state to and from a record
 * store as nine records: the name's bytes, then eight single bytes, at fixed record ids 1 to 9.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ConnectHearts extends MIDlet implements CommandListener {
    Display display;
    String recordName = "ConnectHearts";
    /**
     * Opened and closed again inside each loadGame and saveGame call, so it is never left open
     * between them on success.
     */
    static RecordStore recordStore;
    private final ConnectCanvas canvas;
    /**
     * Must be non-null before loadGame or saveGame runs, since both call getBytes on it first.
     */
    static String playerName;
    /**
     * These eight values are stored as one signed byte each. Anything outside -128..127 wraps on a
     * save and load round trip: for example, 200 wins is cast to byte -56 and reloads as -56.
     */
    static int cursorCol = 0;
    static int cursorRow = 0;
    static int wins = 0;
    static int losses = 0;
    static int draws = 0;
    static int level = 0;
    static int moveCount = 0;
    static int soundOn = 0;
    /**
     * Filled by startApp with the whole resource before the canvas is shown.
     */
    static StringBuffer resourceText;
    String errorTitle = "Error";
    String exitLabel = "Exit";
    private Command exitCommand;
    private Form errorForm;

    public ConnectHearts() {
        display = Display.getDisplay(this);
        canvas = new ConnectCanvas(display, this);
    }

    public final void startApp() {
        Displayable current = display.getCurrent();
        // A null current screen means first launch. The canvas as current screen means a resume
        // after pauseApp, so its loop must be restarted.
        if (current == null) {
            if (System.getProperty("microedition.profiles").equals("MIDP-1.0")) {
                exitCommand = new Command(exitLabel, Command.EXIT, 0);
                errorForm = new Form(errorTitle);
                errorForm.append("Your phone is not compatible!");
                errorForm.addCommand(exitCommand);
                errorForm.setCommandListener(this);
                display.setCurrent(errorForm);
            } else {
                // read the text resource bundled in the jar
                try {
                    InputStream stream;
                    stream = this.getClass().getResourceAsStream("/r.txt");

                    resourceText = new StringBuffer();

                    // Reads one byte per call and converts each byte to its own String before
                    // appending, so the loop ends only when read returns -1.
                    byte[] arrayOfByte = new byte[1];
                    while (stream.read(arrayOfByte) != -1) {
                        resourceText.append(new String(arrayOfByte));
                    }

                    stream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The canvas is made current before its loop starts, then switched to full screen.
                display.setCurrent(canvas);
                canvas.startLoop();
                canvas.setFullScreenMode(true);
            }
        } else if (current == canvas) {
            // pauseApp stopped the loop, so resuming onto the canvas must start it again.
            canvas.startLoop();
            display.setCurrent(current);
        } else {
            display.setCurrent(current);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            exitApp();
        }
    }

    public final void pauseApp() {
        canvas.stopLoop();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopLoop();
    }

    final void exitApp() {
        canvas.stopLoop();
        notifyDestroyed();
    }

    /**
     * Relies on saveGame having written the records in order with ids 1 to 9. If the store is
     * empty, each static keeps its current value, because the arrays are filled from the statics
     * and copied back. If an exception occurs, arrays that were not yet read keep 0, and the name
     * stays the current name's bytes unless record 1 was already read.
     */
    final void loadGame() {
        byte[] rc = new byte[1];
        byte[] rr = new byte[1];
        byte[] w = new byte[1];
        byte[] l = new byte[1];
        byte[] d = new byte[1];
        byte[] lv = new byte[1];
        byte[] m = new byte[1];
        byte[] s = new byte[1];
        byte[] byteArray = playerName.getBytes();
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            //check if records exist first
            if (recordStore.getNumRecords() > 0) {
                byteArray = recordStore.getRecord(1);
                rc = recordStore.getRecord(2);
                rr = recordStore.getRecord(3);
                w = recordStore.getRecord(4);
                l = recordStore.getRecord(5);
                d = recordStore.getRecord(6);
                lv = recordStore.getRecord(7);
                m = recordStore.getRecord(8);
                s = recordStore.getRecord(9);
            } else {
                // fall back to the current values
                byteArray = playerName.getBytes();
                rc[0] = (byte) cursorCol;
                rr[0] = (byte) cursorRow;
                w[0] = (byte) wins;
                l[0] = (byte) losses;
                d[0] = (byte) draws;
                lv[0] = (byte) level;
                m[0] = (byte) moveCount;
                s[0] = (byte) soundOn;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            // an error may leave the store open, and an open store cannot be deleted by saveGame
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        //must always initialize from record vars
        playerName = new String(byteArray, 0, byteArray.length);
        // Each stored byte widens to int with sign extension, matching the byte cast in saveGame.
        cursorCol = rc[0];
        cursorRow = rr[0];
        wins = w[0];//arrays default to 0
        losses = l[0];
        draws = d[0];
        level = lv[0];
        moveCount = m[0];
        soundOn = s[0];
    }

    /**
     * Writes the name record first and the eight single-byte records after it. loadGame reads them
     * back by that position.
     */
    final void saveGame() {
        byte[] rc = new byte[1];
        byte[] rr = new byte[1];
        byte[] w = new byte[1];
        byte[] l = new byte[1];
        byte[] d = new byte[1];
        byte[] lv = new byte[1];
        byte[] m = new byte[1];
        byte[] s = new byte[1];

        byte[] byteArray = playerName.getBytes();
        rc[0] = (byte) cursorCol;
        rr[0] = (byte) cursorRow;
        w[0] = (byte) wins;
        l[0] = (byte) losses;
        d[0] = (byte) draws;
        lv[0] = (byte) level;
        m[0] = (byte) moveCount;
        s[0] = (byte) soundOn;
        try {
            // creates the store if it does not exist yet
            recordStore = RecordStore.openRecordStore(recordName, true);
            //create the record by adding it to record store
            if (recordStore.getNumRecords() == 0) {
                // On a fresh store, RMS hands out record ids 1 to 9 in this order of adds.
                recordStore.addRecord(byteArray, 0, byteArray.length);
                recordStore.addRecord(rc, 0, rc.length);
                recordStore.addRecord(rr, 0, rr.length);
                recordStore.addRecord(w, 0, w.length);
                recordStore.addRecord(l, 0, l.length);
                recordStore.addRecord(d, 0, d.length);
                recordStore.addRecord(lv, 0, lv.length);
                recordStore.addRecord(m, 0, m.length);
                recordStore.addRecord(s, 0, s.length);
            } else {
                //delete old records
                recordStore.closeRecordStore();
                // RMS record ids are not reused, so adding to the old store would give ids past 9.
                // Deleting and recreating it makes the ids start at 1 again, so they match
                // loadGame's fixed ids. The store has to be closed first, because an open store
                // cannot be deleted.
                RecordStore.deleteRecordStore(recordName);
                recordStore = RecordStore.openRecordStore(recordName, true);

                recordStore.addRecord(byteArray, 0, byteArray.length);
                recordStore.addRecord(rc, 0, rc.length);
                recordStore.addRecord(rr, 0, rr.length);
                recordStore.addRecord(w, 0, w.length);
                recordStore.addRecord(l, 0, l.length);
                recordStore.addRecord(d, 0, d.length);
                recordStore.addRecord(lv, 0, lv.length);
                recordStore.addRecord(m, 0, m.length);
                recordStore.addRecord(s, 0, s.length);
            }
            recordStore.closeRecordStore();
        } //end try
        catch (RecordStoreException rse) {
            // an error may leave the store open, and an open store cannot be deleted by saveGame
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}

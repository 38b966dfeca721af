/*
 * The MIDlet. startApp reads the configuration from the application properties (src/main/jad/
 * golf.jad), loads the player name and install id from Mid's own record, shows one GameCanvas and
 * runs its loop on a thread of its own; when runLoop returns the MIDlet destroys itself. The
 * game and ServerSync reach everything else through the class, so it is static: the settings, the
 * record helpers, the string format of the server messages, and the cipher and text encoding
 * shared by the score requests and the platform link.
 */
package z.playw.golf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.golf.GameCanvas;
import app.golf.SoundPlayer;

public final class Mid extends MIDlet implements Runnable {
    public static Display display;
    public static Mid instance;
    /**
     * Not saved: the sound menu asks at every start, and it stays off until then.
     */
    public static boolean soundOn = false;
    public static boolean cheatsEnabled = false;
    public static short[] languageMenuItems;
    public static String[] languageNames;
    public static String[] languageTitles;
    public static int languageIndex = 0;
    /**
     * True when both linkUrl and linkData are configured.
     */
    public static boolean linkEnabled = false;
    public static String linkUrl = "";
    /**
     * Three decimal digits, then an even number of hex digits (GameCanvas.openPlatformLink).
     */
    public static String linkData = "";
    public static String gameId = "";
    public static String version = "";
    /**
     * Registered player name; "" until the server accepts or supplies one.
     */
    public static String userName = "";
    public static String pendingName = "";
    public static String serverUrl = "";
    public static String accountName = "";
    public static String accountPassword = "";
    public static String clientInfo = "";
    /**
     * Random id made on the first run and kept in the settings record; with the account fields
     * it is how the server knows this install.
     */
    public static long sessionId = 0L;
    private static final String SETTINGS_RECORD = "golf_settings";
    /**
     * Key of the request cipher; the score server uses the same one.
     */
    private static final String CIPHER_KEY = "fairway:7Qk2-bunker:x9Lm";
    private static final String HEX_DIGITS = "0123456789abcdef";
    private GameCanvas canvas = null;
    private boolean destroyed = false;

    static {
        // GameCanvas's static initialiser reads languageMenuItems, so it is set before any
        // canvas exists.
        Mid.languageMenuItems = new short[]{0};
        Mid.languageNames = new String[]{"English"};
        Mid.languageTitles = new String[]{"Language"};
    }

    /**
     * The first call builds the canvas and starts the loop thread; later calls, after pauseApp,
     * only show the same canvas again.
     */
    protected void startApp() {
        if (this.canvas != null) {
            display.setCurrent(this.canvas);
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        loadSettings();
        serverUrl = this.property("Golf-Server-URL", "");
        linkUrl = this.property("Golf-Link-URL", "");
        linkData = this.property("Golf-Link-Data", "");
        linkEnabled = linkUrl.length() > 0 && linkData.length() > 0;
        cheatsEnabled = this.property("Golf-Cheats", "false").equals("true");
        gameId = this.property("Golf-Game-Id", "");
        version = this.property("MIDlet-Version", "");
        accountName = this.property("Golf-Account-Name", "");
        accountPassword = this.property("Golf-Account-Password", "");
        // Golf-Client-Info is optional (golf.jad omits it); without it the platform name is sent.
        String platform = System.getProperty("microedition.platform");
        clientInfo = this.property("Golf-Client-Info", platform == null ? "" : platform);
        this.canvas = new GameCanvas();
        display.setCurrent(this.canvas);
        new Thread(this).start();
    }

    protected void pauseApp() {
        SoundPlayer.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.destroyed = true;
        GameCanvas.running = false;
        SoundPlayer.stop();
        saveSettings();
    }

    /**
     * The loop thread: runLoop returns when the game sets running to false (exit or platform
     * link), and the MIDlet then ends itself unless the platform already destroyed it.
     */
    public void run() {
        this.canvas.runLoop();
        if (!this.destroyed) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }

    // An application property, trimmed; missing or empty gives the fallback.
    private String property(String name, String fallback) {
        String value = this.getAppProperty(name);
        if (value == null || value.trim().length() == 0) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Reads userName and sessionId; a missing or unreadable record starts a new install id.
     */
    private static void loadSettings() {
        DataInputStream stream = loadRecord(SETTINGS_RECORD);
        try {
            if (stream != null) {
                userName = stream.readUTF();
                sessionId = stream.readLong();
                return;
            }
        } catch (IOException e) {
        }
        userName = "";
        sessionId = new Random(System.currentTimeMillis()).nextLong();
        saveSettings();
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);
            stream.writeUTF(userName);
            stream.writeLong(sessionId);
            stream.close();
            saveRecord(SETTINGS_RECORD, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the bytes of bos the single record of the store name; failures are printed, not
     * thrown.
     */
    public static void saveRecord(String name, ByteArrayOutputStream bos) {
        RecordStore store = null;
        try {
            byte[] data = bos.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * The first record of the store name as a stream, or null when the store is missing, empty or
     * unreadable.
     */
    public static DataInputStream loadRecord(String name) {
        RecordStore store = null;
        DataInputStream stream = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                if (data != null) {
                    stream = new DataInputStream(new ByteArrayInputStream(data));
                }
            }
            records.destroy();
        } catch (Exception e) {
            // A missing store is the normal case before the first save.
        }
        closeStore(store);
        return stream;
    }

    // Deletes the store name; a store that does not exist is ignored.
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One byte per character followed by a 0 byte, so always s.length() + 1 bytes as
     * ServerSync's size field counts them. Characters 0 and above 255 become '?'.
     */
    public static byte[] encodeString(String s) {
        byte[] result = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            result[i] = (byte) (c == 0 || c > 255 ? '?' : c);
        }
        result[s.length()] = 0;
        return result;
    }

    /**
     * Reads one string written as encodeString writes it; the stream ending before the 0 byte
     * throws.
     */
    public static String readString(InputStream input) throws IOException {
        StringBuffer text = new StringBuffer();
        int value;
        while ((value = input.read()) != 0) {
            if (value == -1) {
                throw new EOFException();
            }
            text.append((char) value);
        }
        return text.toString();
    }

    public static byte[] encrypt(byte[] data) {
        return cipher(data, true);
    }

    public static byte[] decrypt(byte[] data) {
        return cipher(data, false);
    }

    /**
     * Each byte is XORed with a key byte mixed with its position and a running state. The state
     * is fed from the encrypted bytes in both directions, so decrypt retraces what encrypt did;
     * the length is kept.
     */
    private static byte[] cipher(byte[] data, boolean encrypting) {
        byte[] result = new byte[data.length];
        int state = CIPHER_KEY.length();
        for (int i = 0; i < data.length; ++i) {
            int mask = (CIPHER_KEY.charAt(i % CIPHER_KEY.length()) + state * 13 + i) & 0xFF;
            result[i] = (byte) (data[i] ^ mask);
            int encrypted = (encrypting ? result[i] : data[i]) & 0xFF;
            state = (state * 31 + encrypted) & 0xFFFF;
        }
        return result;
    }

    /**
     * Hex text of data, two digits per byte, so it can go into a URL query unescaped; upperCase
     * selects A-F instead of a-f.
     */
    public static String toHex(byte[] data, boolean upperCase) {
        StringBuffer text = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; ++i) {
            text.append(HEX_DIGITS.charAt((data[i] >> 4) & 0x0F));
            text.append(HEX_DIGITS.charAt(data[i] & 0x0F));
        }
        return upperCase ? text.toString().toUpperCase() : text.toString();
    }
}

/*
 * Runs a game loop on its own thread: each pass holds frameLock while the subclass's runFrame
 * updates, then repaints, waits for that paint, runs the sound manager and sleeps out the rest of
 * frameInterval. Key events arrive on the UI thread and set keysDown and keysHit under this
 * object's monitor. processFrame latches them into held, pressed and repeated, then drains queued
 * command ids into handleCommand. Resources are read from /res/ as id plus a suffix, with text
 * lines supplying sprite frame data, animation tables and the string table. Saves go to the record
 * store "save".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine canvas: runs the game loop on its own thread, latches keys once per frame, loads the
 * resources under /res/ by id and draws text with the system font.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	public SoundManager soundManager;
	public boolean audioOn;
	/**
	 * With pendingAudioOn, this keeps the audio setting to restore while the canvas is hidden and
	 * audioOn is forced off.
	 */
	public boolean audioPending;
	public boolean pendingAudioOn;
	public byte[] soundTypes = new byte[1024];

	private final MIDlet midlet;
	/**
	 * runFrame, paint and shutdown all hold this lock, so a paint never sees a half-updated frame
	 * and shutdown never runs in the middle of one.
	 */
	private final Object frameLock = new Object();
	private final Vector commands = new Vector();
	private Thread thread;
	/**
	 * shutdown clears this on any thread, and the loop thread reads it, hence volatile.
	 */
	private volatile boolean running = true;
	private boolean shown;
	private boolean exited;
	private boolean destroy;
	private int frameInterval;
	private int repeatDelay;

	// key bits: events from the UI thread, and the state latched for the current frame
	private int keysDown, keysHit;
	/**
	 * held is the keys down or hit at the latch, pressed is the keys hit since the last latch, and
	 * repeated is pressed, or held again once each repeatDelay.
	 */
	private int held, pressed, repeated;
	private long repeatTime;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Sprite[] currentFont, defaultFont;
	/**
	 * getText reads the file numbered textBase >> 10, so the default 50 * 1024 reads 50.txt.
	 */
	private int textBase = 50 * 1024;
	private String[] texts;

	private final Hashtable animTables = new Hashtable();
	/**
	 * Per slot, the sequence array taken from an animation table and the ms elapsed in it.
	 */
	private int[][] slotSeq;
	private int[] slotTime;

	public GameCanvas(MIDlet m)
	{
		this.midlet = m;
		setFullScreenMode(true);
	}

	// LOOP AND COMMANDS

	public void run()
	{
		// Runs on the loop thread before the first frame.
		handleCommand(0);
		while (this.running)
		{
			long start = System.currentTimeMillis();
			synchronized (this.frameLock)
			{
				runFrame();
			}
			repaint();
			serviceRepaints();
			if (this.soundManager != null)
			{
				this.soundManager.run();
			}
			// With frameInterval 50 and a frame taking 20 ms, it sleeps 30; an overrun frame still
			// sleeps 1 ms.
			long rest = this.frameInterval - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 1 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		// exitWith sets destroy right after shutdown, so a call made during runFrame is seen here
		// once that frame has ended.
		if (this.destroy)
		{
			this.midlet.notifyDestroyed();
		}
	}

	public abstract void runFrame();

	public abstract void paintFrame(Graphics g);

	protected void paint(Graphics g)
	{
		synchronized (this.frameLock)
		{
			g.setColor(0);
			// Blacks out the area right of and below the map before the subclass draws.
			g.fillRect(Screen.mapWidth, 0, getWidth(), getHeight());
			g.fillRect(0, Screen.mapHeight, getWidth(), getHeight());
			paintFrame(g);
		}
	}

	protected void processFrame()
	{
		synchronized (this)
		{
			// Reading and clearing keysHit under the same monitor as keyPressed keeps a press
			// arriving in between from being lost.
			int hit = this.keysHit;
			// OR-ing in hit counts a key pressed and released within one frame as held for that
			// frame.
			this.held = this.keysDown | hit;
			this.pressed = hit;
			this.keysHit = 0;
		}
		long now = System.currentTimeMillis();
		this.repeated = this.pressed;
		// With repeatDelay 300 and a press at 1000, repeated fires at 1000; while the key stays
		// held it fires again on the first latch at or after 1300, then at or after 1600.
		if (this.pressed != 0)
		{
			this.repeatTime = now + this.repeatDelay;
		}
		else if (this.held != 0 && now >= this.repeatTime)
		{
			this.repeated = this.held;
			this.repeatTime = now + this.repeatDelay;
		}
		// showNotify and hideNotify queue ids from the UI thread, and they are handled here in
		// order on the loop thread.
		while (!this.commands.isEmpty())
		{
			int cmd = ((Integer) this.commands.elementAt(0)).intValue();
			this.commands.removeElementAt(0);
			handleCommand(cmd);
		}
		refreshAudio(false);
	}

	public void handleCommand(int cmd)
	{
	}

	public void showNotify()
	{
		// The first showNotify starts the loop; later ones do nothing if the canvas is already
		// shown.
		if (this.thread == null)
		{
			this.thread = new Thread(this);
			this.thread.start();
		}
		else if (this.shown)
		{
			return;
		}
		this.shown = true;
		refreshAudio(false);
		this.commands.addElement(new Integer(5));
	}

	public void hideNotify()
	{
		if (!this.shown)
		{
			return;
		}
		this.shown = false;
		// Only the first hide saves audioOn, so a repeated hide cannot overwrite the saved value
		// with the false it set.
		if (!this.audioPending)
		{
			this.pendingAudioOn = this.audioOn;
			this.audioPending = true;
			this.audioOn = false;
		}
		if (this.soundManager != null)
		{
			this.soundManager.stopPlayback(-1);
		}
		this.commands.addElement(new Integer(1));
	}

	public void shutdown(int code)
	{
		synchronized (this.frameLock)
		{
			// exited lets shutdown run once, and handleCommand(code) runs under frameLock.
			if (this.exited)
			{
				return;
			}
			this.exited = true;
			handleCommand(code);
			this.running = false;
			if (this.soundManager != null)
			{
				this.soundManager.shutdown();
			}
		}
	}

	/**
	 * Called during an update: the MIDlet is destroyed once the current frame has ended.
	 */
	public void exitWith(int code)
	{
		shutdown(code);
		this.destroy = true;
	}

	public void setFrameInterval(int ms)
	{
		this.frameInterval = ms;
	}

	public void setKeyRepeatDelay(int ms)
	{
		this.repeatDelay = ms;
	}

	public boolean isLoaded()
	{
		return true;
	}

	// INPUT

	private int keyBit(int keyCode)
	{
		int k = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// Digit keys map to bits 16 to 25, for example KEY_NUM5 to 1 << 21.
			k = 16 + keyCode - KEY_NUM0;
		}
		else if (keyCode == -6)
		{
			k = 27;
		}
		else if (keyCode == -7)
		{
			k = 29;
		}
		else if (keyCode == -8)
		{
			k = 4;
		}
		else
		{
			try
			{
				// Otherwise the game action constant is the bit index, for example Canvas.UP (1)
				// gives 1 << 1; an unknown code gives 0 and the key is ignored.
				k = getGameAction(keyCode);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		return k == 0 ? 0 : 1 << k;
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		this.keysDown |= bit;
		this.keysHit |= bit;
	}

	protected synchronized void keyReleased(int keyCode)
	{
		// Only keysDown is cleared, so a hit not yet latched is still seen by the next
		// processFrame.
		this.keysDown &= ~keyBit(keyCode);
	}

	public boolean isKeyPressed(byte k)
	{
		// Tests held; justPressed tests pressed and isKeyDown tests repeated, with k being a bit
		// index from keyBit.
		return (this.held & (1 << k)) != 0;
	}

	public boolean justPressed(byte k)
	{
		return (this.pressed & (1 << k)) != 0;
	}

	public boolean isKeyDown(byte k)
	{
		return (this.repeated & (1 << k)) != 0;
	}

	public boolean hasPendingInput()
	{
		return this.pressed != 0;
	}

	public synchronized void clearKeys()
	{
		this.keysDown = this.keysHit = this.held = this.pressed = this.repeated = 0;
	}

	// RESOURCES

	private byte[] read(String name)
	{
		try
		{
			// A missing resource gives a null stream, and the exception that follows is caught,
			// returning null.
			InputStream in = getClass().getResourceAsStream("/res/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The lines of a UTF-8 text resource, without empty lines and lines starting with #.
	 */
	private Vector lines(String name)
	{
		Vector v = new Vector();
		try
		{
			// A null from read throws here, giving an empty vector.
			String s = new String(read(name), "UTF-8");
			for (int i = 0; i < s.length();)
			{
				int j = s.indexOf('\n', i);
				j = j < 0 ? s.length() : j;
				// Drops a trailing \r, so "a\r\nb" yields "a" and "b".
				String line = s.substring(i, j > i && s.charAt(j - 1) == '\r' ? j - 1 : j);
				if (line.length() > 0 && line.charAt(0) != '#')
				{
					v.addElement(line);
				}
				i = j + 1;
			}
		}
		catch (Exception e)
		{
		}
		return v;
	}

	/**
	 * Every integer in the text, any other character being a separator.
	 */
	private static int[] numbers(String s)
	{
		// A string holds at most one number per character, so this length always suffices.
		int[] v = new int[s.length()];
		int n = 0;
		for (int i = 0; i < s.length();)
		{
			int j = i + 1;
			if (s.charAt(i) == '-' || Character.isDigit(s.charAt(i)))
			{
				while (j < s.length() && Character.isDigit(s.charAt(j)))
				{
					j++;
				}
				// For "x=12,-3" this collects 12 and -3.
				v[n++] = Integer.parseInt(s.substring(i, j));
			}
			i = j;
		}
		int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	public DataInputStream openStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(loadLevelData(id)));
	}

	public byte[] loadLevelData(int id)
	{
		return read(id + ".bin");
	}

	public byte[] loadSoundData(int id)
	{
		return read(id + ".mid");
	}

	public Image loadImage(int id)
	{
		byte[] png = read(id + ".png");
		return Image.createImage(png, 0, png.length);
	}

	public Sprite[] getSprites(int id)
	{
		return loadFramesWithPalette(id, null);
	}

	/**
	 * pal replaces the colours of the sheet's PLTE chunk; the chunk's CRC is recomputed.
	 */
	public Sprite[] loadFramesWithPalette(int id, byte[] pal)
	{
		byte[] png = read(id + ".png");
		// PNG chunks follow an 8-byte signature as length (4), type (4), data (len) and CRC (4),
		// hence the start at 8 and the step of len + 12.
		for (int p = 8; pal != null && p < png.length;)
		{
			int len = (png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | (png[p + 3] & 0xFF);
			if (new String(png, p + 4, 4).equals("PLTE"))
			{
				// At most len bytes are copied, so the chunk keeps its size.
				System.arraycopy(pal, 0, png, p + 8, Math.min(len, pal.length));
				// CRC-32 with the reflected polynomial, an initial value of -1 and a final
				// inversion, taken over the chunk type and data as PNG requires.
				int crc = -1;
				for (int i = p + 4; i < p + 8 + len; i++)
				{
					crc ^= png[i] & 0xFF;
					for (int k = 0; k < 8; k++)
					{
						crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
					}
				}
				crc = ~crc;
				for (int k = 0; k < 4; k++)
				{
					// The CRC is stored big-endian after the data.
					png[p + 8 + len + k] = (byte) (crc >>> (24 - 8 * k));
				}
				break;
			}
			p += len + 12;
		}
		Image img = Image.createImage(png, 0, png.length);
		Vector v = lines(id + ".frames");
		Sprite[] frames = new Sprite[v.size()];
		for (int i = 0; i < frames.length; i++)
		{
			// Each .frames line must hold at least 10 numbers.
			int[] n = numbers((String) v.elementAt(i));
			short[] data = new short[10];
			for (int k = 0; k < 10; k++)
			{
				data[k] = (short) n[k];
			}
			frames[i] = new Sprite(img);
			frames[i].setFrameData(data);
		}
		return frames;
	}

	/**
	 * Loads an animation table: per sequence, a loop flag (1 loop, 0 once) then frame, ms pairs.
	 */
	public void loadResource(int id)
	{
		Vector v = lines(id + ".anim");
		int[][] table = new int[v.size()][];
		for (int i = 0; i < table.length; i++)
		{
			String line = (String) v.elementAt(i);
			// The first four characters are dropped and replaced by the flag: "loop 3,100 4,100"
			// gives {1, 3, 100, 4, 100}.
			table[i] = numbers((line.startsWith("loop") ? "1 " : "0 ") + line.substring(4));
		}
		this.animTables.put(new Integer(id), table);
	}

	public void releaseAll()
	{
		this.animTables.clear();
	}

	// TEXT AND DRAWING

	public void setLanguageOffset(int base)
	{
		this.textBase = base;
		// Clearing the table makes the next getText reload it from the new file.
		this.texts = null;
	}

	public String getText(int id)
	{
		if (this.texts == null)
		{
			// Ids are limited to 0 to 1023.
			this.texts = new String[1024];
			Vector v = lines((this.textBase >> 10) + ".txt");
			for (int i = 0; i < v.size(); i++)
			{
				String line = (String) v.elementAt(i);
				int eq = line.indexOf('=');
				StringBuffer sb = new StringBuffer();
				// Each line is "id=text", with \n turned into a newline: "7=Hi\nthere" stores two
				// lines under id 7.
				for (int k = eq + 1; k < line.length(); k++)
				{
					char c = line.charAt(k);
					if (c == '\\' && k + 1 < line.length() && line.charAt(k + 1) == 'n')
					{
						c = '\n';
						k++;
					}
					sb.append(c);
				}
				// An id that does not parse is stored under 0.
				this.texts[parseInt(line.substring(0, eq).trim(), 0)] = sb.toString();
			}
		}
		String s = this.texts[id];
		return s == null ? "" : s;
	}

	/**
	 * The one text renderer; every other text method goes through it. Like a glyph font it draws
	 * in its own colour (white) and leaves the colour of g as it was.
	 */
	public void drawText(Graphics g, char[] text, int off, int len, int x, int y, int anchor)
	{
		int color = g.getColor();
		g.setFont(this.font);
		g.setColor(0xFFFFFF);
		g.drawChars(text, off, len, x, y, anchor);
		g.setColor(color);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	public void drawSubstring(Graphics g, String s, int off, int len, int x, int y, int anchor)
	{
		drawText(g, s.toCharArray(), off, len, x, y, anchor);
	}

	public void drawBuffer(Graphics g, StringBuffer sb, int x, int y, int anchor)
	{
		drawString(g, sb.toString(), x, y, anchor);
	}

	public int stringWidth(String s)
	{
		return this.font.stringWidth(s);
	}

	public int substringWidth(String s, int off, int len)
	{
		return this.font.substringWidth(s, off, len);
	}

	public int fontHeight()
	{
		return this.font.getHeight();
	}

	public void setFont(Sprite[] font)
	{
		this.currentFont = font;
	}

	public void setFontSprites(Sprite[] font)
	{
		this.currentFont = this.defaultFont = font;
	}

	/**
	 * Called with null at the end of loading: restores the default font.
	 */
	public void bindFont(Sprite[] font)
	{
		this.currentFont = font != null ? font : this.defaultFont;
	}

	public static void drawBar(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Vertical gradient from c1 at the top to c2 at the bottom.
	 */
	public void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2)
	{
		for (int i = 0; i < h; i++)
		{
			int c = 0;
			for (int s = 0; s < 24; s += 8)
			{
				int a = c1 >> s & 0xFF;
				// Each 8-bit channel is interpolated linearly: for 0 to 255 over h = 4 the rows
				// get 0, 63, 127, 191, so c2 itself is never drawn.
				c |= (a + ((c2 >> s & 0xFF) - a) * i / h) << s;
			}
			g.setColor(c);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// PERSISTENCE

	public byte[] readRecord(int idx)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", true);
			// Record ids start at 1, so slot idx is record idx + 1, and a slot not yet written
			// gives null.
			byte[] d = rs.getNumRecords() > idx ? rs.getRecord(idx + 1) : null;
			rs.closeRecordStore();
			return d;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean writeRecord(int idx, byte[] d)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", true);
			// Pads with empty records until record idx + 1 exists.
			while (rs.getNumRecords() <= idx)
			{
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(idx + 1, d, 0, d.length);
			rs.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// ANIMATION SLOTS

	public void allocateSlots(int n)
	{
		this.slotSeq = new int[n][];
		this.slotTime = new int[n];
	}

	public void setSprite(int slot, int animRes, int seq)
	{
		if (this.animTables.get(new Integer(animRes)) == null)
		{
			loadResource(animRes);
		}
		this.slotSeq[slot] = ((int[][]) this.animTables.get(new Integer(animRes)))[seq];
		this.slotTime[slot] = 0;
	}

	public void drawSprite(Graphics g, Sprite[] frames, int slot, int x, int y, int flags)
	{
		int[] seq = this.slotSeq[slot];
		int t = this.slotTime[slot];
		int i = 1;
		// Walks the (frame, ms) pairs after the flag, stopping at the last pair. For {1, 3, 100,
		// 4, 100} at t = 150 it skips 100 ms and draws frame 4, and a time past the total also
		// shows the last frame.
		while (i + 3 < seq.length && t >= seq[i + 1])
		{
			t -= seq[i + 1];
			i += 2;
		}
		frames[seq[i]].draw(g, x, y, flags);
	}

	/**
	 * Advances the slot by dt ms; false once a non-looping sequence has shown its last frame.
	 */
	public boolean isPlaying(int slot, int dt)
	{
		int[] seq = this.slotSeq[slot];
		int total = 0;
		// Sums the durations at the even indexes.
		for (int i = 2; i < seq.length; i += 2)
		{
			total += seq[i];
		}
		int t = this.slotTime[slot] + dt;
		if (seq[0] == 1)
		{
			// A looping sequence wraps: with a total of 200, t = 250 becomes 50.
			this.slotTime[slot] = total > 0 ? t % total : 0;
			return true;
		}
		// A non-looping sequence clamps at the total and reports false from then on.
		this.slotTime[slot] = Math.min(t, total);
		return t < total;
	}

	// SOUND GLUE AND MISC

	/**
	 * While hidden the audio is off and changes only move the pending value, which is committed
	 * once the canvas is shown again.
	 */
	public void refreshAudio(boolean changed)
	{
		// The pending value is committed only while shown.
		if (this.audioPending && this.shown)
		{
			this.audioPending = false;
			this.audioOn = this.pendingAudioOn;
		}
	}

	public boolean platformRequest(String url)
	{
		try
		{
			// Any exception from the request is reported as false.
			return this.midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static int parseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return def;
		}
	}
}

/*
 * Plays music through MMAPI players kept in a static slot array, with one slot per track and a
 * last slot for the menu track, and also throttles vibration. init creates the shared instance,
 * checks whether audio/x-wav is supported, fills every slot through allocateMusic, prepareTrack
 * and loadTrack, and starts a minimum-priority thread. In threaded mode play only queues the index
 * in pendingTrack; run then calls playTrack, and switchTrack stops the other players, reloads the
 * chosen one if needed, sets its loops and volume, and starts it. stop ends the thread and drops
 * every player, so the next play runs init again.
 */
package DormeVio;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static music and vibration manager. Slots 0 to menuTrack-1 are tracks; the last slot is
 * the menu track.
 */
public final class MusicPlayer implements Runnable {

	public MusicPlayer() {
	}

	private MusicPlayer(byte unused) {
	}

	/**
	 * Search order is .mp3, .wav, .amr, then .mid. The first file found becomes a realized and
	 * prefetched player, and its path is stored in mp3Name. If nothing loads, the slot stays null.
	 */
	private static void loadTrack(String path, int track) {
		if (prefix != null)
			if (track != LizardCanvas.menuTrack)
				path = new String(prefix + path);

		path = resolvePath(path);

		players[track] = null;

		InputStream rd = null;

		// try MP3 first, then WAV and AMR
		try {
			// The last four characters are treated as the extension, so "/3.mid" is probed first
			// as "/3.mp3". A shorter path throws here and is kept as it is.
			path = path.substring(0, path.length() - 4) + ".mp3";
		} catch (Exception alpha) {
		}
		try {
			try {
				if (resourceSize(path) > 0)
					rd = instance.getClass().getResourceAsStream(path);
			} catch (Exception alpha) {
			}
			try {
				if (rd == null && !path.endsWith(".mp3")
						&& resourceSize(path = path.substring(0, path.length() - 4) + ".mp3") > 0)
					rd = instance.getClass().getResourceAsStream(path);
			} catch (Exception alpha) {
			}
			try {
				// Each probe rewrites path even on a miss, so path ends in the last extension
				// tried, and that extension picks the MIME type below.
				if (rd == null && !path.endsWith(".wav")
						&& resourceSize(path = path.substring(0, path.length() - 4) + ".wav") > 0)
					rd = instance.getClass().getResourceAsStream(path);
			} catch (Exception alpha) {
			}
			try {
				if (rd == null && !path.endsWith(".amr")
						&& resourceSize(path = path.substring(0, path.length() - 4) + ".amr") > 0)
					rd = instance.getClass().getResourceAsStream(path);
			} catch (Exception alpha) {
			}
		} catch (OutOfMemoryError e) {
		}

		// this is last try MIDI, player creation is retried a few times
		boolean retry = true;
		int attempts = 0;
		do {
			attempts++;
			try {
				try {
					if (rd == null && !path.endsWith(".mid")) {
						// Entering the .mid fallback clears retry, so a failure there ends the
						// loop. A repeat happens only when a stream was found but no player could
						// be built; the next pass then falls back to .mid.
						retry = false;
						if (resourceSize(path = path.substring(0, path.length() - 4) + ".mid") > 0)
							rd = instance.getClass().getResourceAsStream(path);
					}
				} catch (Exception beta) {
				}
				try {
					String mimeType = "audio/midi";
					if (path.endsWith(".amr"))
						mimeType = "audio/amr";
					if (path.endsWith(".wav")) {
						if (xWavSupported)
							mimeType = "audio/x-wav";
						else
							mimeType = "audio/wav";
					}
					if (path.endsWith(".mp3")) {
						mimeType = "audio/mpeg";
					}
					// If rd is still null, createPlayer throws, and the catch leaves the slot
					// empty.
					Player player = Manager.createPlayer(rd, mimeType);
					if (players[track] != null)
						closePlayer(track);
					players[track] = player;
					mp3Name[track] = path;
					players[track].realize();
					players[track].prefetch();
					retry = false;
				} catch (Exception e) {
					try {
						rd.close();
					} catch (Exception c) {
					}
					rd = null;
				}
			} catch (OutOfMemoryError e) {
			}
		} while (retry && attempts <= 3);
	}

	/**
	 * Wraps musicPoint into the number of base-numbered menu files and loads that file into the
	 * menu slot. With no such files the default menu track plays. Returns the path actually
	 * loaded.
	 */
	static final String playMenu(int musicPoint) {
		if (players == null)
			init();
		// countVariants probes only when given a negative count, so the total is counted once and
		// then cached in trackCount.
		trackCount = countVariants(base, trackCount);
		if (musicPoint < 0)
			musicPoint = 0;
		stopAll();

		int track = LizardCanvas.menuTrack;
		if (trackCount > 0) {
			// With 3 files, musicPoint 7 becomes 1, so "/mm1.mid" is requested and loadTrack tries
			// "/mm1.mp3" first.
			for (; musicPoint >= trackCount;)
				musicPoint -= trackCount;

			closePlayer(track);
			loadTrack(base + musicPoint + ".mid", track);
			// Marks the menu slot as holding a variant so that play reloads the default
			// track.
			variantTrack = track;
		}

		playTrack(LizardCanvas.menuTrack);
		return mp3Name[track];
	}

	/**
	 * Polls about every 20 ms while threadRunning and starts whatever play queued. If bgMusic
	 * differs from the last track and nothing is playing, bgMusic is made current without being
	 * started.
	 */
	public final void run() {
		if (players == null)
			allocateMusic();
		int i = -1;
		while (threadRunning) {
			if (bgMusic >= 0 && i >= 0 && i != bgMusic)
				if (!isMusicPlaying()) {
					switchTrack(bgMusic, false);
					musicId = i = bgMusic;
				}
			try {
				Thread.sleep(3L);
			} catch (Exception e) {
			}
			if (pendingTrack >= 0) {
				playTrack(pendingTrack);
				i = pendingTrack;
				pendingTrack = -1;
			}
			try {
				Thread.sleep(17L);
			} catch (Exception e) {
			}
		}
	}

	public static final void refreshVolume() {
		if (isMusicPlaying()) {
			try {
				VolumeControl volX = (VolumeControl) players[musicId].getControl("VolumeControl");
				volX.setLevel(musicVol);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the path the slot was loaded from, even when the start is left to the music thread.
	 */
	public static final String play(int track) {
		if (!initialized)
			init();
		if (players == null)
			init();
		// A menu slot that holds a playMenu variant is reloaded with its default file first.
		if (track == variantTrack) {
			closePlayer(track);
			prepareTrack(track);
			variantTrack = -1;
		}

		if (threaded)
			pendingTrack = track;
		else
			playTrack(track);
		return mp3Name[track];
	}

	static final void playTrack(int track) {
		if (!initialized)
			init();
		if (players == null)
			init();
		switchTrack(track, true);
	}

	/**
	 * An empty slot throws inside the try and is simply cleared.
	 */
	private static void closePlayer(int track) {

		try {
			if (players[track].getState() == Player.STARTED)
				players[track].stop();
			players[track].close();
		} catch (Exception e) {
		}
		players[track] = null;
	}

	public static void stop() {
		pendingTrack = -1;
		bgMusic = -1;

		if (threaded) {
			threadRunning = false;
			try {
				// Waits for the music thread to see the flag and leave its loop, so that no track
				// switch is running while the players are closed.
				musicThread.join();
			} catch (Exception e) {
			}
			musicThread = null;
		}
		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++) {
					closePlayer(i);
				}
			} catch (Exception e) {
			}
		}
		// With players null, the next play or playTrack goes through init, which refills the slots
		// and restarts the thread.
		players = null;
	}

	/**
	 * musicId changes only when the start call does not throw.
	 */
	private static final void switchTrack(int track, boolean bPlay) {
		if (!initialized)
			init();
		String s1 = prefix, s2 = cachedPrefix;
		boolean b;
		// Compares prefix with cachedPrefix, treating two nulls as equal.
		if (s1 != null && s2 != null) {
			if (s1.length() == s2.length()) {
				b = true;
				for (int i = 0; i < s1.length(); i++)
					if (s1.charAt(i) != s2.charAt(i)) {
						b = false;
						break;
					}
			} else
				b = false;
		} else {
			b = s1 == null && s2 == null;
		}
		if (!b) {
			try {
				stopAll();
				// Only track slots are closed; allocateMusic then reloads the empty ones with the
				// new prefix, and the menu slot keeps its player.
				for (int i = 0; i < LizardCanvas.menuTrack; i++)
					closePlayer(i);
				allocateMusic();
			} catch (Exception e) {
			}
			cachedPrefix = prefix;
		}
		// A request for the track already playing leaves it running.
		if (closeOnStop && isMusicPlaying() && track == musicId)
			return;
		// A lower index never interrupts a higher one unless the menu is playing: with track 3
		// playing, a request for 1 is ignored and one for 5 goes through.
		if (playIfHigher && isMusicPlaying() && track < musicId && musicId != LizardCanvas.menuTrack)
			return;
		stopAll();

		try {
			if (players[track] == null)
				prepareTrack(track);
			if (players[track] != null) {
				// stopAll closes the player it stops when closeOnStop is set, so the slot that was
				// playing is CLOSED here and must be loaded again.
				if (players[track].getState() == Player.CLOSED)
					prepareTrack(track);
				if (players[track].getState() == Player.UNREALIZED)
					players[track].realize();
				if (players[track].getState() == Player.REALIZED)
					players[track].prefetch();
			}
		} catch (Exception e) {
		}
		try {
			// MMAPI sets a negative media time to zero, so this rewinds the player.
			players[track].setMediaTime(-1L);
		} catch (Exception e) {
		}
		if (bPlay) {
			try {
				int loop = 1;
				// Later checks override earlier ones. singleLoopTrack applies once and is then
				// cleared.
				if (track == LizardCanvas.menuTrack)
					loop = menuLoops;
				if (track == repeatTrack || track == variantTrack)
					loop = repeatLoops;
				if (track == singleLoopTrack) {
					loop = singleLoops;
					singleLoopTrack = -1;
				}
				players[track].setLoopCount(loop);
			} catch (Exception e) {
			}
		}
		try {
			VolumeControl volControl = (VolumeControl) players[track].getControl("VolumeControl");
			volControl.setLevel(musicVol);
		} catch (Exception e) {
		}
		try {
			if (bPlay)
				players[track].start();
			musicId = track;
		} catch (Exception e) {
		}
	}

	/**
	 * Setting cachedPrefix here stops switchTrack from reloading at once.
	 */
	private static void allocateMusic() {
		if (players == null)
			players = new Player[LizardCanvas.menuTrack + 1];
		if (mp3Name == null)
			mp3Name = new String[LizardCanvas.menuTrack + 1];
		for (int i = 0; i < players.length; i++)
			if (players[i] == null)
				prepareTrack(i);
		cachedPrefix = prefix;
	}

	/**
	 * Loads "/n.mp3", or "/mm.mid" for the menu slot, into an empty or closed slot. When numbered
	 * variant files exist, a random one replaces it.
	 */
	private static void prepareTrack(int musicPoint) {
		int v1;
		v1 = Math.abs(randomizer.nextInt() % randomization);
		if (!initialized)
			init();
		if (players == null)
			players = new Player[LizardCanvas.menuTrack + 1];
		if (players[musicPoint] == null || players[musicPoint].getState() == Player.CLOSED) {
			String s1 = new StringBuffer("/").append(musicPoint).append(".mp3").toString();
			if (musicPoint == LizardCanvas.menuTrack)
				s1 = "/mm.mid";
			if (variationEnabled) {
				int v2 = countVariantsFor(new StringBuffer().append(removeExt(s1)).append(variantMarker).toString(), musicPoint);
				if (v2 > 0) {
					// With v1 at 5 and three files "/2v0" to "/2v2", k becomes 2, and resolvePath
					// adds the default extension to "/2v2".
					while (v1 >= v2)
						v1 -= v2;
					s1 = resolvePath(new StringBuffer().append(removeExt(s1)).append(variantMarker).append(v1).toString());
				}
			}
			loadTrack(s1, musicPoint);
		}
	}

	public static void init() {
		initialized = true;
		if (instance == null) {
			// touch the midlet so its class is initialised first
			LizardCanvas menu = NET_Lizard.canvas;
			createInstance();
		}
		try {
			// A null protocol lists the content types of all protocols. The result decides the WAV
			// MIME type in loadTrack.
			String formats[] = Manager.getSupportedContentTypes(null);
			xWavSupported = false;
			for (int i = 0; i < formats.length; i++)
				if (formats[i].equals("audio/x-wav")) {
					xWavSupported = true;
					break;
				}
		} catch (Exception e) {
		}

		if (players == null)
			allocateMusic();
		
		if (threaded) {
			threadRunning = true;
			if (musicThread == null) {
				musicThread = new Thread(instance);
				musicThread.start();
			}
			if (musicThread.getPriority() != Thread.MIN_PRIORITY) {
				musicThread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	/**
	 * Cuts at the last dot, so "/a.b.mid" gives "/a.b". A name with no dot is returned unchanged.
	 */
	private static String removeExt(String mp3Name) {
		try {
			boolean noDot = true;

			int j = 0;
			for (int i = 0; i < mp3Name.length(); i++)
				if (mp3Name.charAt(i) == '.') {
					noDot = false;
					j = i;
				}
			if (!noDot)
				mp3Name = mp3Name.substring(0, j);
		} catch (Exception ignoe) {
		}
		return mp3Name;
	}

	/**
	 * Adds a leading slash if missing. Any dot in the name counts as an extension; with no dot,
	 * the suffix from suffixData is appended.
	 */
	private static String resolvePath(String mp3Name) {
		try {
			if (mp3Name.length() > 0) {
				if (mp3Name.charAt(0) != '/')
					mp3Name = new String("/" + mp3Name);
			} else
				mp3Name = new String("/" + mp3Name);
			boolean noDot = true;
			for (int i = 0; i < mp3Name.length(); i++)
				if (mp3Name.charAt(i) == '.')
					noDot = false;

			// no extension given: append the default one
			if (noDot)
				mp3Name += unpackString(suffixData);
		} catch (Exception ignoe) {
		}
		return mp3Name;
	}

	public static final void createInstance() {
		instance = new MusicPlayer((byte) 0);
	}

	/**
	 * Reads the whole stream to count bytes: -1 means missing and 0 means empty. The start value
	 * of -1 absorbs the end-of-stream read, so 3 bytes take 4 reads and give 3.
	 */
	private static int resourceSize(String res) {
		String mp3Name = resolvePath(res);
		InputStream rd = null;
		int data = 0;
		int resSize = -1;
		try {
			rd = instance.getClass().getResourceAsStream(mp3Name);
			if (rd == null)
				resSize = -1;
			else {
				while (data != -1) {
					data = rd.read();
					resSize++;
				}
				rd.close();
			}
		} catch (Exception _ex) {
			resSize = -1;
		}
		return resSize;
	}

	/**
	 * Any exception, such as players being null, counts as not playing.
	 */
	private static boolean isMusicPlaying() {
		try {
			if (musicId >= 0 && players[musicId] != null)
				if (players[musicId].getState() == Player.STARTED)
					return true;
		} catch (Exception aNothing) {
		}
		return false;
	}

	public static void stopAll() {
		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++) {
					if (i >= 0 && players[i] != null) {
						try {
							if (players[i].getState() == Player.STARTED) {
								players[i].stop();
								if (closeOnStop)
									players[i].close();
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Calls are dropped until the last vibration plus 7 ms has passed: vibrate(110) at time 1000
	 * blocks calls until 1117.
	 */
	public static void vibrate(int duration) {
		long now;
		if ((now = System.currentTimeMillis()) < lastVibrateTime)
			return;
		try {
			Display.getDisplay(NET_Lizard.instance).vibrate(duration);
		} catch (Exception e) {
		}
		lastVibrateTime = now + duration + 7L;
	}

	public static void vibrateShort() {
		vibrate(110);
	}

	// each int holds up to four characters, a zero byte ends the string
	private static String unpackString(int packedData[]) {
		String s1 = new String();
		byte result;
		for (int i = 0; i < packedData.length; i++) {
			long component = packedData[i];
			if (component < 0)
				component += 4294967296L;
			// The first byte of each int is always appended. A zero in a later byte ends the
			// string.
			s1 += (char) (int) ((component & 0xff000000L) >> 24);
			if ((result = (byte) ((component & 0x00ff0000L) >> 16)) != 0) {
				s1 += (char) result;
				if ((result = (byte) ((component & 0x0000ff00L) >> 8)) != 0) {
					s1 += (char) result;
					if ((result = (byte) ((component & 0x000000ffL))) != 0)
						s1 += (char) result;
					else
						break;
				} else
					break;
			} else
				break;
		}
		return s1;
	}

	/**
	 * A count of zero or more is returned unchanged. A negative one probes base0, base1 and so on,
	 * with any of four extensions, until a number has none.
	 */
	private static int countVariants(String base, int trackCount) {
		base = removeExt(base);
		if (trackCount < 0) {
			trackCount = 0;
			while (Storage.instance.getResourceSize(base + trackCount + ".mid") > 0 || Storage.instance.getResourceSize(base + trackCount + ".amr") > 0 || Storage.instance.getResourceSize(base + trackCount + ".mp3") > 0 || Storage.instance.getResourceSize(base + trackCount + ".wav") > 0)
				trackCount++;
		}
		return trackCount;
	}

	private static int countVariantsFor(String mp3, int musicPoint) {
		mp3 = removeExt(mp3);
		// Lazily filled with -1, so each slot is probed only on first use.
		if (variantCounts == null) {
			variantCounts = new int[LizardCanvas.menuTrack + 1];
			for (int i = 0; i < variantCounts.length; i++)
				variantCounts[i] = -1;
		}
		variantCounts[musicPoint] = countVariants(mp3, variantCounts[musicPoint]);
		return variantCounts[musicPoint];
	}

	private static int suffixData[] = {778922340};
	/**
	 * cachedPrefix holds prefix as of the last load; a difference makes switchTrack reload the
	 * track slots.
	 */
	private static String prefix = "", cachedPrefix = "";
	private static String variantMarker = "v";
	private static String base = "/mm";
	private static int trackCount = -1;
	static Player players[];
	private static String mp3Name[];
	private static int menuLoops = 3;
	private static boolean closeOnStop = true;
	private static int repeatLoops = 100;
	private static int singleLoops = 1;
	private static int singleLoopTrack = -1;
	private static boolean variationEnabled = true;
	/**
	 * Menu slot index while it holds a playMenu variant; otherwise -1.
	 */
	private static int variantTrack = -1;
	private static Thread musicThread;
	private static boolean threaded = true;
	/**
	 * Passed to VolumeControl.setLevel, which takes 0 to 100.
	 */
	static int musicVol = 60;
	private static boolean initialized = false;
	private static boolean xWavSupported = false;
	private static Random randomizer = new Random();
	static int repeatTrack = -1;
	private static int randomization = 8;
	private static boolean threadRunning = true;
	private static boolean playIfHigher = true;
	private static int bgMusic = -1;
	private static int pendingTrack = -1;
	private static int musicId = -1;
	static MusicPlayer instance;
	private static int[] variantCounts;
	private static long lastVibrateTime = 0;
}

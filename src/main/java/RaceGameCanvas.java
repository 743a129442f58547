/*
 * Runs a small racing game on one 128 by 149 canvas: runLoop reads keys, advances the intro, menu
 * or race logic chosen by gameState, services the sound queue, repaints and paces frames, while
 * paint draws whichever of those three modes is active. Resources come from numbered files: one
 * index block feeds tables, menu layouts and menu scripts; sprite packs are registered with
 * addSpritePack before loadSpritePacks, and palettes are patched in before loadImages. Settings
 * and records sit in one record store record mirrored in saveData. Races move through numbered
 * states via changeState, using Car objects and static track fields shared across methods, and key
 * slots are guarded by locking the canvas.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, which the static helpers such as
 * drawLoadProgress, drawTitleBanner and updateFlash use to reach text, font and save state, so
 * every access through instance refers to the most recently constructed canvas.
 */
public final class RaceGameCanvas extends Canvas {

    /**
     * Sets up the sound state.
     */
    private void resetSound() {
        // The value -1 in currentSound, lastSound and pendingAction means none. The player array
        // starts empty so that loadPlayer creates each player on demand. Setting soundsLoaded last
        // opens preloadSounds and processSoundQueue, which return at once until this has run.
        currentSound = -1;
        lastSound = currentSound;
        soundDelayUntil = 0L;
        soundPlayers = new Player[SOUND_COUNT];
        instance.pendingAction = -1;
        soundsLoaded = true;
    }

    /**
     * Loads all the sound players.
     */
    private void preloadSounds() {
        // Without resetSound the player array does not exist yet, so this returns early instead of
        // loading into a null array.
        if (!soundsLoaded) {
            return;
        }
        System.gc();
        for (int i = 0; i < SOUND_COUNT; i++) {
            loadPlayer(i);
        }
    }

    /**
     * Creates and realizes a player only while its slot is null, so repeated calls cost nothing,
     * and a player that stopCurrentSound closed and nulled is rebuilt the next time its slot is
     * asked for.
     */
    private void loadPlayer(int index) {
        if (soundPlayers[index] == null) {
            try {
                if (soundPaths[index] != "") {
                    // Settings are three ints per sound: an index into soundMimeTypes, the loop
                    // flag and the priority. Any failure leaves the slot null, and playSound's
                    // catch absorbs the later call on it.
                    soundPlayers[index] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[index]),
                            soundMimeTypes[soundSettings[index * 3]]);
                    // Realizing here moves resource acquisition out of playSound, so a later start
                    // has less work to do.
                    soundPlayers[index].realize();
                    // Only sounds whose loop flag equals SOUND_BACKGROUND loop forever, through a
                    // loop count of -1; in soundSettings that is sound 1, the one updateMenu
                    // requests.
                    if (soundSettings[index * 3 + 1] == SOUND_BACKGROUND) {
                        soundPlayers[index].setLoopCount(-1);
                    }
                    // Not every player offers a volume control; a missing control or failed cast
                    // only skips the level setting, and the realized player is kept.
                    try {
                        ((VolumeControl) soundPlayers[index].getControl("VolumeControl")).setLevel(50);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            // Collecting garbage after each creation keeps peak memory low while all eight players
            // load one after another.
            System.gc();
        }
    }

    /**
     * Does nothing when no sound is playing, so callers may call it freely before teardown.
     */
    private void stopCurrentSound() {
        if (currentSound != -1) {
            // players of formats other than the first two are closed instead of rewound
            if (soundSettings[currentSound * 3] != 0 && soundSettings[currentSound * 3] != 1) {
                // Closing releases the player entirely; the slot is then nulled so loadPlayer
                // builds a new one when this sound is next needed.
                try {
                    soundPlayers[currentSound].close();
                } catch (Exception e) {
                }
                soundPlayers[currentSound] = null;
                System.gc();
            } else {
                // Stop and setMediaTime each have their own catch, so a failure in the first does
                // not skip the second, and the player stays in its slot for reuse.
                try {
                    soundPlayers[currentSound].stop();
                } catch (Exception e) {
                }
                try {
                    soundPlayers[currentSound].setMediaTime(-1L);
                } catch (Exception e) {
                }
            }
            // Remembering the stopped sound lets playSound and the stop action recreate its
            // player if it was closed.
            lastSound = currentSound;
            // Clearing pendingSound means a later resume will not restart a sound stopped on
            // purpose; the hide path in processSoundQueue sets it again from lastSound right after
            // calling this.
            currentSound = -1;
            pendingSound = -1;
        }
    }

    /**
     * Only ACTION_PLAY is acted on; any other action only makes sure the player exists. Every
     * exception, including a null slot whose creation failed, is swallowed, leaving the sound
     * silent.
     */
    private void playSound(int index, int action) {
        try {
            loadPlayer(index);
            switch (action) {
                case ACTION_PLAY:
                    // Starting a sound other than the current one stops the current one first; if
                    // the requested sound is the one stopped and its player was closed, loadPlayer
                    // rebuilds it before start.
                    if (currentSound != index) {
                        stopCurrentSound();
                        if (index == lastSound) {
                            loadPlayer(index);
                        }
                    }
                    soundPlayers[index].start();
                    // The sound stopped last may have been closed and nulled by stopCurrentSound;
                    // reloading it here keeps it ready for its next request.
                    if (lastSound != -1) {
                        loadPlayer(lastSound);
                    }
                    // currentSound is set only after start returns, so if start throws,
                    // currentSound keeps the -1 left by stopCurrentSound.
                    currentSound = index;
                    pendingSound = -1;
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized because it is called both from runLoop each frame and from requestStop and
     * requestHide, which hideNotify and game logic reach. Each call consumes pendingAction, so a
     * request is acted on at most once.
     */
    private synchronized void processSoundQueue() {
        if (!soundsLoaded) {
            return;
        }
        int action = instance.pendingAction;
        instance.pendingAction = -1;
        // saveData[4] gates play and resume only; stop and hide below run even while paused or
        // with that setting off, so a sound can always be silenced.
        if (!instance.paused && instance.saveData[4] == 1) {
            // A play request goes through when the one-second window from the last play has
            // passed, nothing is playing, or the new sound's priority is not above the current
            // one's. Example: sound 3 (priority 0) started 300 ms ago; a request for sound 5
            // (priority 1) fails 1 <= 0 and is dropped, while a request for sound 4 (priority 0)
            // passes.
            if (action == ACTION_PLAY && instance.requestedSound != -1 && (soundDelayUntil < System.currentTimeMillis() || currentSound == -1 || soundSettings[instance.requestedSound * 3 + 2] <= soundSettings[currentSound * 3 + 2])) {
                playSound(instance.requestedSound, ACTION_PLAY);
                // Each accepted play restarts the one-second window, so a burst of requests cannot
                // keep interrupting one another.
                soundDelayUntil = System.currentTimeMillis() + 1000L;
            }
            // Resume restarts the sound that hide set aside only when its loop flag is non-zero,
            // so one-shot effects cut off by hiding are not replayed.
            if (action == ACTION_RESUME && pendingSound != -1 && soundSettings[pendingSound * 3 + 1] != 0) {
                playSound(pendingSound, ACTION_PLAY);
            }
        }
        // After a stop, lastSound's player is rebuilt unless the game is paused, so it is ready
        // for the next play request without a delay.
        if (action == ACTION_STOP) {
            stopCurrentSound();
            if (lastSound != -1 && !instance.paused) {
                loadPlayer(lastSound);
            }
        }
        // Hide stops the playing sound but records it in pendingSound, which the resume branch
        // above plays again once showNotify queues ACTION_RESUME.
        if (action == ACTION_HIDE && currentSound != -1) {
            stopCurrentSound();
            pendingSound = lastSound;
        }
    }

    /**
     * Stop and hide are handled at once because callers may tear down state right after.
     * Resume and play wait for the next frame's processSoundQueue.
     */
    private void requestStop() {
        // The field is set on this but processed through instance; both refer to the same canvas
        // once the constructor has run.
        pendingAction = ACTION_STOP;
        instance.processSoundQueue();
    }

    private void requestHide() {
        pendingAction = ACTION_HIDE;
        instance.processSoundQueue();
    }

    private void requestResume() {
        // Resume only queues the action; runLoop's next call to processSoundQueue performs it,
        // after paused has been cleared by showNotify.
        pendingAction = ACTION_RESUME;
    }

    /**
     * Only the last request before the next processSoundQueue survives, since both fields are
     * overwritten; an earlier play request in the same frame is lost.
     */
    final void requestPlay(int sound) {
        pendingAction = ACTION_PLAY;
        this.requestedSound = sound;
    }

    /**
     * Indexed by the first of each sound's three settings, so a format value of 0, 1 or 2 picks
     * one of these MIME types.
     */
    String[] soundMimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    // format, loop flag and priority for each sound
    int[] soundSettings = {
        2, 0, 0,
        2, 1, 0,
        2, 0, 0,
        0, 0, 0,
        0, 0, 0,
        0, 0, 1,
        0, 0, 1,
        0, 0, 1};
    /**
     * One resource path per sound, eight entries to match SOUND_COUNT and the eight rows of
     * soundSettings.
     */
    String[] soundPaths = {"/32", "/17", "/23", "/20", "/24", "/13", "/11", "/14"};
    /**
     * Action codes stored in pendingAction; -1 there means no request is waiting.
     */
    static final int ACTION_PLAY = 3;
    static final int ACTION_RESUME = 2;
    static final int ACTION_HIDE = 4;
    static final int ACTION_STOP = 5;
    /**
     * The sound index for the next ACTION_PLAY, written by requestPlay and read by
     * processSoundQueue.
     */
    int requestedSound;
    static final int SOUND_BACKGROUND = 1;
    static final int SOUND_COUNT = 8;
    /**
     * Index of the sound now playing, or -1.
     */
    int currentSound;
    /**
     * The sound stopped most recently, used to rebuild its player and as the sound to resume after
     * hiding.
     */
    int lastSound;
    /**
     * Sound to restart on resume, or -1.
     */
    int pendingSound;
    int pendingAction;
    /**
     * Time in milliseconds until which a new play request must pass the priority test.
     */
    long soundDelayUntil;
    Player[] soundPlayers;
    /**
     * Stays false until resetSound runs, which keeps the sound methods from touching a player
     * array that does not exist yet.
     */
    boolean soundsLoaded = false;

    /**
     * I/O routines.
     */
    DataInputStream dataStream;
    /**
     * addSpritePack matches its path against these by content, and the matching index becomes the
     * pack number stored in spriteSetIds.
     */
    String[] packPaths = {"/19", "/16", "/10", "/15"};
    /**
     * Receives the whole index block read by loadIndexData; the block cannot be longer than this
     * buffer, and bytes past its end stay zero.
     */
    byte[] dataBuffer = new byte[1233];

    /**
     * dataStream is one shared field, so only one resource can be read at a time; each open must
     * be followed by closeDataStream before the next open, or the earlier stream is left unclosed.
     */
    private boolean openDataStream(String name, int skip) {
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream(name));
            skipData(skip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A count of zero or less skips nothing; read errors are swallowed like every other read
     * helper here.
     */
    private void skipData(int count) {
        if (count > 0) {
            try {
                dataStream.skipBytes(count);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Closing errors are ignored so a failed read sequence can always end with this call.
     */
    private void closeDataStream() {
        try {
            dataStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Any read failure, including end of stream, returns -1, which a caller cannot tell apart from
     * a stored -1.
     */
    private int readInt() {
        try {
            return dataStream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    private short readShort() {
        try {
            return dataStream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    private byte readByte() {
        try {
            return dataStream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; it stops when length reaches zero
     * or the stream ends, returning the bytes read. Example: asking for 1233 bytes from a
     * 1000-byte resource returns 1000 and leaves the rest of the buffer unchanged. A read that
     * throws returns -1.
     */
    private int readBytesRange(byte[] buf, int offset, int length) {
        try {
            int total = 0;
            int n;
            for (; length != 0 && (n = dataStream.read(buf, offset, length)) != -1; offset += n, length -= n) {
                total += n;
            }
            return total;
        } catch (Exception e) {
            return -1;
        }
    }

    private void readBytes(byte[] buf) {
        readBytesRange(buf, 0, buf.length);
    }

    /**
     * Reads all bytes in one call, then joins big-endian pairs. Example: bytes 0x01, 0x02 give
     * 258.
     */
    private void readShorts(short[] shorts) {
        byte[] buf = new byte[shorts.length * 2];
        readBytesRange(buf, 0, buf.length);
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((buf[i * 2] & 0xff) << 8 | buf[i * 2 + 1] & 0xff);
        }
    }

    /**
     * Loads the index data block.
     */
    private void loadIndexData() {
        // The block is read once into memory; readIntArray, readShortArray and readByteArray then
        // decode arrays from dataBuffer without reopening the resource, so this must run before
        // any of them.
        openDataStream("/25", 0);
        readBytesRange(dataBuffer, 0, dataBuffer.length);
        closeDataStream();
    }

    /**
     * Returns an array of integers from the index data block.
     */
    private int[] readIntArray(int index) {
        // The block starts with a table of 16-bit big-endian offsets, two bytes per array, each
        // measured from its own table entry, hence the added index * 2. At that spot a 16-bit
        // count precedes count big-endian ints. Example: if bytes 4 and 5 hold 0x00 0x10, array 2
        // starts at 16 + 4 = 20.
        int pos = ((dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1] & 0xff) + index * 2;
        int[] ints = new int[(dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++] & 0xff];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (dataBuffer[pos++] & 0xff) << 24 | (dataBuffer[pos++] & 0xff) << 16 | (dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++] & 0xff;
        }
        return ints;
    }

    /**
     * Returns an array of shorts from the index data block.
     */
    private short[] readShortArray(int index) {
        // Same table lookup as readIntArray, with two bytes per element.
        int pos = ((dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1] & 0xff) + index * 2;
        short[] shorts = new short[(dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++] & 0xff];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++] & 0xff);
        }
        return shorts;
    }

    /**
     * Returns an array of bytes from the index data block.
     */
    private byte[] readByteArray(int index) {
        // Same table lookup as readIntArray, with one byte per element copied as is.
        int pos = ((dataBuffer[index * 2] & 0xff) << 8 | dataBuffer[index * 2 + 1] & 0xff) + index * 2;
        byte[] buf = new byte[(dataBuffer[pos++] & 0xff) << 8 | dataBuffer[pos++] & 0xff];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = dataBuffer[pos++];
        }
        return buf;
    }

    /**
     * Convenience method to load a local image.
     */
    private static Image loadImage(String path) {
        // Returns null when the image cannot be created; drawMenu checks hintImage for null, while
        // most other callers draw the result directly.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One text table per language, in the same order as localeCodes, so saveData[6] indexes both.
     */
    String[] textPaths = {"/27", "/28", "/26", "/29", "/30", "/31"};
    String[] texts = null;
    short textCount = 0;

    /**
     * Reads the text table of a language. Each string is length-prefixed;
     * 0xb7 bytes become '#'.
     */
    private void loadTexts(int index) {
        // The table holds a 16-bit count, then for each string a 16-bit length followed by that
        // many bytes.
        openDataStream(textPaths[index], 0);
        textCount = readShort();
        texts = new String[textCount];
        for (int i = 0; i < textCount; i++) {
            // The stored length counts one more byte than the text, which the readByte below reads
            // and drops.
            short len = (short) (readShort() - 1);
            byte[] buf = new byte[len];
            readBytes(buf);
            readByte();
            char[] chars = new char[len];
            for (int j = 0; j < len; j++) {
                if (buf[j] == (byte) 0xb7) {
                    buf[j] = '#';
                }
                // Each byte is widened to a char in the range 0 to 255, so texts are single-byte
                // characters with no charset decoding; the mask undoes the sign extension of bytes
                // above 127.
                chars[j] = (char) buf[j];
                chars[j] &= 0xFF;
            }
            texts[i] = new String(chars);
        }
        closeDataStream();
    }

    /**
     * An index outside the table returns a fixed marker string instead of throwing, so a wrong
     * text id shows up on screen rather than stopping the frame.
     */
    private String getText(int index) {
        try {
            return texts[index];
        } catch (Exception e) {
            return "Invalid Text Pointer";
        }
    }

    /**
     * I/O save-data routines.
     */
    private static boolean readRecord(String name, byte[] buf) {
        // Opening with create set to true makes an empty store when none exists, and an empty
        // store returns false so loadSaveData falls back to initSaveData. Only record 1 is read,
        // into buf from offset 0; a record longer than buf makes getRecord throw, and the method
        // returns false after closing the store.
        boolean ok = false;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            store.getRecord(1, buf, 0);
            store.closeRecordStore();
            ok = true;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }
        return ok;
    }

    /**
     * Writes the first length bytes as record 1, adding the record when the store is empty and
     * overwriting it otherwise; any failure is swallowed after trying to close the store, so a
     * failed save leaves the old record.
     */
    private static void writeRecord(String name, byte[] buf, int length) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(buf, 0, length);
            } else {
                store.setRecord(1, buf, 0, length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * State for the font and text methods.
     */
    Font font;
    /**
     * A set top bit in fontFace selects a bitmap font drawn from sprite frames; otherwise font
     * holds the system Font chosen by setTextStyle.
     */
    int fontFace;
    int fontStyle;
    int fontSize;
    /**
     * Bitmap-font heights taken from two sprite frames; drawText uses textHeight for bottom and
     * centre anchors and textBoxHeight for the baseline anchor.
     */
    int textHeight;
    int textBoxHeight;
    int textColor;
    int textBgColor;
    /**
     * Clip rectangle that drawSpriteAt intersects with each frame; it starts as the whole 128 by
     * 149 screen.
     */
    int clipLeft = 0;
    int clipTop = 0;
    int clipWidth = 128;
    int clipHeight = 149;

    /**
     * Selects a system font or, with the top bit of the face set, a bitmap font.
     */
    private void setTextStyle(Graphics graphics, int face, int style, int size, int color, int bgColor) {
        // For a bitmap font the style holds a sprite set id in its upper half, whose frame base
        // lies there, plus a glyph offset in its lower half; the two heights come from frames 32
        // and 33 past that sum.
        if ((face & 0x80000000) != 0) {
            int glyph = ((style & ~0xffff) >> 16) + (style & 0xffff);
            this.textHeight = frameHeight[32 + glyph] + frameOffsetY[32 + glyph];
            textBoxHeight = frameHeight[33 + glyph] + frameOffsetY[33 + glyph];
        } else {
            // Bits 31 and 15 of face, style and size are flags, so they are masked off before the
            // values reach Font.getFont. Style Integer.MIN_VALUE, used across this class, is
            // therefore plain style with the top flag set, which drawText turns into a one-pixel
            // outline.
            int faceBits = face & 0x7fff7fff;
            int styleBits = style & 0x7fff7fff;
            int maxHeight = size & 0x7fff7fff;
            int sizeFlags = size & 0x80008000;
            // With the top bit of size set, the low bits are a maximum pixel height, and the
            // largest of the large, medium and small system sizes that fits is chosen. Example:
            // size -2147483640 is 0x80000008, so a cap of 8; if large and medium fonts are taller
            // than 8, small is used.
            if ((size & 0x80000000) != 0) {
                // pick the largest size that fits the requested height
                int fitted = 16;
                if (Font.getFont(faceBits, styleBits, 16).getHeight() > maxHeight) {
                    fitted = 0;
                    if (Font.getFont(faceBits, styleBits, 0).getHeight() > maxHeight) {
                        fitted = 8;
                    }
                }
                // The stored size keeps the flag bits, so fontSize still marks the call as
                // height-limited and the fit is repeated on each call with the same arguments.
                size = fitted | sizeFlags;
            }
            Font selected = Font.getFont(faceBits, styleBits, size & 0x7fff7fff);
            // A null graphics lets callers such as enterMenu set the font only for measuring and
            // line heights.
            if (graphics != null) {
                graphics.setFont(selected);
            }
            font = selected;
        }
        this.textColor = color;
        this.textBgColor = bgColor;
        this.fontFace = face;
        this.fontStyle = style;
        this.fontSize = size;
    }

    private void setTextColors(int color, int bgColor) {
        this.textColor = color;
        this.textBgColor = bgColor;
    }

    /**
     * The outline flags add two pixels, one per side, to match the extra copies drawText paints.
     */
    private int getLineHeight() {
        if ((fontFace & 0x80000000) != 0) {
            return textHeight;
        }
        return font.getHeight() + ((fontStyle & 0x80008000) != 0 ? 2 : 0);
    }

    private int measureText(String s) {
        if ((fontFace & 0x80000000) != 0) {
            // Bitmap text is measured by a drawing pass with null graphics, which returns the
            // right edge without painting.
            return instance.measureBitmapText(s, getFontSpacing(), (fontStyle & ~0xffff) >> 16, fontStyle & 0xffff);
        }
        return font.stringWidth(s) + ((fontStyle & 0x80008000) != 0 ? 2 : 0);
    }

    /**
     * Used only by the bitmap path. Face 32 sets bit 15, which drawBitmapText reads as fixed-width
     * cells of fontSize pixels; face 32768 adds the width of frame 16 past the glyph base to
     * fontSize and sets the same bit.
     */
    private int getFontSpacing() {
        int spacing = this.fontSize;
        if ((fontFace & 0x7fffffff) == 32) {
            spacing |= 0x8000;
        }
        if ((fontFace & 0x7fffffff) == 32768) {
            spacing = spacing + frameWidth[16 + ((fontStyle & ~0xffff) >> 16) + (fontStyle & 0xffff)] | 0x8000;
        }
        return spacing;
    }

    /**
     * Splits a text into lines no wider than the given width.
     */
    private String[] wrapText(String s, int width, int tabSize) {
        // Collects up to 50 lines before copying them into an array of the exact size at the end.
        String[] lines = new String[50];
        int lineCount = 0;
        boolean wordDone = false;
        boolean lineDone = false;
        boolean tab = false;
        boolean newLine = false;
        String line = "";
        String word = "";
        int pos = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        // One space's width is taken as the difference between two measured strings, which works
        // the same for system and bitmap fonts since both go through measureText.
        int spaceWidth = measureText("a a") - measureText("aa");
        while (pos < s.length()) {
            char c;
            // A space ends a word; a newline ends the word and the line; a tab ends the word and
            // later starts the next word with tabSize spaces; an underscore becomes a space inside
            // the word, so it never breaks a line.
            if ((c = s.charAt(pos++)) == ' ') {
                wordDone = true;
            } else if (c == '\n') {
                wordDone = true;
                lineDone = true;
                newLine = true;
            } else if (c == '\t') {
                wordDone = true;
                tab = true;
            } else if (c == '_') {
                word = new StringBuffer().append(word).append(" ").toString();
            } else {
                word = new StringBuffer().append(word).append(c).toString();
            }
            // Reaching the last character flushes the pending word and line, so no trailing text
            // is left behind.
            if (pos == s.length()) {
                wordDone = true;
                lineDone = true;
                newLine = true;
            }
            // Runs until the pending word is placed and any finished line is flushed; a word that
            // does not fit sets both flags, so the line is flushed and the word tried again on an
            // empty line.
            while (wordDone || lineDone) {
                if (wordDone) {
                    wordDone = false;
                    // The word's width is measured once and kept across retries; it returns to
                    // zero only after the word has been placed.
                    if (wordWidth == 0) {
                        wordWidth = measureText(word);
                    }
                    // A word wider than the whole width becomes a line of its own, unbroken. The
                    // words already on the line are flushed first and the word stays pending.
                    if (wordWidth > width && line.length() > 0) {
                        // Example: width 124 with the line already holding other words and a word
                        // 130 pixels wide: the line is flushed here, and on the retry the empty
                        // line takes the word whole by the next branch.
                        lineDone = true;
                        wordDone = true;
                    } else if (wordWidth > width) {
                        line = word;
                        lineWidth = wordWidth;
                        newLine = false;
                        word = "";
                        wordWidth = 0;
                    } else {
                        String candidate = line;
                        int candidateWidth = lineWidth;
                        if (candidate.length() > 0 && word.length() > 0) {
                            candidate = new StringBuffer().append(candidate).append(" ").toString();
                            candidateWidth += spaceWidth;
                        }
                        String joined = new StringBuffer().append(candidate).append(word).toString();
                        int total;
                        if ((total = candidateWidth + wordWidth) > width) {
                            lineDone = true;
                            wordDone = true;
                        } else {
                            line = joined;
                            lineWidth = total;
                            newLine = false;
                            word = "";
                            wordWidth = 0;
                        }
                    }
                }
                // Each flush stores the current line, which may be empty, so two newlines in a row
                // produce a blank line.
                if (lineDone) {
                    lineDone = false;
                    lines[lineCount++] = line;
                    line = "";
                    lineWidth = 0;
                }
                // newLine survives only when the last word was pushed to a fresh line; it then
                // forces one more flush so that word ends the paragraph on its own line. Placing a
                // word clears newLine, so a plain newline flushes once.
                if (newLine) {
                    newLine = false;
                    lineDone = true;
                }
            }
            // The tab's spaces are prepended to the next word, so indentation counts toward that
            // word's width.
            if (tab) {
                tab = false;
                for (int i = 0; i < tabSize; i++) {
                    word = new StringBuffer().append(word).append(" ").toString();
                }
            }
        }
        // Copies the lines out and clears the working slots, leaving lineCount at -1 when the loop
        // ends.
        String[] result = new String[lineCount];
        while (--lineCount >= 0) {
            result[lineCount] = lines[lineCount];
            lines[lineCount] = null;
        }
        return result;
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: 1 horizontal centre, 2 vertical centre, 4
     * left, 8 right, 16 top, 32 bottom, 64 baseline.
     */
    private void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        // drawBitmapText always draws from a top-left origin, so each anchor bit is turned here
        // into an offset by the measured width or by one of the two bitmap heights.
        if ((fontFace & 0x80000000) != 0) {
            int spacing = getFontSpacing();
            int spriteSet = (fontStyle & ~0xffff) >> 16;
            int glyphOffset = fontStyle & 0xffff;
            int width = instance.measureBitmapText(s, spacing, spriteSet, glyphOffset);
            if ((anchor & 1) != 0) {
                x -= width >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= width - 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight - 1;
            }
            if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
            if ((anchor & 0x40) != 0) {
                y -= textBoxHeight - 1;
            }
            instance.drawBitmapText(graphics, s, x, y, spacing, spriteSet, glyphOffset, null);
            return;
        }
        // System fonts with an outline style are moved inward by one pixel so the outline copies
        // stay inside the anchored box.
        int outline = 0;
        if ((fontStyle & 0x80008000) != 0) {
            outline = 1;
        }
        if ((anchor & 4) != 0) {
            x += outline;
        }
        if ((anchor & 8) != 0) {
            x -= outline - 1;
        }
        // drawString does not accept the vertical-centre anchor, so y is moved down by half the
        // font height and the text is drawn bottom-anchored. Example: font height 14 moves y down
        // by 7.
        if ((anchor & 2) != 0) {
            y += font.getHeight() * 128 >> 8;
            anchor = anchor & ~2 | 0x20;
        }
        if ((anchor & 0x20) != 0) {
            y -= outline;
        }
        if ((anchor & 0x10) != 0) {
            y += outline;
        }
        // Outline copies are drawn in the background colour before the main text: bit 15 adds four
        // diagonal copies, the top bit four orthogonal ones, so a style with both bits gets eight.
        if ((fontStyle & 0x80008000) != 0) {
            graphics.setColor(textBgColor);
            if ((fontStyle & 0x8000) != 0) {
                graphics.drawString(s, x - 1, y + 1, anchor);
                graphics.drawString(s, x - 1, y - 1, anchor);
                graphics.drawString(s, x + 1, y + 1, anchor);
                graphics.drawString(s, x + 1, y - 1, anchor);
            }
            if ((fontStyle & 0x80000000) != 0) {
                graphics.drawString(s, x + 1, y, anchor);
                graphics.drawString(s, x - 1, y, anchor);
                graphics.drawString(s, x, y + 1, anchor);
                graphics.drawString(s, x, y - 1, anchor);
            }
        }
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Replaces %s, %S...% and %d markers with the given arguments.
     */
    private static String formatText(String s, Object[] args) {
        // %s appends the next argument; %S...% appends the text between S and the closing %
        // followed by the argument, both only when the argument is non-empty and not the string
        // null; %d appends an Integer; any other letter after % is copied without the %. Example:
        // a%S - %b with {x} gives a - xb, and with an empty string gives ab.
        String result = "";
        int pos = 0;
        int arg = 0;
        while (pos < s.length()) {
            char c;
            // A % that ends the string, or that comes after the arguments run out, is copied
            // unchanged by the line at the end of the loop.
            if ((c = s.charAt(pos++)) == '%' && pos < s.length() && arg < args.length) {
                char spec;
                if ((spec = s.charAt(pos++)) == 's') {
                    result = new StringBuffer().append(result).append((String) args[arg++]).toString();
                    continue;
                }
                if (spec == 'S') {
                    int start = pos;
                    while (pos < s.length() && s.charAt(pos++) != '%') {
                    }
                    String value;
                    if ((value = (String) args[arg++]) != null && value.length() > 0 && value.compareTo("null") != 0) {
                        result = new StringBuffer().append(result).append(s.substring(start, pos - 1)).append(value).toString();
                    }
                    continue;
                }
                if (spec == 'd') {
                    result = new StringBuffer().append(result).append((Integer) args[arg++]).toString();
                    continue;
                }
                result = new StringBuffer().append(result).append(spec).toString();
                continue;
            }
            result = new StringBuffer().append(result).append(c).toString();
        }
        return result;
    }

    /**
     * Layout used across this class: bytes 0 to 3 are the value checkSaveMagic tests, 4 to 8
     * settings, 9 the saved championship level, 10 to 93 three rows of seven little-endian best
     * times, 94 to 100 unlock flags, 101 to 106 wins and 107 to 112 scores. Only the first 113
     * bytes are written; 113 to 118 are session values set by menu scripts.
     */
    byte[] saveData = new byte[119];
    /**
     * Row is (saveData[8] >> 1) - 1, where saveData[8] holds the lap count 3, 5 or 7, giving rows
     * 0, 1 and 2. Example: 5 laps give 2 - 1 = 1.
     */
    public static int[][] bestTimes = new int[3][7];
    public byte[] levelUnlocked = new byte[7];
    /**
     * drawTimeValue prints dashes instead of a time when a value equals this.
     */
    static final int BEST_TIME_UNKNOWN = 0xfffffff;

    private void initSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        // Bytes 0 to 3 receive the value checkSaveMagic compares against, stored little-endian.
        saveData[0] = -103;
        saveData[1] = 13;
        saveData[2] = 83;
        saveData[3] = 70;
        // Defaults: saveData[4] on, which processSoundQueue requires for play; saveData[5] on,
        // which vibrate requires; language 0; language not yet chosen; three laps.
        instance.saveData[4] = 1;
        instance.saveData[5] = 1;
        instance.saveData[6] = 0;
        instance.saveData[7] = 0;
        instance.saveData[8] = 3;
        // Initial best times scale base times from index array 2 by the lap count of each row: 3,
        // 5 and 7. Example: a base of 20000 ms gives 60000, 100000 and 140000.
        int[] baseTimes = readIntArray(2);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 7; j++) {
                bestTimes[i][j] = baseTimes[j] * (3 + i * 2);
            }
        }
        for (int i = 0; i < 3; i++) {
            putInts(bestTimes[i], 10 + i * 4 * 7, 7);
        }
        // Only the first level starts unlocked.
        levelUnlocked[0] = 1;
        for (int i = 1; i < 7; i++) {
            levelUnlocked[i] = 0;
        }
        putBytes(levelUnlocked, 94, 7);
        writeRecord("S", saveData, 113);
    }

    private void loadSaveData() {
        // A missing or empty record builds and writes defaults; either way the arrays are decoded
        // back from saveData, and the session bytes past 113 are cleared because stored records
        // are only 113 bytes long.
        if (!readRecord("S", saveData)) {
            initSaveData();
        }
        for (int i = 0; i < 3; i++) {
            bestTimes[i] = getInts(10 + i * 4 * 7, 7);
        }
        levelUnlocked = getBytes(94, 7);
        for (int i = 113; i < saveData.length; i++) {
            saveData[i] = 0;
        }
    }

    /**
     * bestTimes and levelUnlocked are the working copies, so callers change them and then call
     * this to re-encode them into saveData before writing.
     */
    private void writeSaveData() {
        for (int i = 0; i < 3; i++) {
            putInts(bestTimes[i], 10 + i * 4 * 7, 7);
        }
        putBytes(levelUnlocked, 94, 7);
        writeRecord("S", saveData, 113);
    }

    /**
     * Copies length bytes to offset in saveData; an out-of-range copy is ignored and leaves
     * saveData unchanged.
     */
    private void putBytes(byte[] buf, int offset, int length) {
        try {
            System.arraycopy(buf, 0, saveData, offset, length);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * On an out-of-range offset the returned array stays all zeros.
     */
    private byte[] getBytes(int offset, int length) {
        byte[] buf = new byte[length];
        try {
            System.arraycopy(saveData, offset, buf, 0, length);
        } catch (Exception e) {
        }
        return buf;
    }

    /**
     * Stores each int little-endian in four bytes. Example: 0x01020304 becomes 04 03 02 01.
     */
    private void putInts(int[] ints, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                saveData[offset + i * 4] = (byte) (ints[i] & 0xff);
                saveData[offset + i * 4 + 1] = (byte) (ints[i] >> 8 & 0xff);
                saveData[offset + i * 4 + 2] = (byte) (ints[i] >> 16 & 0xff);
                saveData[offset + i * 4 + 3] = (byte) (ints[i] >> 24 & 0xff);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reverse of putInts; a read past the end leaves the remaining values zero.
     */
    private int[] getInts(int offset, int count) {
        int[] ints = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                ints[i] = saveData[offset + i * 4] & 0xff | (saveData[offset + i * 4 + 1] & 0xff) << 8 | (saveData[offset + i * 4 + 2] & 0xff) << 16
                        | (saveData[offset + i * 4 + 3] & 0xff) << 24;
            }
        } catch (Exception e) {
        }
        return ints;
    }

    private boolean checkSaveMagic() {
        // Assembles bytes 0 to 3 as a little-endian int; a mismatch makes startGame rebuild the
        // defaults.
        if ((saveData[0] & 0xff | (saveData[1] & 0xff) << 8 | (saveData[2] & 0xff) << 16 | (saveData[3] & 0xff) << 24) == 1179848089) {
            return true;
        }
        return false;
    }

    private static void gcNow() {
        System.gc();
    }

    /**
     * Sprite pack state.
     */
    int[] packSizes = new int[packPaths.length];
    /**
     * Per-pack counts from each header, read once by loadPackInfo; addSpritePack sums them so
     * loadSpritePacks can size its arrays.
     */
    short[] packFrameCounts = new short[packPaths.length];
    short[] packAnimCounts = new short[packPaths.length];
    short[] packAnimFrameCounts = new short[packPaths.length];
    short[] packPartCounts = new short[packPaths.length];
    short[] packImageCounts = new short[packPaths.length];
    /**
     * Number of packs registered since the last resetSpritePacks; spriteSetIds and
     * spriteSetFrameCounts have room for ten.
     */
    int spriteSetCount;
    int[] spriteSetIds;
    int[] spriteSetFrameCounts;
    int totalFrames;
    int totalAnims;
    int totalAnimFrames;
    int totalParts;
    int totalImages;
    /**
     * Palette files registered by addPaletteFile, read later by loadPalettes.
     */
    int[] paletteFileOffsets;
    String[] paletteFilePaths;
    int paletteFileCount;
    int paletteSlotCount;
    byte[][] palettes;
    /**
     * Per-animation data: flag bit 1 for type 1, and the first and last entries in the
     * animation-frame arrays, inclusive.
     */
    int[] animFlags;
    short[] animLastFrame;
    short[] animFirstFrame;
    short[] animFrameTime;
    /**
     * Each animation frame packs the start of its parts in the low 12 bits and the part count in
     * the top 4 bits; frameParts holds four shorts per part: dx, dy, frame and two flag bits.
     */
    short[] animFrameParts;
    /**
     * Per-frame size, drawing offset, image index and vertical source offset within that image.
     */
    short[] frameWidth;
    short[] frameHeight;
    short[] frameOffsetX;
    short[] frameOffsetY;
    short[] frameParts;
    int framePartCount;
    short[] frameImage;
    short[] frameSrcY;
    Image[] spriteImages;
    /**
     * Raw image bytes kept only until loadImages, so palettes can be written into them first.
     */
    byte[][] spriteImageData;
    boolean[] imagePaletteApplied;

    /**
     * Must run before a new round of addSpritePack calls, since ids encode the running totals
     * reset here.
     */
    private void resetSpritePacks() {
        spriteSetIds = new int[10];
        spriteSetCount = 0;
        totalFrames = 0;
        totalAnims = 0;
        totalAnimFrames = 0;
        totalParts = 0;
        totalImages = 0;
        paletteFilePaths = new String[10];
        paletteFileOffsets = new int[10];
        paletteSlotCount = 0;
        paletteFileCount = 0;
        // Dropping the image references before nulling the array lets the collection below reclaim
        // them.
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
        }
        spriteImages = null;
        palettes = null;
        frameImage = null;
        frameSrcY = null;
        imagePaletteApplied = null;
        spriteImageData = null;
        animFlags = null;
        animLastFrame = null;
        animFirstFrame = null;
        animFrameTime = null;
        animFrameParts = null;
        frameParts = null;
        frameWidth = null;
        frameHeight = null;
        frameOffsetX = null;
        frameOffsetY = null;
        spriteSetFrameCounts = new int[10];
        System.gc();
    }

    /**
     * Reads the header counts of every sprite pack.
     */
    private void loadPackInfo() {
        // Header layout read here: bytes 0 and 1 are the size of the pack's record data, 6 and 7
        // frames, 8 and 9 animations, 10 and 11 animation frames, 12 and 13 parts, 20 and 21
        // images.
        for (int i = 0; i < packPaths.length; i++) {
            openDataStream(packPaths[i], 0);
            byte[] header = new byte[32];
            readBytesRange(header, 0, header.length);
            closeDataStream();
            packSizes[i] = ((header[0] & 0xff) << 8 | header[1] & 0xff) & 0xffff;
            packFrameCounts[i] = (short) ((header[6] & 0xff) << 8 | header[7] & 0xff);
            packAnimCounts[i] = (short) ((header[8] & 0xff) << 8 | header[9] & 0xff);
            packAnimFrameCounts[i] = (short) ((header[10] & 0xff) << 8 | header[11] & 0xff);
            packPartCounts[i] = (short) ((header[12] & 0xff) << 8 | header[13] & 0xff);
            packImageCounts[i] = (short) ((header[20] & 0xff) << 8 | header[21] & 0xff);
        }
    }

    /**
     * Registers a sprite pack and returns its id: frame base in the upper half,
     * set index in bits 12-15 and anim base in the low bits.
     */
    private int addSpritePack(String path) {
        // Example: a second pack registered after one with 40 frames and 12 animations gets 40 <<
        // 16 | 1 << 12 | 12. Callers take the frame base with (id & ~0xffff) >> 16 and the set
        // with bits 12 to 15; the set index must stay below 16 and the animation base below 4096
        // to fit their fields.
        int id = spriteSetCount << 12 & 0xf000 | this.totalAnims & 0xfff | totalFrames << 16 & ~0xffff;
        int pack;
        // The path must be one of packPaths; paths are compared by content.
        for (pack = 0; pack < packPaths.length && packPaths[pack].compareTo(path) != 0; pack++) {
        }
        // Every addSpritePack call must come before loadSpritePacks, which sizes its arrays from
        // these totals.
        totalFrames += packFrameCounts[pack];
        // An unknown path leaves pack equal to packPaths.length, and the array reads in these
        // lines throw.
        this.totalAnims += packAnimCounts[pack];
        totalAnimFrames += packAnimFrameCounts[pack];
        totalParts += packPartCounts[pack];
        totalImages += packImageCounts[pack];
        spriteSetFrameCounts[spriteSetCount] = packFrameCounts[pack];
        spriteSetIds[spriteSetCount] = pack;
        spriteSetCount++;
        return id;
    }

    /**
     * Sizes every array from the totals of the registered packs, then fills them pack by pack with
     * frame, animation and image indices shifted by the counts of earlier packs.
     */
    private void loadSpritePacks() {
        int anim = 0;
        int animFrame = 0;
        short frame = 0;
        short image = 0;
        System.gc();
        animFlags = new int[this.totalAnims];
        animLastFrame = new short[this.totalAnims];
        animFirstFrame = new short[this.totalAnims];
        animFrameParts = new short[totalAnimFrames];
        animFrameTime = new short[totalAnimFrames];
        frameParts = new short[4 * totalParts];
        framePartCount = 0;
        frameWidth = new short[totalFrames];
        frameHeight = new short[totalFrames];
        frameOffsetX = new short[totalFrames];
        frameOffsetY = new short[totalFrames];
        frameImage = new short[totalFrames];
        frameSrcY = new short[totalFrames];
        spriteImageData = new byte[totalImages][];
        imagePaletteApplied = new boolean[totalImages];
        for (int set = 0; set < spriteSetCount; set++) {
            // Each pack is reopened and its record data read into a buffer of the size
            // loadPackInfo found.
            openDataStream(packPaths[spriteSetIds[set]], 0);
            byte[] buf = new byte[packSizes[spriteSetIds[set]]];
            readBytesRange(buf, 0, buf.length);
            int frameCount = (buf[6] & 0xff) << 8 | buf[7] & 0xff;
            int animCount = (buf[8] & 0xff) << 8 | buf[9] & 0xff;
            int imageCount = (buf[20] & 0xff) << 8 | buf[21] & 0xff;
            // Frame records start after the 22-byte header.
            int pos = 22;
            short frameBase = frame;
            for (int k = 0; k < frameCount; k++) {
                int word;
                // Each frame starts with a word; bit 0x4000 marks a copy of an earlier frame,
                // otherwise the word is an image index within the pack, followed by source y,
                // size, x offset and y offset, ten bytes in all.
                if (((word = (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff) & 0x4000) == 16384) {
                    // copy of an earlier frame of the same pack
                    short source = (short) ((word & ~0x4000) + frameBase);
                    frameWidth[frame] = frameWidth[source];
                    frameHeight[frame] = frameHeight[source];
                    frameOffsetX[frame] = frameOffsetX[source];
                    frameOffsetY[frame] = frameOffsetY[source];
                    frameImage[frame] = frameImage[source];
                    frameSrcY[frame] = frameSrcY[source];
                } else {
                    // The size word holds width in its high byte and height in its low byte.
                    // Example: 0x1008 gives width 16 and height 8.
                    frameSrcY[frame] = (short) ((buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);
                    int size = (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff;
                    frameWidth[frame] = (short) ((size & 0xff00) >> 8);
                    frameHeight[frame] = (short) (size & 0xff);
                    frameOffsetX[frame] = (short) ((buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);
                    frameOffsetY[frame] = (short) ((buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);
                    // Adding image moves the pack's image index past the images of packs loaded
                    // earlier.
                    frameImage[frame] = (short) (word + image);
                }
                frame++;
            }
            for (int k = 0; k < animCount; k++) {
                int word;
                // The high byte of the word is the frame count and the low nibble the type; only
                // type 1 sets a flag.
                int frames = ((word = (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff) & 0xff00) >> 8;
                int type = word & 0xf;
                animFlags[anim] = 0;
                if (type == 1) {
                    animFlags[anim] |= 1;
                }
                animFirstFrame[anim] = (short) (animFrame & 0xffff);
                // The last frame is inclusive. Example: first frame 10 with 3 frames gives 12.
                animLastFrame[anim] = (short) (animFirstFrame[anim] + frames - 1 & 0xffff);
                for (int f = 0; f < frames; f++) {
                    int info;
                    // Each animation frame word carries the part count in its top nibble, so at
                    // most 15 parts, and a time in its low nibble, stored multiplied by 256.
                    int parts = ((info = (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff) & 0xf000) >> 12;
                    animFrameTime[animFrame] = (short) ((info & 0xf) << 8);
                    animFrameParts[animFrame] = (short) (framePartCount & 0xfff | (parts & 0xf) << 12);
                    for (int p = 0; p < parts; p++) {
                        // Parts are six bytes each; the third word holds a frame within the pack
                        // in its low 14 bits, shifted by frameBase, and two flag bits on top.
                        frameParts[framePartCount] = (short) ((buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);
                        frameParts[framePartCount + 1] = (short) ((buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);
                        int ref = (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff;
                        frameParts[framePartCount + 2] = (short) ((ref & 0x3fff) + frameBase);
                        frameParts[framePartCount + 3] = (short) ((ref & 0xc000) >> 14);
                        framePartCount += 4;
                    }
                    animFrame++;
                }
                anim++;
            }
            // The images follow the record data in the same stream, each as a 16-bit length and
            // its bytes, so the stream is read on past the buffer.
            for (int k = 0; k < imageCount; k++) {
                short size = readShort();
                spriteImageData[image] = new byte[size];
                readBytesRange(spriteImageData[image], 0, size);
                imagePaletteApplied[image] = false;
                image++;
            }
            closeDataStream();
        }
    }

    /**
     * Registers a palette file and returns its first palette slot.
     */
    private int addPaletteFile(String path, int offset) {
        // Every file reserves 18 palette slots, however many it holds, so the second file's
        // palettes start at slot 18; loadPalettes relies on the same step.
        int slot = this.paletteSlotCount;
        this.paletteSlotCount += 18;
        paletteFilePaths[paletteFileCount] = path;
        paletteFileOffsets[paletteFileCount] = offset;
        paletteFileCount++;
        return slot;
    }

    /**
     * Each file is opened at its registered offset and holds a 16-bit count followed by
     * length-prefixed palettes.
     */
    private void loadPalettes() {
        int base = 0;
        palettes = new byte[paletteSlotCount][];
        for (int f = 0; f < paletteFileCount; f++) {
            openDataStream(paletteFilePaths[f], paletteFileOffsets[f]);
            short count = readShort();
            for (int k = 0; k < count; k++) {
                short size = readShort();
                palettes[k + base] = new byte[size];
                readBytes(palettes[base + k]);
            }
            base += 18;
            closeDataStream();
        }
    }

    /**
     * Takes the set index and frame base from a sprite pack id and patches every frame of that
     * set, working from the last frame down.
     */
    private void applyPalette(int spriteSet, int paletteBase, int paletteIndex) {
        int palette = paletteIndex + paletteBase;
        int set = (spriteSet & 0xf000) >> 12;
        int frameBase = (spriteSet & ~0xffff) >> 16;
        int count = spriteSetFrameCounts[set];
        while (--count >= 0) {
            applyFramePalette(frameBase + count, palette);
        }
    }

    /**
     * Copies a palette over the palette bytes of a frame's image data.
     */
    private void applyFramePalette(int frame, int palette) {
        // Several frames can share one image, so the applied flag keeps only the first palette
        // written to an image; later calls for it are skipped.
        short image = frameImage[frame];
        if (!imagePaletteApplied[image]) {
            for (int k = 0; k < palettes[palette].length; k++) {
                // The palette bytes overwrite the image data from byte 33 onward; this must happen
                // before loadImages, which turns the bytes into Images and drops them.
                spriteImageData[image][33 + k] = palettes[palette][k];
            }
            imagePaletteApplied[image] = true;
        }
    }

    /**
     * Draws every part of one animation frame at x and y. Flag 0x40000 mirrors the frame using
     * drawRegion transform 2, the MIDP mirror transform.
     */
    final void drawAnimFrame(Graphics graphics, int x, int y, int animFrame, int flags, byte[] unused) {
        int part = animFrameParts[animFrame] & 0xfff;
        int count = (animFrameParts[animFrame] & 0xf000) >> 12;
        int transform = 0;
        boolean mirrored = false;
        if ((flags & 0x40000) != 0) {
            transform = 2;
            mirrored = true;
        }
        while (count > 0) {
            count--;
            short frame = frameParts[part + 2];
            int dx = frameParts[part];
            short dy = frameParts[part + 1];
            if (mirrored) {
                // Mirrored parts land on the other side of x. Example: dx 5, width 16 and x offset
                // 0 give -21, so after drawSpriteAt adds the offset the part spans x - 21 to x -
                // 5.
                dx = -dx + (-frameWidth[frame] - frameOffsetX[frame] - frameOffsetX[frame]);
            }
            drawSpriteAt(graphics, x + dx, y + dy, frame, transform);
            part += 4;
        }
    }

    private int measureBitmapText(String s, int spacing, int spriteSet, int glyphOffset) {
        // The pass starts at x 0, so the right edge in the upper half is the text width, counted
        // without the spacing after the last glyph.
        return drawBitmapText(null, s, 0, 0, spacing, spriteSet, glyphOffset, null) >> 16;
    }

    /**
     * Draws a bitmap-font text; with a null graphics it only measures.
     * Returns the right edge in the upper half and the bottom edge in the lower half.
     */
    private int drawBitmapText(Graphics graphics, String s, int x, int y, int spacing, int spriteSet, int glyphOffset, byte[] unused) {
        // Both maxima start at -1, so a string of only spaces returns -1 in both halves.
        int maxX = -1;
        short maxY = -1;
        if (s.length() == 0) {
            return 0;
        }
        int lineHeight = 0;
        boolean lineStart = true;
        boolean pendingNewLine = false;
        int fixedWidth = 0;
        boolean tabLine = false;
        // Bit 15 set with bit 31 clear selects fixed-width cells whose width is the remaining
        // bits; otherwise spacing is the gap added after each glyph.
        if ((spacing & 0x80008000) == 32768) {
            spacing = fixedWidth = spacing & ~0x8000;
        }
        int glyphBase = glyphOffset + ((spriteSet & ~0xffff) >> 16);
        int lineX = x;
        int length = s.length();
        int shift = 0;
        int pos = 0;
        do {
            char c;
            switch (c = s.charAt(pos)) {
                case '\b':
                    // A backspace character toggles a shift of 128 glyphs, switching between two
                    // banks of characters in the sprite set.
                    shift ^= 0x80;
                    break;
                case '\t':
                    // A tab also starts a new line, but one whose height is 6 instead of the first
                    // glyph's height.
                    pendingNewLine = true;
                    lineStart = true;
                    tabLine = true;
                    break;
                case '\n':
                    pendingNewLine = true;
                    lineStart = true;
                    tabLine = false;
                    break;
                case '\r':
                    // A carriage return goes back to the starting x without moving down.
                    lineX = x;
                    lineStart = true;
                    break;
                default: {
                    int glyph = glyphBase + (c - 32) + shift;
                    // A line's height is taken from its first non-space glyph plus one, and the
                    // pending move down happens at that glyph, so the drop before a line uses the
                    // height of the new line, not the previous one.
                    if (c != ' ' && lineStart) {
                        if (tabLine) {
                            lineHeight = 6;
                        } else {
                            lineHeight = frameHeight[glyph];
                        }
                        tabLine = false;
                        lineHeight++;
                        lineStart = false;
                    }
                    if (pendingNewLine) {
                        y += lineHeight;
                        x = lineX;
                        pendingNewLine = false;
                    }
                    if (c != ' ') {
                        int drawX = x;
                        if (fixedWidth != 0) {
                            // Centres a glyph in its fixed cell. Example: cell 8 with a glyph 5
                            // wide and offset 0 moves drawX right by 1.
                            drawX += fixedWidth - (frameWidth[glyph] + frameOffsetX[glyph]) >> 1;
                        }
                        if (graphics != null) {
                            drawSpriteAt(graphics, drawX, y, glyph, 0);
                        }
                        if (fixedWidth != 0) {
                            x += fixedWidth;
                        } else {
                            x += frameWidth[glyph] + frameOffsetX[glyph];
                        }
                        // Tracks the lowest glyph bottom for the packed return value.
                        short bottom = (short) (frameHeight[glyph] + (y + frameOffsetY[glyph]));
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (bottom > maxY) {
                            maxY = bottom;
                        }
                        if (fixedWidth == 0) {
                            x += spacing;
                        }
                        break;
                    }
                    if (fixedWidth != 0) {
                        x += fixedWidth;
                        break;
                    }
                    // In proportional mode a space advances 3 pixels and gets no extra spacing.
                    x += 3;
                    break;
                }
            }
        } while (++pos < length);
        // Packs the right edge in the upper 16 bits and the bottom edge in the lower 16.
        return maxX << 16 | maxY & 0xffff;
    }

    /**
     * Turns the raw image bytes into Images and then releases both the bytes and the palettes, so
     * palettes cannot be applied after this runs.
     */
    private void loadImages() {
        System.gc();
        spriteImages = new Image[spriteImageData.length];
        for (int i = 0; i < spriteImageData.length; i++) {
            spriteImages[i] = Image.createImage(spriteImageData[i], 0, spriteImageData[i].length);
            spriteImageData[i] = null;
        }
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        spriteImageData = null;
    }

    /**
     * Frames are strips within a shared image at frameSrcY, so the clip rectangle is what keeps
     * the neighbouring frames off screen.
     */
    final void drawSpriteAt(Graphics graphics, int x, int y, int frame, int transform) {
        int drawX = x + frameOffsetX[frame];
        int drawY = y + frameOffsetY[frame];
        // Frames lying wholly outside the 128 by 149 screen are skipped before any clip work.
        if (drawX < 128 && drawY < 149 && drawX + frameWidth[frame] > 0 && drawY + frameHeight[frame] > 0) {
            int clipX = drawX;
            int clipW = frameWidth[frame];
            // The frame is cut to the clip bounds set by setClipBounds. Example: drawX -3, width
            // 16 and clipLeft 0 give clipX 0 and clipW 13.
            if (clipX < clipLeft) {
                clipW -= clipLeft - clipX;
                clipX = clipLeft;
            }
            if (clipX + clipW > clipLeft + clipWidth) {
                clipW -= clipX + clipW - (clipLeft + clipWidth);
            }
            int clipY = drawY;
            int clipH = frameHeight[frame];
            if (clipY < clipTop) {
                clipH -= clipTop - clipY;
                clipY = clipTop;
            }
            if (clipY + clipH > clipTop + clipHeight) {
                clipH -= clipY + clipH - (clipTop + clipHeight);
            }
            if (clipW > 0 && clipH > 0) {
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (transform == 0) {
                    // Untransformed frames draw the whole image moved up by frameSrcY, and the
                    // clip shows only this frame's rows.
                    graphics.drawImage(spriteImages[frameImage[frame]], drawX, drawY - frameSrcY[frame], 0);
                    return;
                }
                // Transformed frames use drawRegion with the frame's own source rectangle, since
                // moving the whole image would not rotate or mirror the right part.
                graphics.drawRegion(spriteImages[frameImage[frame]], 0, frameSrcY[frame], frameWidth[frame], frameHeight[frame], transform, drawX, drawY, 0);
            }
        }
    }

    private void setClipBounds(int x, int y, int w, int h) {
        this.clipLeft = x;
        this.clipTop = y;
        this.clipWidth = w;
        this.clipHeight = h;
    }

    /**
     * Menu state.
     */
    static final int MENU_LANGUAGE = 0x80000006;
    /**
     * Locale prefixes in the same order as textPaths; startGame matches the device locale against
     * them.
     */
    String[] localeCodes = {"en", "es", "de", "fr", "it", "pt"};
    /**
     * Menu scripts and layouts are flat int lists from index arrays 1 and 0; runScript and
     * enterMenu scan them for an id.
     */
    int[] menuScripts;
    int[] menuLayout;
    /**
     * Row 0 is empty so a slider in mode 0 shows no image; row 1 has one image per level, indexed
     * by the slider value or level.
     */
    String[][] levelImagePaths = {new String[0], {"/1", "/4", "/5", "/7", "/3", "/6", "/2"}};
    Image titleImage;
    Image hintImage;
    int hintY;
    int menuFlags;
    int itemCount;
    int menuRows;
    int currentMenu;
    int menuId;
    int selectedIndex;
    /**
     * The selection of each menu, kept across visits when the layout asks for it, and kept across
     * menu reloads once initDone is set.
     */
    int[] savedSelections;
    int[] navStack;
    int stackDepth;
    int scrollOffset;
    int sliderValue;
    int sliderMode;
    int sliderMax;
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemIds;
    String[] itemTexts;
    /**
     * Bit 1 repaints the background, bit 4 the menu items and bit 2 the soft keys; code sets
     * 0xffff to repaint all of them.
     */
    int dirtyFlags;
    boolean pageReady;
    boolean menuStarted;
    boolean initDone;
    int pendingMenu;
    int softLeftIndex;
    int softRightIndex;
    int softKeyBase = -1;
    int softKeyOffset = -1;
    /**
     * Maps a logical soft-key index to a frame offset; 0 maps to -1, which drawSoftKeys leaves
     * undrawn.
     */
    int[] softKeyMap = {-1, 0, 1, 2, 3, 5, 0, 4};
    int menuSprites;

    private void loadMenus() {
        // Index arrays 0 and 1 hold the menu layouts and scripts.
        menuLayout = readIntArray(0);
        menuScripts = readIntArray(1);
        // Steps run from 4 down to 0; only step 4 does work, building the curve table and loading
        // the track region.
        loadStep = 4;
        while (loadStep != 0) {
            runLoadStep();
        }
    }

    /**
     * Loads menu sprites, palette and images, allocates room for 50 items and 30 stack entries,
     * and opens the first menu; resetMenu undoes this.
     */
    private void initMenuState() {
        dirtyFlags = 0;
        pageReady = false;
        menuStarted = false;
        gcNow();
        resetSpritePacks();
        menuSprites = addSpritePack("/15");
        addPaletteFile("/21", 256);
        loadPalettes();
        loadSpritePacks();
        loadImages();
        setSoftKeys(menuSprites, menuSprites, 2, (menuSprites & ~0xffff) >> 16);
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemIds = new short[50];
        itemTexts = new String[50];
        menuRows = 0;
        itemCount = 0;
        navStack = new int[30];
        // savedSelections is allocated only the first time, so selections survive a return from a
        // race.
        if (!initDone) {
            savedSelections = new int[20];
        }
        titleImage = loadImage("/18");
        loadMenus();
        initDone = true;
        gcNow();
        System.gc();
        pendingMenu = Integer.MIN_VALUE;
        stackDepth = 0;
        // While no language has been chosen, the root menu is pushed and the language menu opened,
        // so going back from it returns to the root.
        if (saveData[7] == 0) {
            pushStack(Integer.MIN_VALUE);
            pendingMenu = MENU_LANGUAGE;
        }
        if (pendingMenu == Integer.MIN_VALUE) {
            enterMenu(Integer.MIN_VALUE, 0);
        } else {
            enterMenu(pendingMenu, -1);
        }
        System.gc();
    }

    private void resetMenu() {
        pageReady = false;
        titleImage = null;
        hintImage = null;
        requestStop();
        clearMenu();
        itemIds = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemTexts = null;
        navStack = null;
        menuLayout = null;
        menuScripts = null;
        gcNow();
        resetSpritePacks();
        System.gc();
    }

    /**
     * Returns 1 to exit, 3 to start play, and 0 to stay in the menus; runLoop acts on these
     * values.
     */
    private byte updateMenu() {
        // readyFlag is false while an idle timer from setIdleTimer runs, so menu input is ignored
        // until it expires.
        if (!readyFlag) {
            return 0;
        }
        pageReady = true;
        // The first ready call only clears keys and starts the menu music at the root or language
        // menu, so a key still down from before does not act at once.
        if (!menuStarted) {
            menuStarted = true;
            keysHeld = 0;
            keysPressed = 0;
            if (stackDepth == 0 || pendingMenu == MENU_LANGUAGE) {
                requestPlay(1);
                pendingMenu = Integer.MIN_VALUE;
            }
            return 0;
        }
        // A layout with flag 0x100 leaves the menus: the session bytes 113 to 115 set by scripts
        // become the game modes, championship resumes at the level in saveData[9], and play begins
        // in state 11 with action 2, which loads the level after a 3-second idle timer.
        if ((menuFlags & 0x100) != 0) {
            setIdleTimer(3000);
            gameMode = saveData[113];
            subMode = saveData[114];
            subSubMode = saveData[115];
            if (gameMode == 2) {
                savedLevel = saveData[9];
            }
            createOverlayImages();
            state = 11;
            nextState = 0;
            stateAction = 2;
            return 3;
        }
        if ((menuFlags & 2) != 0) {
            // Text pages scroll by whole rows; rows are lineHeight * 248 >> 8 high and 113 /
            // rowHeight rows are visible. Example: line height 16 gives rows of 15 and 7 visible
            // rows, so a 10-row page scrolls down to -3.
            if ((keysPressed & 2) != 0 && scrollOffset > -(menuRows - 113 / (getLineHeight() * 248 >> 8))) {
                scrollOffset--;
                dirtyFlags |= 0xffff;
            }
            if ((keysPressed & 1) != 0 && scrollOffset < 0) {
                scrollOffset++;
                dirtyFlags |= 0xffff;
            }
        }
        if ((menuFlags & 4) != 0) {
            // In slider mode 1 the slider picks the level, so savedLevel follows it and the page
            // is rebuilt with that level's image and time.
            if ((keysPressed & 8) != 0 && sliderValue < sliderMax) {
                sliderValue++;
                dirtyFlags |= 0xffff;
                if (sliderMode == 1) {
                    savedLevel = (byte) (sliderValue & 0x7f);
                    refreshLevelSelect();
                }
            }
            if ((keysPressed & 4) != 0 && sliderValue > 0) {
                sliderValue--;
                dirtyFlags |= 0xffff;
                if (sliderMode == 1) {
                    savedLevel = (byte) (sliderValue & 0x7f);
                    refreshLevelSelect();
                }
            }
        }
        // List menus wrap around at both ends.
        if ((menuFlags & 1) != 0) {
            if ((keysPressed & 2) != 0) {
                setItemFlag(0, selectedIndex);
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                setItemFlag(1, selectedIndex);
            }
            if ((keysPressed & 1) != 0) {
                setItemFlag(0, selectedIndex);
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
                setItemFlag(1, selectedIndex);
            }
        }
        // With flag 8 only the last two items are selectable and the keys alternate between them.
        // Example: five items: down from 4 goes to 3, up from 3 goes to 4.
        if ((menuFlags & 8) != 0) {
            if ((keysPressed & 2) != 0) {
                setItemFlag(0, selectedIndex);
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 2;
                }
                setItemFlag(1, selectedIndex);
            }
            if ((keysPressed & 1) != 0) {
                setItemFlag(0, selectedIndex);
                selectedIndex--;
                if (selectedIndex < itemCount - 2) {
                    selectedIndex = itemCount - 1;
                }
                setItemFlag(1, selectedIndex);
            }
        }
        // Select runs the script named by the selected item's id; scripts report through
        // saveData[118], where 2 means a language was picked, taken as the selected row, and 6
        // means exit.
        if ((menuFlags & 0x4000) != 0 && (keysPressed & 0x10000030) != 0) {
            saveData[118] = 0;
            int index = selectedIndex;
            runScript(itemIds[selectedIndex], menuScripts);
            switch (saveData[118]) {
                case 2:
                    instance.saveData[6] = (byte) (index & 0xf);
                    saveData[7] = 1;
                    // The language choice is saved at once and the texts reloaded before the same
                    // menu is rebuilt in the new language.
                    writeRecord("S", saveData, 113);
                    loadTexts(instance.saveData[6]);
                    enterMenu(menuId, -1);
                    return 0;
                case 6:
                    return 1;
                default:
                    break;
            }
        }
        // Back opens menu 0x8000000B while no language is chosen or at the root, and otherwise
        // pops the navigation stack.
        if ((menuFlags & 0x8000) != 0 && (keysPressed & 0x20000000) != 0) {
            if (saveData[7] == 0) {
                enterMenu(0x8000000B, 1);
                return 0;
            }
            if (stackDepth != 0) {
                enterMenu(0, 2);
                return 0;
            }
            enterMenu(0x8000000B, 1);
            return 0;
        }
        return 0;
    }

    /**
     * navStack holds 30 entries and depth is not checked here.
     */
    private void pushStack(int value) {
        navStack[stackDepth++] = value;
    }

    /**
     * Opens a menu; mode 0 resets the stack, 1 pushes the current menu, 2 goes back.
     */
    private void enterMenu(int menu, int mode) {
        clearMenu();
        switch (mode) {
            case 0:
                stackDepth = 0;
                break;
            case 1:
                savedSelections[currentMenu] = selectedIndex;
                // Pushed ids carry the top bit, the form menu ids take in the layout list, so a
                // later pop can be looked up directly.
                navStack[stackDepth++] = currentMenu | 0x80000000;
                break;
            case 2:
                savedSelections[currentMenu] = selectedIndex;
                menu = navStack[--stackDepth];
                break;
            default:
                break;
        }
        int pos = 0;
        // The layout is a flat list of menu id, header word and item words ending with -1,
        // searched from the start; the menu id must be present.
        while (pos < menuLayout.length && menuLayout[pos++] != menu) {
        }
        // The header holds flags in its low 16 bits, a start selection or slider count in bits 16
        // to 19, and a save slot or slider mode in bits 20 to 23.
        int header = menuLayout[pos++];
        menuFlags = header & 0xffff;
        if ((menuFlags & 0x800) != 0) {
            // Flag 0x800 raises the font height cap from 8 to 14 pixels.
            setTextStyle(null, 64, Integer.MIN_VALUE, -2147483634, 16777215, 0);
        } else {
            setTextStyle(null, 64, Integer.MIN_VALUE, -2147483640, 16777215, 0);
        }
        int entry;
        while ((entry = menuLayout[pos++]) != -1) {
            // Item words hold the script id in bits 0 to 9, the text id in bits 10 to 18, a
            // parameter in bits 19 to 25 and a kind in bits 26 to 28.
            itemIds[itemCount] = (short) (entry & 0x3ff);
            itemFlags[itemCount] = 0;
            addMenuItem(itemCount, entry);
            itemCount++;
        }
        currentMenu = menu & 0x7fffffff;
        menuId = menu;
        scrollOffset = 0;
        selectedIndex = 0;
        // For lists, scrollOffset is a pixel offset that centres the items in the 113-pixel area
        // below y 24, with items lineHeight * 272 >> 8 apart. Example: line height 16 gives
        // 17-pixel items; 4 items give (113 - 68) / 2 + 24 = 46.
        if ((menuFlags & 9) != 0) {
            scrollOffset = (113 - (getLineHeight() * 272 >> 8) * itemCount) / 2 + 24;
            for (int i = 0; i < itemCount; i++) {
                itemY[i] = (short) ((getLineHeight() * 272 >> 8) * i);
            }
            // A start value of 15 restores the last selection, 14 reads it from the save byte
            // named in bits 20 to 23, and any other value is the index itself.
            int start = (header & 0xf0000) >> 16;
            if ((menuFlags & 1) != 0) {
                if (start == 15) {
                    selectedIndex = savedSelections[currentMenu];
                } else if (start == 14) {
                    selectedIndex = saveData[(header & 0xf00000) >> 20];
                } else {
                    selectedIndex = start;
                }
            }
            if ((menuFlags & 8) != 0) {
                selectedIndex = itemCount - 2;
            }
            setItemFlag(1, selectedIndex);
        }
        // A text page shorter than the visible rows is shifted down by 112/256 of the spare rows.
        // Example: 7 visible rows and 3 used give 4 * 112 >> 8 = 1 row.
        if ((menuFlags & 2) != 0 && menuRows < 113 / (getLineHeight() * 248 >> 8)) {
            scrollOffset = (113 / (getLineHeight() * 248 >> 8) - menuRows) * 112 >> 8;
        }
        hintImage = null;
        if ((menuFlags & 4) != 0) {
            // The header count is the number of slider positions, so the highest value is one
            // less.
            sliderMax = ((header & 0xf0000) >> 16) - 1;
            sliderMode = (header & 0xf00000) >> 20;
            // Only a push resets the slider value; going back keeps the value it had.
            if (mode == 1) {
                if (sliderMode == 1) {
                    sliderValue = savedLevel;
                } else {
                    sliderValue = 0;
                }
            }
            if (sliderMode == 1) {
                // While the last level is still locked the slider stops one position short of it.
                if (levelUnlocked[levelUnlocked.length - 1] == 0) {
                    sliderMax--;
                }
                refreshLevelSelect();
            }
        }
        dirtyFlags |= 0xffff;
    }

    private void clearMenu() {
        while (itemCount > 0) {
            itemCount--;
            itemIds[itemCount] = 0;
            itemFlags[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
        menuRows = 0;
    }

    /**
     * Rebuilds the level selection page for the current slider value.
     */
    private void refreshLevelSelect() {
        // Builds three items by hand: a title at y 14, the level name at y 96 and, at y 119,
        // either the locked text or the level's best time.
        clearMenu();
        hintImage = null;
        if (sliderValue < levelImagePaths[sliderMode].length) {
            hintImage = loadImage(levelImagePaths[sliderMode][sliderValue]);
        }
        hintY = 55;
        addMenuItem(itemCount, 18432);
        itemY[itemCount] = 14;
        itemCount++;
        // The shift binds after the addition, so the level name is text 68 plus the slider value,
        // placed in the text-id bits.
        addMenuItem(itemCount, 68 + sliderValue << 10);
        itemY[itemCount] = 96;
        itemCount++;
        // A locked level removes the select flag, so the select key does nothing on it.
        if (levelUnlocked[sliderValue] == 0) {
            menuFlags &= ~0x4000;
            itemTexts[itemCount] = getText(13);
        } else {
            menuFlags |= 0x4000;
            // Times are milliseconds shown as minutes, seconds and tenths. Example: 83456 shows
            // 1'23''4, and 65000 shows 1'05''0 thanks to the padding zero.
            int time = bestTimes[(instance.saveData[8] >> 1) - 1][sliderValue];
            itemTexts[itemCount] = new StringBuffer().append(Integer.toString(time / 60000)).append("'")
                    .append(time % 60000 < 10000 ? "0" : "").append(Integer.toString(time % 60000 / 1000)).append("''")
                    .append(Integer.toString(time % 1000 / 100)).toString();
        }
        itemX[itemCount] = (short) getItemX(itemTexts[itemCount]);
        itemY[itemCount] = 119;
        itemCount++;
        selectedIndex = 0;
        // Select on this page runs script 24 through item 0.
        itemIds[selectedIndex] = 24;
    }

    private void addMenuItem(int index, int entry) {
        int textId = (entry & 0x7fc00) >> 10;
        int param = (entry & 0x3f80000) >> 19;
        // Kind 1 hides the item while session byte 113 plus param is zero; the decrement cancels
        // the increment the caller makes after this returns.
        if ((entry & 0x1c000000) == 67108864 && saveData[113 + param] == 0) {
            itemCount--;
            return;
        }
        // Text pages, sliders and two-item lists wrap the text at 124 pixels, or 125 when centred,
        // and each wrapped line becomes its own item; the final decrement leaves the caller's
        // increment to count the last line.
        if ((menuFlags & 0xe) != 0) {
            int width = 124;
            if ((menuFlags & 0x10) != 0) {
                width = 125;
            }
            String text = getText(textId);
            // Text 56 is formatted with a title, a version, a name and the Support application
            // property.
            if (textId == 56) {
                text = formatText(text, new Object[]{"Race Game", "1.0.0", "Example Games TM",
                        instance.midlet.getAppProperty("Support")});
            }
            String[] lines = wrapText(text, width, 2);
            for (int i = 0; i < lines.length; i++) {
                itemTexts[itemCount] = lines[i];
                itemX[itemCount] = (short) getItemX(itemTexts[itemCount]);
                // Rows start below a top margin of 24 pixels plus half the space left over by
                // whole rows, plus one row. Example: rows of 15 fit 7 in 113 with 8 left, so row 0
                // lands at 24 + 4 + 15 = 43.
                itemY[itemCount] = (short) (menuRows * (getLineHeight() * 248 >> 8)
                        + (24 + (113 - 113 / (getLineHeight() * 248 >> 8) * (getLineHeight() * 248 >> 8)) / 2 + (getLineHeight() * 248 >> 8)));
                itemCount++;
                menuRows++;
            }
            itemCount--;
        }
        if ((menuFlags & 1) != 0) {
            // Kind 2 appends the text numbered 50 plus the setting value, so value 1 shows text
            // 51; kind 3 appends the setting as a number.
            switch (entry & 0x1c000000) {
                case 134217728:
                    itemTexts[index] = new StringBuffer().append(getText(textId)).append("  ").append(getText(50 + saveData[param])).toString();
                    break;
                case 201326592:
                    itemTexts[index] = new StringBuffer().append(getText(textId)).append("  ").append(Integer.toString(saveData[param]))
                            .toString();
                    break;
                default:
                    itemTexts[index] = getText(textId);
                    break;
            }
            itemX[index] = (short) getItemX(itemTexts[index]);
        }
        dirtyFlags |= 0xffff;
    }

    /**
     * Flag 0x10 centres the text on the 128-pixel screen, flag 0x20 puts it at x 2, and otherwise
     * it ends 2 pixels from the right edge.
     */
    private int getItemX(String s) {
        if ((menuFlags & 0x10) != 0) {
            return 128 - measureText(s) >> 1;
        }
        if ((menuFlags & 0x20) != 0) {
            return 2;
        }
        return 126 - measureText(s);
    }

    /**
     * Runs the menu script with the given id.
     */
    private byte runScript(int id, int[] script) {
        // A script starts at the word equal to its id and runs to -1. Each word carries an opcode
        // in the top nibble, a save slot in bits 8 to 15, a value in bits 0 to 7 and an argument
        // in the low 28 bits; the id word itself has a zero opcode and does nothing.
        int depth = 0;
        // Opcode 1 opens a condition testing saveData[slot] against value, 2 flips to the else
        // part if the enclosing block is active, and 3 closes the block; nesting goes at most 10
        // levels deep.
        boolean[] conditions = new boolean[10];
        for (int i = 0; i < 10; i++) {
            conditions[i] = true;
        }
        boolean active = true;
        for (int pos = 0; pos < script.length; pos++) {
            // Returns 0 after running a matching script and -1 when no word matches the id.
            if (script[pos] == id) {
                for (; script[pos] != -1; pos++) {
                    int arg = script[pos] & 0xfffffff;
                    int slot = (script[pos] & 0xff00) >> 8;
                    byte value = (byte) (script[pos] & 0xff);
                    int op;
                    switch (op = script[pos] & 0xf0000000) {
                        case 0x10000000:
                            conditions[depth++] = active;
                            if (active) {
                                active = saveData[slot] == value;
                            }
                            break;
                        case 0x20000000:
                            if (conditions[depth - 1]) {
                                active = !active;
                            }
                            break;
                        case 0x30000000:
                            depth--;
                            active = conditions[depth];
                            break;
                        default:
                            break;
                    }
                    // Actions run only while every open condition holds.
                    if (active) {
                        switch (op) {
                            case 0x80000000:
                                enterMenu(0, 2);
                                break;
                            case 0x90000000:
                                // Drops arg levels from the navigation stack, never below zero, so
                                // a later back returns further up.
                                stackDepth -= arg;
                                if (stackDepth < 0) {
                                    stackDepth = 0;
                                }
                                break;
                            case 0xA0000000:
                                // Replaces the selected item's text with text arg, which the shift
                                // moves into the text-id bits.
                                addMenuItem(selectedIndex, arg << 10);
                                break;
                            case 0xB0000000:
                                requestPlay(1);
                                break;
                            case 0xC0000000:
                                requestStop();
                                break;
                            case 0xD0000000:
                                vibrate(333);
                                break;
                            case 0x40000000:
                                return 0;
                            case 0x50000000:
                                // Sets a save byte; only bytes below 113 are written to the
                                // record, as session bytes are not stored.
                                saveData[slot] = value;
                                if (slot < 113) {
                                    writeRecord("S", saveData, 113);
                                }
                                break;
                            case 0x60000000:
                                saveData[slot] = saveData[value];
                                break;
                            case 0x70000000:
                                // Opens submenu slot, pushing the current menu so back returns to
                                // it.
                                enterMenu(slot | 0x80000000, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Bit 0x80 of an item's flags marks the highlighted row that drawMenu paints a bar behind.
     */
    private void setItemFlag(int mode, int index) {
        if (mode == 0) {
            itemFlags[index] &= ~0x80;
            dirtyFlags |= 0xffff;
            return;
        }
        if (mode == 1) {
            itemFlags[index] |= 0x80;
            dirtyFlags |= 0xffff;
            return;
        }
    }

    /**
     * The font is set again here because drawing other screens may have changed it since
     * enterMenu.
     */
    private void drawMenu(Graphics graphics) {
        if ((menuFlags & 0x800) != 0) {
            setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483634, 16777215, 0);
        } else {
            setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483640, 16777215, 0);
        }
        int rowHeight = getLineHeight() * 248 >> 8;
        int itemHeight = getLineHeight() * 272 >> 8;
        for (int i = 0; i < itemCount; i++) {
            // A text-page row is drawn when, after scrolling by whole rows, it lies inside the
            // window of visible rows below the top margin; it is drawn one row up, left-aligned
            // and vertically centred.
            if ((menuFlags & 2) != 0 && itemY[i] + scrollOffset * rowHeight < 113 / rowHeight * rowHeight
                    + (24 + (113 - 113 / rowHeight * rowHeight) / 2 + rowHeight) - 1
                    && itemY[i] + scrollOffset * rowHeight
                    >= 24 + (113 - 113 / rowHeight * rowHeight) / 2 + rowHeight - 1) {
                drawText(graphics, itemTexts[i], itemX[i], itemY[i] + scrollOffset * rowHeight - rowHeight, 6);
            }
            // Lists and sliders draw each item at its pixel offset, with a two-tone bar behind the
            // highlighted one, centred on the item.
            if ((menuFlags & 0xd) != 0) {
                String text = itemTexts[i];
                short x = itemX[i];
                if ((itemFlags[i] & 0x80) != 0) {
                    graphics.setClip(0, 0, 128, 149);
                    graphics.setColor(8416000);
                    drawBar(graphics, 2, itemY[i] + scrollOffset - (itemHeight * 128 >> 8), 124, itemHeight, 2);
                    graphics.setColor(10103829);
                    drawBar(graphics, 2, itemY[i] + scrollOffset - (itemHeight * 128 >> 8), 123, itemHeight - 1, 2);
                }
                drawText(graphics, text, x, itemY[i] + scrollOffset, 6);
            }
        }
        // The hint image is centred horizontally and on hintY, with the clip set to its bounds and
        // then restored.
        if ((menuFlags & 4) != 0 && hintImage != null) {
            graphics.setClip(128 - hintImage.getWidth() >> 1, hintY - (hintImage.getHeight() >> 1), hintImage.getWidth(), hintImage.getHeight());
            graphics.drawImage(hintImage, 128 - hintImage.getWidth() >> 1, hintY - (hintImage.getHeight() >> 1), 0);
            graphics.setClip(0, 0, 128, 149);
        }
    }

    private void drawFrame(Graphics graphics) {
        // Nothing is drawn until updateMenu has run once with readyFlag set.
        if (!pageReady) {
            return;
        }
        if (menuStarted) {
            setClipBounds(0, 0, 128, 149);
            // After showNotify, forceRedraw repaints every part, since the screen contents cannot
            // be relied on after hiding.
            if (forceRedraw) {
                dirtyFlags = 0xffff;
            }
            // At the root or before a language is chosen, the back key shows soft-key index 3
            // instead of 2.
            int soft = stackDepth == 0 || saveData[7] == 0 ? 1 : 0;
            graphics.setClip(0, 0, 128, 149);
            if ((dirtyFlags & 1) == 1) {
                dirtyFlags &= ~1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 149);
                graphics.drawImage(titleImage, 0, 0, 0);
            }
            if ((dirtyFlags & 4) == 4) {
                dirtyFlags &= ~4;
                drawMenu(graphics);
            }
            if ((dirtyFlags & 2) == 2) {
                dirtyFlags &= ~2;
                int leftIdx = 0;
                int rightIdx = 0;
                if ((menuFlags & 2) != 0) {
                    // Arrows show only in the directions where scrolling or sliding is still
                    // possible.
                    if (scrollOffset < 0) {
                        drawSpriteAt(graphics, 54, 139, ((menuSprites & ~0xffff) >> 16) + 3, 0);
                    }
                    if (scrollOffset > -(menuRows - 113 / (getLineHeight() * 248 >> 8))) {
                        drawSpriteAt(graphics, 64, 139, ((menuSprites & ~0xffff) >> 16) + 4, 0);
                    }
                }
                if ((menuFlags & 4) != 0) {
                    if (sliderValue > 0) {
                        drawSpriteAt(graphics, 54, 139, ((menuSprites & ~0xffff) >> 16) + 5, 0);
                    }
                    if (sliderValue < sliderMax) {
                        drawSpriteAt(graphics, 64, 139, ((menuSprites & ~0xffff) >> 16) + 6, 0);
                    }
                }
                if ((menuFlags & 0x4000) != 0) {
                    leftIdx = 1;
                }
                if ((menuFlags & 0x8000) != 0) {
                    rightIdx = 2;
                    if (soft != 0) {
                        rightIdx = 3;
                    }
                }
                // The first argument is drawn at x 94 and the second at x 0, so the select icon
                // appears on the right and the back icon on the left.
                setSoftIndices(softKeyMap[leftIdx], softKeyMap[rightIdx]);
                drawSoftKeys(graphics);
            }
        }
    }

    /**
     * Fills a bar with slanted ends.
     */
    private static void drawBar(Graphics graphics, int x, int y, int w, int h, int slope) {
        // Draws slope rectangles, each one row lower, two pixels shorter and two wider, so the
        // corners step inward. Example: x 2, w 124, h 17, slope 2 give rectangles at x 3 width 122
        // height 17 and x 2 width 124 height 15.
        x--;
        w += 2;
        int barX = x + slope;
        int barW = w - (slope << 1);
        for (int i = 0; i < slope; i++) {
            graphics.fillRect(barX, y, barW, h);
            h -= 2;
            barW += 2;
            barX--;
            y++;
        }
    }

    /**
     * Hides both soft keys and records the sprite set and frame offset that drawSoftKeys adds to
     * each index.
     */
    private void setSoftKeys(int spriteSet, int spriteSet2, int count, int offset) {
        softLeftIndex = -1;
        softRightIndex = -1;
        softKeyBase = spriteSet;
        softKeyOffset = offset;
    }

    private void setSoftIndices(int right, int left) {
        softRightIndex = right;
        softLeftIndex = left;
    }

    private void drawSoftKeys(Graphics g) {
        // A negative index leaves that side blank.
        if (softLeftIndex >= 0) {
            drawSpriteAt(g, 0, 137, ((softKeyBase & ~0xffff) >> 16) + (softKeyOffset + softLeftIndex), 0);
        }
        if (softRightIndex >= 0) {
            drawSpriteAt(g, 94, 137, ((softKeyBase & ~0xffff) >> 16) + (softKeyOffset + softRightIndex), 0);
        }
    }

    /**
     * Race state.
     */
    public static final byte[][] speedTables = new byte[][]{
        {3, 3, 3, 2, 2, 1, 1, 1, 1},
        {3, 3, 3, 3, 3, 3, 4, 4, 4},
        {3, 3, 3, 4, 5, 6, 7, 8, 9},
        {3, 4, 5, 6, 8, 10, 12, 15, 17},
        {3, 5, 8, 11, 15, 19, 21, 22, 23},
        {3, 3, 3, 4, 4, 4, 4, 5, 5},
        {1, 2, 2, 3, 3, 3, 3, 4, 4}
    };
    /**
     * Points for each finishing place, with index 0 for the winner, added to each car's score
     * after a championship race.
     */
    public byte[] placePoints;
    public short[] paletteA;
    /**
     * Four bytes per level, described where updateCamera uses them.
     */
    public byte[] seamTable;
    public short[] paletteB;
    public short[] paletteC;
    public short[] paletteD;
    /**
     * Grid start x and y per level, and per-slot x and y offsets from that start for slots 1 and
     * up.
     */
    private short[] gridStarts;
    private short[] gridOffsets;
    public static Graphics mainGraphics;
    /**
     * The map is 16 columns by 32 rows of 64-pixel blocks, 1024 by 2048 pixels, which is why
     * positions wrap at those sizes; each byte names one block.
     */
    public static byte[] tileIndexBytes = new byte[512];
    /**
     * Track path data loaded by loadPath: four shorts per point and four control shorts per
     * segment.
     */
    public static short[] pathPoints = new short[224];
    public static short[] pathControls = new short[224];
    public static short pathPointCount;
    /**
     * 64 cells per block, eight by eight, each short holding a rotation in bits 5 to 7 and a tile
     * index in bits 8 to 15.
     */
    public static short[] tileMap = new short[5376];
    short[] tileAttributes;
    public static Image[] tileImages;
    public static Graphics backBuffer;
    public static Graphics frontBuffer;
    public static Image bufferImage;
    public static Image otherBufferImage;
    public static Graphics drawBuffer;
    public static Graphics otherBuffer;
    public static Image scrollImage;
    public static Image scrollImage2;
    public static byte pauseState;
    public static byte pauseRow;
    public static byte lapCount;
    public static byte sceneFlag;
    public static byte levelIndex;
    public static byte gameMode;
    public static byte subMode;
    public static byte subSubMode;
    /**
     * Twenty steps of four cubic Bezier weights each, built by buildCurveTable.
     */
    public static int[] curveTable = new int[80];
    public static short splitTimer;
    public static short splitPhase;
    public static int splitTime;
    /**
     * Six cars; Car.activeCount says how many take part in the current race.
     */
    public static Car[] cars = new Car[6];
    public static boolean needsFullRedraw;
    public static boolean needsRedraw;
    public static int camX;
    public static int camY;
    public static int prevCamX;
    public static int prevCamY;
    public static byte[] trackRegionBytes;
    public static short[] trackRegionShorts;
    public static byte flashCounter;
    public static byte flashFlags;
    public static byte carIndex;
    public static byte speedLimit;
    public static byte colorMode;
    public Image loadingImage = null;
    public static short[] directionFrames = new short[]{4, 6, 3, 6, 2, 6, 1, 6, 0, 6, 1, 7, 2, 7, 3, 7, 4, 3, 3, 3, 2, 3, 1, 3, 0, 3, 1, 2, 2, 2, 3,
            2, 4, 6, 3, 6, 2, 6, 1, 6, 0, 6, 1, 7, 2, 7, 3, 7, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0, 1, 1, 2, 1, 3, 1};
    /**
     * Twenty-two ints read by initGame from a fixed offset in a resource.
     */
    public static int[] menuValues = new int[22];
    /**
     * Play states used by paintState and changeState: 2 loading, 3 level intro, 4 race, 5 unlock
     * panel, 7 start, 8 championship end panel, 9 results, 11 splash between menus and play.
     */
    public static byte state;
    public static byte nextState;
    public static byte stateAction;
    public static boolean stateChanged;
    private byte loadStep;
    /**
     * Frames since the last state change; several screens time sounds, lights and redraws from it.
     */
    public static int frameCounter;
    /**
     * Last digits drawn on the HUD; a digit is redrawn only when it changes, and -1 forces a
     * redraw.
     */
    private byte shownTenths;
    private byte shownTenSeconds;
    private byte shownSeconds;
    private byte shownMinutes;
    private byte shownPlace;
    private byte gaugeLevel;
    private byte playerRow;
    public static byte savedLevel;
    private byte tileRotation;
    /**
     * Shift of the previous frame inside the new buffer and the part that stays valid after
     * scrolling.
     */
    private int bufDX;
    private int bufDY;
    private int viewH;
    private int viewW;
    /**
     * Screen offset, count and map position of the tile strips that scrolling uncovered.
     */
    private int tileOffX;
    private int tileCountX;
    private int srcTileX;
    private int tileOffY;
    private int tileCountY;
    private int srcTileY;
    private int deltaX;
    private int deltaY;
    private int camMapX;
    private int camMapY;
    private Image leftBar;
    private Image rightBar;
    private Image topBar;
    private Image bottomBar;
    private boolean needsHud;
    /**
     * Maps the 3-bit cell rotation from tileMap to the transform passed to drawRegion.
     */
    public short[] tileRotationMap = {0, 2, 1, 3, 6, 7, 4, 5};
    private short viewOffX;
    private short viewOffY;
    private boolean newRecord;
    /**
     * Sprite set id for each car, filled by enterLevel.
     */
    int[] carSprites;
    Image levelImage = null;
    int rank;
    int rankTime;
    int hudSprites;
    int playerSprites;
    int rivalSpritesC;
    int rivalSpritesB;
    int rivalSpritesA;
    int carPalettes;
    Image bannerImage;
    Image gaugeImage;
    Image backgroundImage = null;

    /**
     * Drawing order matters: the track first, then the cars clipped to the 120 by 120 view at (4,
     * 23), then black bars over the view's border, then flash, lights, banners and HUD on top.
     */
    private void drawRaceScene(Graphics g) {
        drawTrack(g);
        setClipBounds(4, 23, 120, 120);
        g.setClip(4, 23, 120, 120);
        for (int i = 0; i < Car.activeCount; i++) {
            cars[i].drawSprite();
            cars[i].render();
        }
        g.setClip(0, 0, 128, 149);
        g.drawImage(leftBar, 0, 23, 20);
        g.drawImage(rightBar, 124, 23, 20);
        g.drawImage(topBar, 0, 17, 20);
        g.drawImage(bottomBar, 0, 143, 20);
        // The flash square behind the player icon is blue, or in colour mode red with green fading
        // as flashCounter rises. Example: flashCounter 1 gives green 230, so 0xFFE600; the counter
        // stops at 10, where green is 5.
        if (Car.countdown == 0 && cars[0].spinTimer == 0 && flashCounter != 0) {
            int color = 0x0088FF;
            if (colorMode != 0) {
                color = 0xFF0000 | 255 - 25 * flashCounter << 8;
            }
            g.setColor(color);
            g.setClip(55, 77, 17, 17);
            g.fillRect(55, 77, 17, 17);
            drawSpriteAt(mainGraphics, 52, 74, ((hudSprites & ~0xffff) >> 16) + (28 + (carIndex >> 2)), paletteB[carIndex]);
            flashCounter++;
            if (flashCounter > 10) {
                flashCounter = 10;
            }
        }
        if (frameCounter < 34) {
            // start lights
            byte lit = 4;
            // From frame 4 one more light changes every 6 frames: lit drops from 3 at frames 4 to
            // 9 down to 0 at frames 22 to 27; lights with an index below lit use sprite 4 and the
            // rest sprite 5.
            if (frameCounter >= 4 && frameCounter <= 27) {
                lit = (byte) (4 - ((frameCounter - 4) / 6 + 1));
            }
            for (int i = 0; i < 4; i++) {
                drawSpriteAt(mainGraphics, 48 + i * 8, 23, ((instance.hudSprites & ~0xffff) >> 16) + (4 + (i < lit ? 0 : 1)), 0);
            }
        } else if (Car.countdown > 50) {
            // After the race, while countdown is above 50, a banner shows; between 31 and 50 a
            // race with subMode 0 shows the best lap time instead.
            if (subMode == 1) {
                drawTitleBanner(getText(28), g, 0xffdd00, (short) (83 - getLineHeight() / 2));
            } else {
                drawTitleBanner(new StringBuffer().append(getText(16)).append(" ").append(getText(17)).toString(), g, 0xffdd00,
                        (short) (83 - getLineHeight() / 2));
            }
        } else if (Car.countdown > 30 && Car.countdown <= 50 && subMode == 0) {
            drawTitleBanner(getText(36), g, 0xffdd00, (short) (68 - getLineHeight() / 2));
            String zero = cars[0].bestLapTime % 60000 < 10000 ? "0" : "";
            drawTitleBanner(new StringBuffer().append(Integer.toString(cars[0].bestLapTime / 60000)).append("'").append(zero)
                    .append(Integer.toString(cars[0].bestLapTime % 60000 / 1000)).append("''")
                    .append(Integer.toString(cars[0].bestLapTime % 1000 / 100)).toString(), g, 0xffffff,
                    (short) (98 - getLineHeight() / 2));
        }
        // The top banner is drawn once after setup or a forced redraw, and its cached digits are
        // reset so they are drawn again.
        if (needsHud) {
            drawHudTop(g);
            needsHud = false;
        }
        if (needsRedraw) {
            drawDigit(Car.activeCount, (short) 120, (short) 4);
            needsRedraw = false;
        }
        drawHudBottom(g);
        if (pauseState != 0) {
            drawPauseBox(g);
        }
    }

    /**
     * Resetting the cached values to -1 makes drawHudBottom redraw every digit after the banner
     * has covered them.
     */
    private void drawHudTop(Graphics g) {
        g.setClip(0, 0, 128, 17);
        setClipBounds(0, 0, 128, 17);
        g.drawImage(bannerImage, 0, 0, 0);
        drawDigit(lapCount, (short) 62, (short) 8);
        drawDigit(Car.activeCount, (short) 28, (short) 8);
        shownTenths = -1;
        shownTenSeconds = -1;
        shownSeconds = -1;
        shownMinutes = -1;
        shownPlace = -1;
    }

    private void drawHudBottom(Graphics g) {
        setClipBounds(0, 0, 128, 149);
        int scaledSpeed;
        // Speeds below 1024 are treated as 1024, so the gauge target never goes below zero.
        if ((scaledSpeed = cars[0].speed) < 1024) {
            scaledSpeed = 1024;
        }
        if (pauseState == 0) {
            // the gauge follows the speed by at most two steps per frame
            byte gaugeStep = (byte) ((scaledSpeed - 1024) * 50 / (cars[0].maxSpeed - 1024) - gaugeLevel);
            // dir carries the sign so the step can be capped at 2 by size alone.
            int dir = 1;
            if (gaugeStep < 0) {
                gaugeStep = (byte) -gaugeStep;
                dir = -1;
            }
            if (gaugeStep > 2) {
                gaugeStep = 2;
            }
            // gaugeLevel runs from 0 to 50. Example: maxSpeed 3072 and speed 2048 give a target of
            // 25, reached in steps of 2.
            gaugeLevel += gaugeStep * dir;
        }
        // The gauge stays empty during the start lights.
        if (frameCounter < 34) {
            gaugeLevel = 0;
        }
        byte lap;
        // Lap 0 is shown as 1, and the shown lap never exceeds lapCount.
        if ((lap = cars[0].lap == 0 ? (byte) 1 : cars[0].lap) > lapCount) {
            // Keeps the shown lap at or below lapCount.
            lap = lapCount;
        }
        drawDigit(lap, (short) 49, (short) 8);
        byte rankIdx;
        // The player's place is its index in Car.order, redrawn only when it changes.
        for (rankIdx = 0; rankIdx < Car.activeCount && Car.order[rankIdx] != 0; rankIdx++) {
        }
        if (rankIdx != shownPlace) {
            drawDigit((byte) (rankIdx + 1), (short) 15, (short) 8);
            shownPlace = rankIdx;
        }
        // During the end countdown the last lap time is shown instead of the running lap.
        int shown = cars[0].lapTime;
        if (Car.countdown != 0) {
            shown = cars[0].lastLapTime;
        }
        // In race modes a lap's time shows while splitTimer runs down, then the gap to the car
        // ahead for 12 frames, then the gap to the car behind, if it is on the same lap, and
        // finally glyph 12. During the first 6 frames of each gap the time blinks on even frames.
        if (splitTimer != 0) {
            // In race modes the split display runs through the phases set here and the blanking
            // rule at the end.
            if (gameMode != 0) {
                if (splitPhase == 0) {
                    splitTimer--;
                    splitTime = cars[0].lastLapTime;
                    if (splitTimer == 0) {
                        if (shownPlace != 0) {
                            // The gap to the car one place ahead, made positive.
                            splitTime = cars[Car.order[shownPlace - 1]].totalTime - cars[Car.order[shownPlace]].totalTime;
                            if (splitTime < 0) {
                                splitTime = -splitTime;
                            }
                            drawDigit((byte) 11, (short) 86, (short) 8);
                            splitPhase = 1;
                            splitTimer = 12;
                        } else if (shownPlace != Car.activeCount - 1 && cars[Car.order[shownPlace]].lap == cars[Car.order[shownPlace + 1]].lap) {
                            // The leader has no car ahead, so the gap to the car behind is shown,
                            // and only when both cars are on the same lap.
                            splitTime = cars[Car.order[shownPlace]].totalTime - cars[Car.order[shownPlace + 1]].totalTime;
                            if (splitTime < 0) {
                                splitTime = -splitTime;
                            }
                            drawDigit((byte) 10, (short) 86, (short) 8);
                            splitPhase = 2;
                            splitTimer = 12;
                        }
                    }
                } else if (splitPhase == 1) {
                    splitTimer--;
                    if (splitTimer == 0) {
                        if (shownPlace != Car.activeCount - 1 && cars[Car.order[shownPlace]].lap == cars[Car.order[shownPlace + 1]].lap) {
                            splitTime = cars[Car.order[shownPlace]].totalTime - cars[Car.order[shownPlace + 1]].totalTime;
                            if (splitTime < 0) {
                                splitTime = -splitTime;
                            }
                            drawDigit((byte) 10, (short) 86, (short) 8);
                            splitPhase = 2;
                            splitTimer = 12;
                        } else {
                            drawDigit((byte) 12, (short) 86, (short) 8);
                        }
                    }
                } else if (splitPhase == 2) {
                    splitTimer--;
                    if (splitTimer == 0) {
                        drawDigit((byte) 12, (short) 86, (short) 8);
                    }
                }
                shown = splitTime;
                // A negative value blanks the time for this frame, making the gap blink.
                if (splitPhase != 0 && splitTimer > 6 && frameCounter % 2 == 0) {
                    shown = -1;
                }
            } else if (subMode != 0) {
                shown = cars[0].lastLapTime;
                if (cars[0].finished == 0) {
                    splitTimer--;
                }
            }
        }
        // Negative times draw glyph 12 in every digit slot and reset the caches so real digits are
        // redrawn later.
        if (shown < 0) {
            drawDigit((byte) 12, (short) 93, (short) 8);
            shownMinutes = -1;
            drawDigit((byte) 12, (short) 102, (short) 8);
            shownTenSeconds = -1;
            drawDigit((byte) 12, (short) 109, (short) 8);
            shownSeconds = -1;
            drawDigit((byte) 12, (short) 120, (short) 8);
            shownTenths = -1;
        } else {
            byte mins;
            // Splits milliseconds into one minute digit, tens and units of seconds, and tenths.
            // Example: 83456 gives 1, 2, 3 and 4.
            if ((mins = (byte) (shown / 60000)) != shownMinutes) {
                drawDigit(mins, (short) 93, (short) 8);
            }
            shownMinutes = mins;
            byte tenSec;
            if ((tenSec = (byte) (shown % 60000 / 10000)) != shownTenSeconds) {
                drawDigit(tenSec, (short) 102, (short) 8);
            }
            shownTenSeconds = tenSec;
            byte sec;
            if ((sec = (byte) (shown % 60000 % 10000 / 1000)) != shownSeconds) {
                drawDigit(sec, (short) 109, (short) 8);
            }
            shownSeconds = sec;
            byte tenth;
            if ((tenth = (byte) (shown % 1000 / 100)) != shownTenths) {
                drawDigit(tenth, (short) 120, (short) 8);
            }
            shownTenths = tenth;
        }
        g.setClip(0, 0, 128, 149);
        g.drawImage(gaugeImage, 53, 2, 0);
        // covers the part of the gauge beyond the current value
        g.setColor(0);
        // Covers the gauge beyond the current level in black; level 50 shows all 67 pixels, level
        // 25 shows 33.
        g.fillRect(53 + (gaugeLevel << 1) * 67 / 100, 2, 67 - (gaugeLevel << 1) * 67 / 100, 2);
    }

    /**
     * Glyphs 0 to 9 of the HUD set follow frame 6; values 10 to 12 give the extra marks used by
     * the split display.
     */
    private void drawDigit(byte digit, short x, short y) {
        drawSpriteAt(mainGraphics, x, y, ((instance.hudSprites & ~0xffff) >> 16) + (6 + digit), 0);
    }

    /**
     * Finishing level 5 shows a different pair of lines from the other levels.
     */
    private void drawUnlockPanel(Graphics g) {
        String line1;
        String line2;
        if (levelIndex + 1 == 6) {
            line1 = getText(21);
            line2 = getText(22);
        } else {
            line1 = getText(19);
            line2 = getText(20);
        }
        drawPanel(g, null, getText(30), null, line1, line2, null);
    }

    /**
     * The title and the blinking line use yellow and white respectively; the blinking line shows
     * while frameCounter modulo 8 is 5, 6 or 7, and sound 2 is requested at frame 5.
     */
    private void drawPanel(Graphics g, String title, String blink, String subtitle, String line1, String line2, String footer) {
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        setTextColors(0xffff00, 0);
        g.setClip(0, 0, 128, 149);
        setClipBounds(0, 0, 128, 149);
        g.drawImage(backgroundImage, 0, 0, 0);
        if (title != null) {
            drawText(g, title, 64, 21, 3);
        }
        setTextColors(0xffffff, 0);
        if (subtitle != null) {
            drawText(g, subtitle, 64, 63, 3);
        }
        drawText(g, line1, 64, 85, 3);
        drawText(g, line2, 64, 106, 3);
        if (footer != null) {
            drawText(g, footer, 64, 127, 3);
        }
        if (frameCounter == 5) {
            requestPlay(2);
        }
        if (frameCounter % 8 > 4) {
            textColor = 0xffffff;
            drawText(g, blink, 64, 42, 3);
        }
    }

    /**
     * Draws the race results screen.
     */
    private void drawResults(Graphics g) {
        // Called every frame, so checkNewBest may save a record while this screen is up.
        newRecord = checkNewBest();
        // The background is repainted only on the first frames or after a forced redraw, so the
        // rows drawn later stay on screen.
        if (forceRedraw || frameCounter <= 1) {
            g.setClip(0, 0, 128, 149);
            setClipBounds(0, 0, 128, 149);
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        int titleId;
        int sel;
        // The title depends on the mode; only a championship standings page (subSubMode 1) uses
        // table mode 1, scores, instead of times.
        if (gameMode == 0) {
            titleId = 37;
            sel = 0;
        } else if (gameMode == 1) {
            titleId = 25;
            sel = 0;
        } else if (subMode == 1) {
            titleId = 24;
            sel = 0;
        } else if (subSubMode == 0) {
            titleId = 25;
            sel = 0;
        } else {
            titleId = 26;
            sel = 1;
        }
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        setTextColors(0xffff00, 0);
        if (gameMode == 2 && subMode == 0 && subSubMode == 1) {
            setTextColors(0xffffff, 0);
        }
        drawText(g, getText(titleId), 64, 22, 3);
        // The full table is drawn on the first frames, after a forced redraw, or every frame while
        // a new record is blinking.
        if (forceRedraw || frameCounter <= 1 || newRecord) {
            drawResultsTable(g, (byte) sel, 49, (byte) 1);
        }
        if (newRecord && (gameMode == 1 || gameMode == 2 && subSubMode == 0)) {
            drawResultsTable(g, (byte) 0, 49, (byte) 0);
            if (frameCounter == 3) {
                requestPlay(2);
            }
        } else if (frameCounter == 3) {
            requestPlay(2);
        }
        setSoftIndices(softKeyMap[1], softKeyMap[0]);
    }

    /**
     * Draws the results table (mode 0 times, otherwise scores) and highlights the player row.
     */
    private void drawResultsTable(Graphics g, byte mode, int y, byte flag) {
        // Rows are 16 pixels apart from y; other cars' rows are drawn first, and the player's row
        // is remembered and drawn last, over a highlight bar.
        setTextColors(0xffffff, 0);
        if (flag == 1) {
            for (int i = 0; i < Car.activeCount; i++) {
                byte carId;
                int value;
                if (mode == 0) {
                    carId = Car.order[i];
                    value = gameMode == 0 ? cars[carId].bestLapTime : cars[carId].totalTime;
                } else {
                    carId = Car.standings[i];
                    value = cars[carId].score;
                }
                String prefix = new StringBuffer().append(Integer.toString(i + 1)).append("  ").toString();
                if (gameMode == 0) {
                    prefix = "";
                }
                if (carId != 0) {
                    setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
                    drawText(g, new StringBuffer().append(prefix).append(getCarName(carId)).toString(), 5, y + i * 16,
                            6);
                    setTextStyle(g, 32, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
                    setTextColors(0xffffff, 0);
                    drawTimeValue((short) 109, (short) (y + i * 16), value, g, mode, 10);
                } else {
                    // playerRow remembers the player's row so it can be drawn last, highlighted.
                    playerRow = (byte) (i & 0xf);
                }
            }
        }
        // In time trial the player is alone, so row 0 is highlighted.
        byte sel = gameMode == 0 ? (byte) 0 : playerRow;
        String prefix = new StringBuffer().append(Integer.toString(sel + 1)).append("  ").toString();
        g.setColor(0x441111);
        drawBar(g, 6, y + sel * 16 - 5, 117, 13, 2);
        g.setColor(0xff9900);
        drawBar(g, 5, y + sel * 16 - 6, 117, 13, 2);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        setTextColors(8947967, 187);
        // While a new time record blinks, half of every 8 frames show the record text instead of
        // the player's name and time.
        if (newRecord && frameCounter % 8 < 4 && mode == 0) {
            drawText(g, new StringBuffer().append(prefix).append(getText(15)).toString(), 5, y + sel * 16, 6);
            return;
        }
        int value;
        if (mode == 0) {
            value = gameMode == 0 ? cars[0].bestLapTime : cars[0].totalTime;
        } else {
            value = cars[0].score;
        }
        drawText(g, new StringBuffer().append(prefix).append(getCarName((byte) 0)).toString(), 5, y + sel * 16, 6);
        setTextStyle(g, 32, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        setTextColors(8947967, 187);
        drawTimeValue((short) 109, (short) (y + sel * 16), value, g, mode, 10);
    }

    /**
     * Mode 0 formats milliseconds like the level select page; other modes print a score followed
     * by text 27.
     */
    private void drawTimeValue(short x, short y, int value, Graphics g, byte mode, int flags) {
        if (mode == 0) {
            if (value == BEST_TIME_UNKNOWN) {
                drawText(g, "-----", x, y, flags);
                return;
            }
            String zero = value % 60000 < 10000 ? "0" : "";
            drawText(g,
                    new StringBuffer().append(Integer.toString(value / 60000)).append("'").append(zero)
                    .append(Integer.toString(value % 60000 / 1000)).append("''").append(Integer.toString(value % 1000 / 100))
                    .toString(), x, y, flags);
            return;
        }
        drawText(g, new StringBuffer().append(Integer.toString(value)).append(" ").append(getText(27)).toString(), x, y, flags);
    }

    /**
     * Car names are texts 62 onward, indexed by car id.
     */
    private String getCarName(byte index) {
        return getText(62 + index);
    }

    /**
     * The two 120 by 120 images alternate: one is drawn into while the other holds the last frame
     * to copy from.
     */
    private static void swapBuffers() {
        Graphics swapG = drawBuffer;
        drawBuffer = otherBuffer;
        otherBuffer = swapG;
        Image swapI = bufferImage;
        bufferImage = otherBufferImage;
        otherBufferImage = swapI;
    }

    /**
     * Scrolls the track view, redrawing only the tiles that came into view.
     */
    private void drawTrack(Graphics g) {
        // The camera is wrapped into the 1024 by 2048 map; a negative position is corrected by one
        // map size only.
        camMapX = camX;
        camMapY = camY;
        if (camMapX >= 1024) {
            camMapX -= 1024 * (camMapX / 1024);
        } else if (camMapX < 0) {
            camMapX += 1024;
        }
        if (camMapY >= 2048) {
            camMapY -= 2048 * (camMapY / 2048);
        } else if (camMapY < 0) {
            camMapY += 2048;
        }
        // A full redraw paints 16 by 16 tiles, starting at the tile boundary at or before the
        // camera and placed up to 7 pixels left of and above the buffer. Example: camMapX 13
        // starts at map column 8, drawn at x -5.
        if (needsFullRedraw) {
            // A full redraw paints into the first buffer and shows it, then swaps so the next
            // frame copies from it.
            drawBuffer = backBuffer;
            otherBuffer = frontBuffer;
            bufferImage = scrollImage;
            otherBufferImage = scrollImage2;
            drawBuffer.setClip(0, 0, 120, 120);
            otherBuffer.setClip(0, 0, 120, 120);
            drawTileRows(camMapX - camMapX % 8, camMapY - camMapY % 8, 16, 16, -camMapX % 8, -camMapY % 8);
            g.setClip(4, 23, 120, 120);
            g.drawImage(bufferImage, 4, 23, 20);
            swapBuffers();
            drawBuffer.setClip(0, 0, 120, 120);
            needsFullRedraw = false;
        } else {
            // Otherwise the last frame is copied with a shift of minus the camera movement, and
            // only the strips that came into view are painted.
            viewW = 120 - Math.abs(deltaX);
            viewH = 120 - Math.abs(deltaY);
            // For each direction of x and y movement, the vertical strip is painted full height
            // column by column, and the horizontal strip row by row over the remaining width.
            if (deltaX <= 0) {
                computeLeftStrip();
                if (deltaY <= 0) {
                    computeTopStrip();
                    blitBackBuffer();
                    drawTileColumns(srcTileX, srcTileY, tileCountX, 16, tileOffX, tileOffY);
                    drawTileRows(wrapAdd1024(srcTileX, tileCountX * 8), srcTileY, 16 - tileCountX, tileCountY, tileOffX + tileCountX * 8, tileOffY);
                } else if (deltaY > 0) {
                    computeBottomStrip();
                    blitBackBuffer();
                    drawTileColumns(srcTileX, camMapY - camMapY % 8, tileCountX, 16, tileOffX, -camMapY % 8);
                    drawTileRows(wrapAdd1024(srcTileX, tileCountX * 8), srcTileY, 16 - tileCountX, tileCountY, tileOffX + tileCountX * 8, tileOffY);
                }
            } else if (deltaX > 0) {
                computeRightStrip();
                if (deltaY < 0) {
                    computeTopStrip();
                    blitBackBuffer();
                    drawTileColumns(srcTileX, srcTileY, tileCountX, 16, tileOffX, tileOffY);
                    drawTileRows(camMapX - camMapX % 8, srcTileY, 16 - tileCountX, tileCountY, -camMapX % 8, tileOffY);
                } else if (deltaY > 0) {
                    computeBottomStrip();
                    blitBackBuffer();
                    drawTileColumns(srcTileX, camMapY - camMapY % 8, tileCountX, 16, tileOffX, -camMapY % 8);
                    drawTileRows(camMapX - camMapX % 8, srcTileY, 16 - tileCountX, tileCountY, -camMapX % 8, tileOffY);
                } else {
                    // With no vertical movement no compute method sets bufDY, so it is zeroed here
                    // before the copy.
                    bufDY = 0;
                    blitBackBuffer();
                    drawTileColumns(srcTileX, camMapY - camMapY % 8, tileCountX, 16, tileOffX, -camMapY % 8);
                }
            }
            // Cars are drawn into the buffer before it is shown.
            Car.draw(drawBuffer);
            g.setClip(4, 23, 120, 120);
            g.drawImage(bufferImage, 4, 23, 20);
            swapBuffers();
            g.setClip(0, 0, 128, 149);
            drawBuffer.setClip(0, 0, 120, 120);
        }
        // Deltas are cleared so a frame without updateRace scrolls nothing.
        deltaX = 0;
        deltaY = 0;
    }

    /**
     * Paints a rows-by-cols block of tiles row by row; drawTileColumns paints the same kind of block
     * column by column.
     */
    private void drawTileRows(int x, int y, int cols, int rows, int dstX, int dstY) {
        // Tiles are 8 by 8 pixels; x and y wrap at the map size as they advance.
        int curX = x;
        int curY = y;
        int dx = dstX;
        int dy = dstY;
        Graphics target = drawBuffer;
        for (int row = 0; row < rows; row++) {
            int saveX = curX;
            int saveDX = dx;
            // mapRow is the block row; cellRow is the start of the cell row within the block,
            // eight cells per row.
            int mapRow = curY / 64;
            int cellRow = curY % 64 / 8 * 8;
            for (int col = 0; col < cols; col++) {
                int tileIndex = cellTileAtX(curX, cellRow, blockAtX(curX, mapRow));
                short attr;
                int tileRow = (attr = tileAttributes[tileIndex]) & 0x1f;
                // The tile's attributes give its column and row on the tile sheet, each multiplied
                // by 8 to get the source rectangle.
                target.drawRegion(tileImages[0], (attr >> 5 & 0xf) * 8, tileRow * 8, 8, 8, tileRotationMap[tileRotation], dx, dy, 0);
                dx += 8;
                curX = wrapAdd1024(curX, 8);
            }
            dy += 8;
            curY = wrapAdd2048(curY, 8);
            dx = saveDX;
            curX = saveX;
        }
    }

    /**
     * Scrolling left or not at all: the new strip sits on the left edge. Example: camMapX 13 and
     * deltaX -5 give tileOffX -5 and two columns from map x 8.
     */
    private void computeLeftStrip() {
        bufDX = -deltaX;
        tileOffX = -camMapX % 8;
        tileCountX = (-tileOffX - deltaX + 7) / 8;
        srcTileX = wrapSub1024(camMapX, -tileOffX);
    }

    /**
     * Scrolling right: the strip starts at the first tile boundary at or after the still-valid
     * width viewW. Example: camMapX 13 and deltaX 5 give start 3, tileOffX 115 and one column
     * from map x 128.
     */
    private void computeRightStrip() {
        bufDX = -deltaX;
        int start = 8 - camMapX % 8;
        tileOffX = start + (viewW - start) / 8 * 8;
        tileCountX = (120 - tileOffX + 7) / 8;
        srcTileX = wrapAdd1024(camMapX, tileOffX);
    }

    /**
     * Same as computeLeftStrip for the vertical direction: the new rows sit at the top.
     */
    private void computeTopStrip() {
        this.bufDY = -this.deltaY;
        this.tileOffY = -this.camMapY % 8;
        this.tileCountY = (-this.tileOffY - this.deltaY + 7) / 8;
        this.srcTileY = wrapSub1024(this.camMapY, -this.tileOffY);
    }

    /**
     * Same as computeRightStrip for the vertical direction: the new rows start at the first tile
     * boundary at or after viewH.
     */
    private void computeBottomStrip() {
        this.bufDY = -this.deltaY;
        int start = 8 - this.camMapY % 8;
        this.tileOffY = start + (this.viewH - start) / 8 * 8;
        this.tileCountY = (120 - this.tileOffY + 7) / 8;
        this.srcTileY = wrapAdd2048(this.camMapY, this.tileOffY);
    }

    /**
     * Anchor 20 is top left; the shift set by the compute methods moves the old frame by the
     * camera's movement.
     */
    private void blitBackBuffer() {
        drawBuffer.drawImage(otherBufferImage, this.bufDX, this.bufDY, 20);
    }

    /**
     * Column-by-column twin of drawTileRows, used for the vertical strip.
     */
    private void drawTileColumns(int x, int y, int cols, int rows, int dstX, int dstY) {
        int curX = x;
        int curY = y;
        int dx = dstX;
        int dy = dstY;
        Graphics target = drawBuffer;
        for (int col = 0; col < cols; col++) {
            int saveY = curY;
            int saveDY = dy;
            // mapCol is the block column; cellCol is the cell column within the block.
            int mapCol = curX / 64;
            int cellCol = curX % 64 / 8;
            for (int row = 0; row < rows; row++) {
                int tileIndex = cellTileAtY(cellCol, curY, blockAtY(mapCol, curY));
                short attr;
                int tileRow = (attr = tileAttributes[tileIndex]) & 0x1f;
                target.drawRegion(tileImages[0], (attr >> 5 & 0xf) * 8, tileRow * 8, 8, 8, tileRotationMap[tileRotation], dx, dy, 0);
                dy += 8;
                curY = wrapAdd2048(curY, 8);
            }
            dx += 8;
            curX = wrapAdd1024(curX, 8);
            dy = saveDY;
            curY = saveY;
        }
    }

    /**
     * x is a pixel position and y a block row; byte values are read as 0 to 255. Example: a stored
     * -1 gives 255.
     */
    private static int blockAtX(int x, int y) {
        int value;
        if ((value = tileIndexBytes[y * 16 + x / 64]) < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * x is a block column and y a pixel position.
     */
    private static int blockAtY(int x, int y) {
        int value;
        if ((value = tileIndexBytes[y / 64 * 16 + x]) < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Returns the tile index of a map cell and stores its rotation in tileRotation.
     */
    private int cellTileAtX(int x, int rowOffset, int block) {
        // Cells are stored row-major, 64 per block, so the index is block * 64 + row offset +
        // column.
        int col = x % 64 / 8;
        short shifted = (short) (tileMap[block * 8 * 8 + rowOffset + col] >> 5);
        this.tileRotation = (byte) (shifted & 7);
        return (short) (shifted >> 3) & 0xff;
    }

    private int cellTileAtY(int col, int y, int block) {
        int rowOffset = y % 64 / 8 * 8;
        short shifted = (short) (tileMap[block * 8 * 8 + rowOffset + col] >> 5);
        this.tileRotation = (byte) (shifted & 7);
        return (short) (shifted >> 3) & 0xff;
    }

    /**
     * Wraps once only, so a + b must stay below 2048. Example: wrapAdd1024(1020, 8) gives 4.
     */
    private static int wrapAdd1024(int a, int b) {
        int r;
        if ((r = a + b) >= 1024) {
            r -= 1024;
        }
        return r;
    }

    private static int wrapSub1024(int a, int b) {
        int r;
        if ((r = a - b) < 0) {
            r += 1024;
        }
        return r;
    }

    private static int wrapAdd2048(int a, int b) {
        int r;
        if ((r = a + b) >= 2048) {
            r -= 2048;
        }
        return r;
    }

    /**
     * Same single-step wraps as the private map helpers, kept public under angle names.
     */
    public static int wrapAngleAdd1024(int a, int b) {
        int r;
        if ((r = a + b) >= 1024) {
            r -= 1024;
        }
        return r;
    }

    public static int wrapAngleSub1024(int a, int b) {
        int r;
        if ((r = a - b) < 0) {
            r += 1024;
        }
        return r;
    }

    public static int wrapAngleAdd2048(int a, int b) {
        int r;
        if ((r = a + b) >= 2048) {
            r -= 2048;
        }
        return r;
    }

    public static int wrapAngleSub2048(int a, int b) {
        int r;
        if ((r = a - b) < 0) {
            r += 2048;
        }
        return r;
    }

    /**
     * Anchor 33 is horizontal centre plus bottom.
     */
    private void drawLevelIntro(Graphics g) {
        g.setClip(0, 0, 128, 149);
        setClipBounds(0, 0, 128, 149);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(levelImage, 29, 29, 0);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        setTextColors(0xffffff, 0);
        drawText(g, getText(68 + levelIndex), 64, 23, 33);
        // A championship race shows the player's last place and best lap; other modes show the
        // record for this level and lap count.
        if (gameMode == 2 && subMode != 1) {
            drawText(g, getText(25), 64, 93, 33);
            drawText(g, getText(24), 64, 129, 33);
        } else {
            drawText(g, getText(23), 64, 93, 33);
        }
        setTextColors(8947967, 187);
        int rightSel = 2;
        if (gameMode == 2 && subMode != 1) {
            drawTimeValue((short) 64, (short) 109, rankTime, g, (byte) 0, 33);
            drawText(g, Integer.toString(rank), 64, 145, 33);
            rightSel = 0;
        } else {
            drawTimeValue((short) 64, (short) 109, bestTimes[(instance.saveData[8] >> 1) - 1][levelIndex], g, (byte) 0, 33);
        }
        setSoftIndices(softKeyMap[1], softKeyMap[rightSel]);
    }

    private void drawSplash(Graphics g) {
        g.setColor(0x860902);
        g.fillRect(0, 0, 128, 149);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483634, 0xffffff, 0);
        drawText(g, getText(12), 64, 74, 3);
    }

    /**
     * Draws the two-option pause box.
     */
    private void drawPauseBox(Graphics g) {
        // The font cap of 14 matches the larger menu font.
        g.setClip(0, 0, 128, 149);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483634, 0xffffff, 0);
        // The box is two rows of 1.25 line heights, 1.25 times as wide as the wider option, and
        // centred on y 83. pauseRow picks the highlighted row.
        int barH = getLineHeight() * 320 >> 8;
        // barY sits one row above y 83, so the two rows are centred on it.
        int barY = 83 - barH;
        int w1 = measureText(getText(10));
        int w2 = measureText(getText(11));
        int barW = (w1 > w2 ? w1 : w2) * 320 >> 8;
        int barX = 128 - barW >> 1;
        g.setColor(0);
        g.fillRect(barX - 1, barY - 1, barW + 2, barH * 2 + 2);
        g.setColor(0x555555);
        g.fillRect(barX, barY, barW, barH * 2);
        g.setColor(0x001144);
        g.fillRect(barX, barY + pauseRow * barH, barW, barH);
        drawText(g, getText(10), 64, barY + (barH >> 1), 3);
        drawText(g, getText(11), 64, barY + (barH >> 1) + barH, 3);
    }

    private void initGame() {
        // Arrays are decoded from the in-memory index block, so loadIndexData must already have
        // run.
        readByteArray(3);
        placePoints = readByteArray(4);
        readByteArray(5);
        paletteA = readShortArray(9);
        readShortArray(8);
        seamTable = readByteArray(12);
        paletteB = readShortArray(6);
        paletteC = readShortArray(7);
        paletteD = readShortArray(10);
        gridStarts = readShortArray(11);
        gridOffsets = readShortArray(13);
        // The stream opens 510 bytes into the resource before the ints are read.
        openDataStream("/33", 510);
        for (int i = 0; i < 22; i++) {
            menuValues[i] = readInt();
        }
        closeDataStream();
        setFullScreenMode(true);
        try {
            System.gc();
            rng = new Random();
            for (int i = 0; i < 6; i++) {
                cars[i] = new Car();
            }
            frameCounter = 0;
            pauseState = 0;
            stateChanged = false;
            // State 7 is the starting state; nextState and savedLevel are then cleared.
            changeState((byte) 7);
            nextState = 0;
            savedLevel = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches to the given state, or with 127 to the state following the current one.
     */
    private void changeState(byte newState) {
        // Every change restarts frameCounter, which the new state uses for its timing.
        System.gc();
        frameCounter = 0;
        // Successors: 7 goes to 2, 2 to 3, 3 to 4 after setupRace, 8 to 11, 11 to 3, and 5 to
        // results in championship or to the splash otherwise; results depend on the mode.
        if (newState != 127) {
            state = newState;
        } else if (state == 7) {
            state = 2;
        } else if (state == 2) {
            requestStop();
            state = 3;
        } else if (state == 3) {
            setSoftIndices(softKeyMap[0], softKeyMap[0]);
            setupRace();
            state = 4;
        } else if (state == 9) {
            if (gameMode == 0) {
                // A 3-lap record that checkNewBest held back is saved here.
                if (newRecord) {
                    saveBestTime();
                }
                state = 11;
                stateAction = 1;
            } else if (gameMode == 1) {
                // In mode 1 only a three-lap record below the last level saves and unlocks the
                // next level; everything else returns to the menu.
                if (newRecord && lapCount == 3 && levelIndex != 6) {
                    saveBestTime();
                    advanceLevel();
                } else {
                    state = 11;
                    stateAction = 1;
                }
            } else if (gameMode == 2) {
                // A championship shows times first (subSubMode 0), then standings; a record on the
                // first page saves and may unlock, otherwise the standings follow.
                if (subSubMode == 0) {
                    if (newRecord) {
                        saveBestTime();
                        advanceLevel();
                    } else {
                        subSubMode = 1;
                    }
                } else {
                    // After the standings the next level is stored; after level 5 the end panel
                    // shows and the stored level goes back to 0, otherwise a one-lap qualifying
                    // race on the next track begins.
                    levelIndex++;
                    saveData[9] = levelIndex;
                    if (levelIndex == 6) {
                        frameCounter = 0;
                        state = 8;
                        saveData[9] = 0;
                    } else {
                        subMode = 1;
                        loadTrack(levelIndex);
                        levelImage = null;
                        levelImage = loadImage(levelImagePaths[1][levelIndex]);
                        state = 3;
                    }
                    writeSaveData();
                }
            }
        } else if (state == 8) {
            requestStop();
            state = 11;
            stateAction = 1;
        } else if (state == 11) {
            state = 3;
        } else if (state == 5) {
            frameCounter = 0;
            if (gameMode == 2) {
                subSubMode = 1;
                state = 9;
            } else {
                state = 11;
                stateAction = 1;
            }
        }
        // Loading starts at step 5, which drawLoading turns into progress.
        if (state == 2) {
            requestStop();
            System.gc();
            loadStep = 5;
            return;
        }
        // The splash shows no soft keys.
        if (state == 11) {
            setSoftIndices(softKeyMap[0], softKeyMap[0]);
            return;
        }
        // Before a championship race, rank becomes car 0's 1-based place in the previous order,
        // and rankTime car 0's best lap.
        if (state == 3 && gameMode == 2 && subMode == 0) {
            rank = 0;
            while (Car.order[rank] != 0) {
                rank++;
            }
            rankTime = cars[Car.order[rank]].bestLapTime;
            rank++;
        }
    }

    /**
     * Saves car 0's total time as the record of this level and lap setting when it beats it.
     */
    private void saveBestTime() {
        if (cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][levelIndex]) {
            bestTimes[(instance.saveData[8] >> 1) - 1][levelIndex] = cars[0].totalTime;
            writeSaveData();
        }
    }

    /**
     * Select advances to the next state; back leaves for the menu except during a championship
     * race with subMode 0.
     */
    private void handleStateInput() {
        if ((instance.keysPressed & 0x10000030) != 0) {
            changeState((byte) 127);
            return;
        }
        if ((instance.keysPressed & 0x20000000) != 0 && (gameMode != 2 || subMode == 1)) {
            nextState = 11;
            stateAction = 1;
        }
    }

    /**
     * Waits three frames so the splash is painted before the slow load or unload work begins.
     */
    private void tickState() {
        if (frameCounter > 3) {
            if (stateAction == 1) {
                keysHeld = 0;
                keysPressed = 0;
                unloadLevel();
                initMenuState();
                updateMenu();
                // handleKey writes keyStates under the same lock, so clearing them here cannot
                // interleave with a key event.
                synchronized (this) {
                    for (int i = 0; i < 5; i++) {
                        keyStates[i] = 0;
                    }
                }
                // Tells updatePlay to move on to the next step on the following frame.
                stateChanged = true;
                return;
            }
            if (stateAction == 2) {
                keysHeld = 0;
                keysPressed = 0;
                resetMenu();
                enterLevel();
                synchronized (this) {
                    for (int i = 0; i < 5; i++) {
                        keyStates[i] = 0;
                    }
                }
                stateChanged = true;
            }
        }
    }

    private void updateRace() {
        // Cars move first, then the order and contacts are updated, so the camera below follows
        // the settled positions.
        for (int i = 0; i < Car.activeCount; i++) {
            cars[i].tick();
        }
        updateFlash();
        Car.setOrder((byte) 1);
        Car.resolveContacts();
        if (Car.countdown != 0) {
            Car.countdown--;
            // When the countdown reaches 1 the race ends: cars still running get their current lap
            // time plus 0 to 50 tenths of a second added. Example: a draw of 7 adds 700 ms.
            if (Car.countdown == 1) {
                for (byte b = 0; b < Car.activeCount; b++) {
                    if (cars[b].finished == 0) {
                        cars[b].totalTime += cars[b].lapTime + randomInt(50) * 100;
                    }
                }
                // The order is computed again with argument 0 once the final times are known.
                Car.setOrder((byte) 0);
                if (gameMode == 2 && subMode == 0) {
                    // In a championship race the winner gains a win, and each car gains the
                    // placePoints entry for its finishing place.
                    cars[Car.order[0]].wins++;
                    for (byte b = 0; b < Car.activeCount; b++) {
                        cars[Car.order[b]].score += instance.placePoints[b];
                    }
                    Car.sortStandings();
                    // All six cars' scores and wins are stored, each cut to one byte.
                    for (int i = 0; i < 6; i++) {
                        saveData[107 + i] = (byte) (cars[i].score & 0xff);
                        saveData[101 + i] = (byte) (cars[i].wins & 0xff);
                    }
                    writeSaveData();
                }
                // A qualifying race leads to the main race at the intro; other races go to the
                // results.
                if (gameMode == 2 && subMode == 1) {
                    subMode = 0;
                    subSubMode = 0;
                    changeState((byte) 3);
                } else {
                    changeState((byte) 9);
                }
            }
        }
        // The camera movement is kept for drawTrack's scrolling.
        updateCamera();
        deltaX = camX - prevCamX;
        deltaY = camY - prevCamY;
        prevCamX = camX;
        prevCamY = camY;
    }

    private void createOverlayImages() {
        // Four black images that cover the border around the 120 by 120 track view.
        leftBar = Image.createImage(4, 120);
        rightBar = Image.createImage(4, 120);
        topBar = Image.createImage(128, 6);
        bottomBar = Image.createImage(128, 6);
        Graphics g1;
        (g1 = leftBar.getGraphics()).setColor(0);
        g1.fillRect(0, 0, 128, 149);
        Graphics g2;
        (g2 = rightBar.getGraphics()).setColor(0);
        g2.fillRect(0, 0, 128, 149);
        Graphics g3;
        (g3 = topBar.getGraphics()).setColor(0);
        g3.fillRect(0, 0, 128, 149);
        Graphics g4;
        (g4 = bottomBar.getGraphics()).setColor(0);
        g4.fillRect(0, 0, 128, 149);
    }

    /**
     * Creates fresh cars; in a championship past the first level, scores and wins come back from
     * the save bytes.
     */
    private void setupRace() {
        for (int i = 0; i < 6; i++) {
            short score = 0;
            byte wins = 0;
            if (gameMode == 2 && levelIndex != 0) {
                score = (short) saveData[107 + i];
                wins = saveData[101 + i];
            }
            cars[i] = new Car();
            cars[i].score = score;
            cars[i].wins = wins;
        }
        // A qualifying race has one lap; otherwise the lap count setting is used.
        lapCount = gameMode == 2 && subMode == 1 ? (byte) 1 : instance.saveData[8];
        // Lap counts of 3, 5 and 7 give track strides of 8, 4 and 2.
        Car.trackStride = 8;
        if (lapCount == 5) {
            Car.trackStride = 4;
        } else if (lapCount == 7) {
            Car.trackStride = 2;
        }
        if (gameMode == 0) {
            Car.activeCount = 1;
        } else {
            Car.activeCount = 6;
        }
        needsFullRedraw = true;
        needsHud = true;
        for (byte a = 0; a < Car.activeCount; a++) {
            if (gameMode == 1) {
                // In mode 1 the player starts last: slots 0 to 4 hold cars 1 to 5 and slot 5 holds
                // car 0.
                Car.order[a] = (byte) (a == 5 ? 0 : a + 1);
            } else if (gameMode != 2 || subMode == 1) {
                Car.order[a] = a;
            }
            if (gameMode != 0 && (gameMode != 2 || subMode != 1)) {
                // Race modes place each car at the grid slot of its place in Car.order; time trial
                // and qualifying put every car at slot 5.
                cars[Car.order[a]].setup(gridPosition(levelIndex, a, (byte) 0), gridPosition(levelIndex, a, (byte) 1), Car.order[a], (byte) 24, a);
            } else {
                cars[a].setup(gridPosition(levelIndex, 5, (byte) 0), gridPosition(levelIndex, 5, (byte) 1), a, (byte) 24, (byte) 0);
            }
        }
        updateCamera();
        prevCamX = camX;
        prevCamY = camY;
        deltaX = 0;
        deltaY = 0;
        splitTimer = 0;
        Car.countdown = 0;
        gaugeLevel = 0;
        // The start countdown is set to 31, and the flash and split displays start cleared.
        Car.startTimer = 31;
        flashCounter = 0;
        flashFlags = 0;
    }

    /**
     * which picks x (0) or y (1); slot 0 is the level start and other slots add the offset pair of
     * slot i - 1.
     */
    private short gridPosition(byte level, int i, byte which) {
        short s = gridStarts[level * 2 + which];
        if (i != 0) {
            s += gridOffsets[(i - 1) * 2 + which];
        }
        return s;
    }

    private void updateCamera() {
        // The heading moves toward targetAngle by 6 units a frame on a 320-unit circle, taking the
        // shorter way. Example: heading 10 and target 300 give a difference of 290, which becomes
        // 30 the other way, so heading drops to 4 and then wraps below 0.
        int diff = cars[0].targetAngle - cars[0].heading;
        byte dirFlag = 0;
        if (diff < 0) {
            diff = -diff;
            dirFlag = 1;
        }
        if (diff > 160) {
            diff = 320 - diff;
        } else {
            dirFlag ^= 1;
        }
        // A gap under 6 snaps straight to the target, so the heading does not overshoot.
        if (diff < 6) {
            cars[0].heading = cars[0].targetAngle;
        } else if (dirFlag != 0) {
            cars[0].heading += 6;
            if (cars[0].heading >= 320) {
                cars[0].heading -= 320;
            }
        } else {
            cars[0].heading -= 6;
            if (cars[0].heading < 0) {
                cars[0].heading += 320;
            }
        }
        // The view offset shifts the player away from the centre based on heading; worldX and
        // worldY are 16.16 fixed point, hence the shift by 16.
        computeViewOffsets(cars[0].heading);
        int offX = 24 + viewOffX;
        int offY = 24 + viewOffY;
        camX = (cars[0].worldX >> 16) - offX;
        camY = (cars[0].worldY >> 16) - offY;
        for (int i = 0; i < Car.activeCount; i++) {
            int wx = cars[i].worldX >> 16;
            int wy = cars[i].worldY >> 16;
            // cars on the other side of the map seam are shifted by a whole map
            if (i != 0 && (cars[0].segment == seamTable[levelIndex * 4 + 2] && cars[i].segment == seamTable[levelIndex * 4 + 3]
                    || cars[0].segment == seamTable[levelIndex * 4 + 3] && cars[i].segment == seamTable[levelIndex * 4 + 2])) {
                // seamTable holds four bytes per level: the seam shift in map widths, the shift in
                // map heights, and the two segments that meet at the seam.
                if (cars[0].segment == seamTable[levelIndex * 4 + 2]) {
                    // Near the seam a car on the other side is moved by whole map sizes so its
                    // screen position is measured across the seam.
                    wx -= 1024 * seamTable[levelIndex * 4];
                    wy -= 2048 * seamTable[levelIndex * 4 + 1];
                } else {
                    wx += 1024 * seamTable[levelIndex * 4];
                    wy += 2048 * seamTable[levelIndex * 4 + 1];
                }
            }
            cars[i].screenX = (short) (wx - camX);
            cars[i].screenY = (short) (wy - camY);
        }
    }

    /**
     * Splits the 320-unit angle into four quarters of 80 and slides the offset along one edge in
     * each, up to 72 pixels. Example: angle 100 is in quarter 1 with remainder 20, giving x 0 and
     * y 18.
     */
    private void computeViewOffsets(short angle) {
        int i;
        for (i = 0; i < 4 && angle >= (i + 1) * 80; i++) {
        }
        short rem = (short) (angle % 80);
        if (i == 0) {
            viewOffX = (short) ((80 - rem) * 90 / 100);
            viewOffY = 0;
            return;
        }
        if (i == 1) {
            viewOffX = 0;
            viewOffY = (short) (rem * 90 / 100);
            return;
        }
        if (i == 2) {
            viewOffX = (short) (rem * 90 / 100);
            viewOffY = 71;
            return;
        }
        viewOffX = 71;
        viewOffY = (short) ((80 - rem) * 90 / 100);
    }

    private void paintState(Graphics gfx) {
        // A forced redraw also redraws the top HUD banner.
        if (forceRedraw) {
            needsHud = true;
        }
        mainGraphics = gfx;
        // State 7 draws nothing.
        if (state == 2) {
            drawLoading(gfx);
            return;
        }
        if (state == 3) {
            drawLevelIntro(gfx);
            return;
        }
        if (state == 9) {
            drawResults(gfx);
            return;
        }
        if (state == 8) {
            // The end panel shows the player's final place from playerRow, with a different last
            // line for first place.
            drawPanel(gfx, getText(29), getText(30),
                    new StringBuffer().append(getText(31)).append(" ").append(Integer.toString(playerRow + 1)).toString(),
                    getText(32), getText(33), playerRow == 0 ? instance.getText(35) : instance.getText(34));
            return;
        }
        if (state == 5) {
            drawUnlockPanel(gfx);
            return;
        }
        if (state == 4) {
            drawRaceScene(gfx);
            return;
        }
        if (state == 11) {
            drawSplash(gfx);
        }
    }

    /**
     * Bit 0 of flashFlags clears the flash; a flashFlags value of 2 or 3 starts one while the
     * player's speed level is above speedLimit.
     */
    private static void updateFlash() {
        if ((flashFlags & 1) == 1) {
            flashCounter = 0;
            flashFlags &= 0xfe;
        }
        if (flashFlags >> 1 == 1 && flashCounter == 0 && cars[0].speedLevel > speedLimit) {
            flashCounter = 1;
        }
    }

    /**
     * Records are kept for mode 1 and for races with subMode 0. A record is written here except
     * with 3 laps below the last level, where changeState saves it with saveBestTime.
     */
    private boolean checkNewBest() {
        boolean improved = false;
        if ((gameMode == 1 || subMode == 0) && cars[0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][levelIndex]) {
            improved = true;
            if (instance.saveData[8] != 3 || levelIndex == 6) {
                bestTimes[(instance.saveData[8] >> 1) - 1][levelIndex] = cars[0].totalTime;
                writeSaveData();
            }
        }
        return improved;
    }

    /**
     * Each call moves one step down; only step 4 does work.
     */
    private void runLoadStep() {
        if (loadStep == 4) {
            buildCurveTable();
            loadTrackRegion();
        }
        loadStep--;
    }

    /**
     * Loads the path, block indices and cell map of a track.
     */
    private void loadTrack(byte set) {
        System.gc();
        loadPath(set);
        loadTileIndexes(set);
        loadTileMap();
    }

    /**
     * Skips the earlier sets, then reads the one wanted.
     */
    private void loadPath(byte count) {
        openDataStream("/35", 0);
        for (byte k = 0; k < count; k++) {
            pathPointCount = readShort();
            // Each set is a count n, then 4n shorts, then 4(n - 1) more, so skipping one set takes
            // 8n + 8(n - 1) bytes. pathPoints holds 224 entries, so n is at most 56.
            skipData(pathPointCount * 4 * 2 + (pathPointCount - 1) * 2 * 2 * 2);
        }
        // Reads the selected set into the shared arrays.
        pathPointCount = readShort();
        for (int i = 0; i < pathPointCount * 4; i++) {
            pathPoints[i] = readShort();
        }
        for (int i = 0; i < (pathPointCount - 1) * 2 * 2; i++) {
            pathControls[i] = readShort();
        }
        closeDataStream();
    }

    /**
     * Precomputes cubic Bezier weights in 14-bit fixed point.
     */
    private static void buildCurveTable() {
        // t runs from 0 to 19 * 819 in 14-bit fixed point, so steps of about 1/20; the four
        // weights are (1 - t)^3, 3t(1 - t)^2, 3t^2(1 - t) and t^3, and at t 0 the first weight is
        // 16384.
        int t = 0;
        for (int i = 0; i < 80; i += 4) {
            curveTable[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            curveTable[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            curveTable[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            curveTable[i + 3] = (t * t >> 14) * t >> 14;
            t += 819;
        }
    }

    private void loadTrackRegion() {
        trackRegionBytes = new byte[129];
        trackRegionShorts = new short[512];
        // The region data starts 598 bytes into the resource: 129 bytes followed by 512 shorts.
        openDataStream("/33", 598);
        readBytes(trackRegionBytes);
        readShorts(trackRegionShorts);
        closeDataStream();
    }

    private void loadTileIndexes(byte set) {
        // Each set is 512 bytes, 32 rows by 16 columns of block numbers.
        openDataStream("/34", set * 32 * 16);
        readBytes(tileIndexBytes);
        closeDataStream();
    }

    private void freeTileImages() {
        if (tileImages != null) {
            for (int i = 0; i < 1; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
            tileAttributes = null;
        }
        System.gc();
    }

    /**
     * Builds one attribute per 8 by 8 tile of the sheet, row by row.
     */
    private void loadTileImages() {
        tileImages = new Image[1];
        tileImages[0] = loadImage("/12");
        int rows = tileImages[0].getHeight() / 8;
        int cols = tileImages[0].getWidth() / 8;
        tileAttributes = new short[rows * cols * 1 * 3];
        int idx = 0;
        for (int s = 0; s < 1; s++) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Packs the tile's row in bits 0-4 and its column in bits 5-8 of the tile
                    // sheet, the layout drawTileRows and drawTileColumns decode.
                    tileAttributes[idx] = (short) ((s & 3) << 9 | r & 0x1f | (c & 0xf) << 5);
                    idx++;
                }
            }
        }
    }

    private void loadTileMap() {
        // Reads all 5376 cell shorts.
        openDataStream("/0", 0);
        for (int i = 0; i < tileMap.length; i++) {
            tileMap[i] = readShort();
        }
        closeDataStream();
    }

    /**
     * loadStep 5 shows 1 of 6 steps of progress.
     */
    private void drawLoading(Graphics graphics) {
        mainGraphics.drawImage(loadingImage, 0, 0, 20);
        drawLoadProgress(graphics, instance.getText(12), 5 - loadStep + 1, 6);
    }

    /**
     * The bar sits to the right of the text and fills value / max of its width.
     */
    private static void drawLoadProgress(Graphics graphics, String text, int value, int max) {
        graphics.setColor(0x555555);
        graphics.fillRect(0, 200, 128, -51);
        graphics.setColor(0);
        graphics.fillRect(0, 200, 128, 1);
        instance.drawText(graphics, text, 2, 181, 36);
        int barX = 2 + instance.measureText(text) + 2;
        int barW = 126 - barX;
        int fill = value * barW / max;
        graphics.setColor(0);
        graphics.fillRect(barX, 171, barW, 6);
        graphics.setColor(0xff0000);
        graphics.fillRect(barX + 1, 172, fill - 2, 4);
    }

    /**
     * The text is drawn first in red 2 pixels right and down, then in the given colour, giving a
     * shadow.
     */
    private static void drawTitleBanner(String text, Graphics graphics, int color, short y) {
        instance.setTextStyle(graphics, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
        instance.textColor = 0xFF0000;
        instance.drawText(graphics, text, 66, y + 9, 17);
        instance.textColor = color;
        instance.drawText(graphics, text, 64, y + 7, 17);
    }

    /**
     * Handles input for the in-race pause box.
     */
    private void handlePauseBox() {
        // Key 0x10000000 opens the pause box with row 0 selected and stops the sound.
        if (pauseState == 0) {
            if ((instance.keysPressed & 0x10000000) != 0) {
                pauseState = -1;
                pauseRow = 0;
                requestStop();
                return;
            }
        } else if ((instance.keysPressed & 0x10000030) != 0) {
            // Select closes the box; row 0 resumes the race, row 1 goes back to the menu.
            pauseState = 0;
            if (pauseRow != 0) {
                nextState = 11;
                stateAction = 1;
                return;
            }
        } else {
            // Back closes the box; up and down choose the row.
            if ((instance.keysPressed & 0x20000000) != 0) {
                pauseState = 0;
                return;
            }
            if ((instance.keysPressed & 1) != 0 && pauseRow != 0) {
                pauseRow = 0;
                return;
            }
            if ((instance.keysPressed & 2) != 0 && pauseRow != 1) {
                pauseRow = 1;
            }
        }
    }

    /**
     * Unlocks the next level and shows the unlock panel the first time; otherwise a championship
     * goes to the standings and other modes to the menu.
     */
    private void advanceLevel() {
        frameCounter = 0;
        if (levelIndex < 6 && levelUnlocked[levelIndex + 1] == 0) {
            levelUnlocked[levelIndex + 1] = 1;
            writeSaveData();
            state = 5;
            return;
        }
        if (gameMode == 2) {
            subSubMode = 1;
            state = 9;
            return;
        }
        state = 11;
        stateAction = 1;
    }

    /**
     * Loads the resources of the race.
     */
    private void enterLevel() {
        // Loads the track, tiles, sprite packs, palettes and images for the level stored in
        // savedLevel, then allocates the two scroll buffers.
        levelIndex = savedLevel;
        loadTrack(levelIndex);
        loadTileImages();
        gcNow();
        resetSpritePacks();
        hudSprites = addSpritePack("/16");
        playerSprites = addSpritePack("/10");
        // The car pack is registered four times so each copy can take its own palette; cars 1 and
        // 3 share one copy, as do cars 2 and 4.
        rivalSpritesA = addSpritePack("/10");
        rivalSpritesB = addSpritePack("/10");
        rivalSpritesC = addSpritePack("/10");
        loadSpritePacks();
        // The first file fills palette slots 0 to 17; carPalettes points at slot 18, where the car
        // palettes start.
        addPaletteFile("/21", 320);
        carPalettes = addPaletteFile("/21", 0);
        loadPalettes();
        applyPalette(playerSprites, carPalettes, 0);
        applyPalette(rivalSpritesA, carPalettes, 3);
        applyPalette(rivalSpritesB, carPalettes, 2);
        applyPalette(rivalSpritesC, carPalettes, 1);
        loadImages();
        carSprites = new int[6];
        carSprites[0] = playerSprites;
        carSprites[1] = rivalSpritesA;
        carSprites[2] = rivalSpritesB;
        carSprites[3] = rivalSpritesA;
        carSprites[4] = rivalSpritesB;
        carSprites[5] = rivalSpritesC;
        setSoftKeys(hudSprites, hudSprites, 1, 30);
        System.gc();
        bannerImage = loadImage("/8");
        gaugeImage = loadImage("/9");
        System.gc();
        backgroundImage = loadImage("/18");
        levelImage = loadImage(levelImagePaths[1][levelIndex]);
        System.gc();
        System.gc();
        scrollImage = Image.createImage(120, 120);
        scrollImage2 = Image.createImage(120, 120);
        backBuffer = scrollImage.getGraphics();
        frontBuffer = scrollImage2.getGraphics();
    }

    /**
     * Drops the level resources created by enterLevel.
     */
    private void unloadLevel() {
        gcNow();
        resetSpritePacks();
        System.gc();
        bannerImage = null;
        gaugeImage = null;
        carSprites = null;
        System.gc();
        backBuffer = null;
        frontBuffer = null;
        scrollImage = null;
        scrollImage2 = null;
        backgroundImage = null;
        levelImage = null;
        freeTileImages();
        System.gc();
    }

    /**
     * Returns 2 to go back to the menus; otherwise 0.
     */
    private byte updatePlay() {
        // A pending state change takes the frame, so frameCounter does not advance on it.
        if (nextState != 0) {
            changeState(nextState);
            nextState = 0;
        } else if (pauseState == 0) {
            frameCounter++;
            // Wrapping to 5000 keeps the counter off the small values that trigger start-of-state
            // events.
            if (frameCounter == 0) {
                frameCounter = 5000;
            }
        }
        if (state == 4) {
            // The race runs from frame 31, after the start lights, with sound 3 requested at that
            // frame.
            if (frameCounter > 30) {
                if (frameCounter == 31) {
                    requestPlay(3);
                }
                handlePauseBox();
                if (pauseState == 0) {
                    setSoftIndices(softKeyMap[3], softKeyMap[0]);
                    updateRace();
                } else {
                    setSoftIndices(softKeyMap[1], softKeyMap[2]);
                }
            } else if (pauseState != 0) {
                setSoftIndices(softKeyMap[1], softKeyMap[2]);
                handlePauseBox();
            } else {
                setSoftIndices(softKeyMap[3], softKeyMap[0]);
            }
        } else if (state == 9) {
            // Select on the results stops the sound and advances on the next frame.
            if ((instance.keysPressed & 0x10000030) != 0) {
                requestStop();
                nextState = 127;
            }
        } else if (state == 3) {
            handleStateInput();
        } else if (state != 8 && state != 5 && state != 7 || frameCounter <= 3) {
            if (state == 11) {
                if (!stateChanged) {
                    tickState();
                } else {
                    stateChanged = false;
                    // Action 1 has reloaded the menus, so control returns to them; action 2 moves
                    // on to the level intro.
                    if (stateAction == 1) {
                        return 2;
                    }
                    nextState = 127;
                }
            }
        } else if ((instance.keysPressed & 0x10000030) != 0) {
            nextState = 127;
        }
        return 0;
    }

    /**
     * Maps a key code to a key bit and records it in the given key slots.
     */
    private void handleKey(int key, int slot) {
        // Keypad codes 50, 52, 54 and 56 share bits with codes 1, 2, 5 and 6: 1 up, 4 left, 8
        // right, 2 down. Bits 0x10 and 0x20 count as select, 0x20000000 as back and 0x10000000 as
        // the pause key.
        int mask;
        switch (key) {
            case 1:
            case 50:
                mask = 1;
                break;
            case 2:
            case 52:
                mask = 4;
                break;
            case 5:
            case 54:
                mask = 8;
                break;
            case 6:
            case 56:
                mask = 2;
                break;
            case 20:
                mask = 0x10;
                break;
            case 21:
                mask = 0x20000000;
                break;
            case 22:
                mask = 0x10000000;
                break;
            case 53:
                mask = 0x20;
                break;
            case 55:
                mask = 0x40;
                break;
            case 57:
                mask = 0x80;
                break;
            default:
                return;
        }
        // Slot 0 is held, slot 1 pressed since the last read, slot 2 released; a press sets held
        // and pressed and clears released, and a release call shifts the same pattern two slots
        // up.
        synchronized (this) {
            keyStates[slot] |= mask;
            keyStates[slot + 1] |= mask;
            keyStates[slot + 2] &= ~mask;
        }
    }

    /**
     * Intro state.
     */
    int[] spinnerOrder = {0, 6, 3, 5};
    /**
     * Four 32 by 32 copies of frame 1, each drawn with the transform from spinnerOrder.
     */
    Image[] spinnerFrames;
    Image introImage;
    boolean buildMenus;
    int phase;
    int phaseTimer;

    /**
     * Phase 3 starts with a 12-second idle timer.
     */
    private void loadIntro() {
        gcNow();
        resetSpritePacks();
        addSpritePack("/19");
        loadSpritePacks();
        loadImages();
        spinnerFrames = new Image[4];
        for (int i = 0; i < 4; i++) {
            spinnerFrames[i] = Image.createImage(32, 32);
            Graphics g;
            (g = spinnerFrames[i].getGraphics()).setClip(0, 0, 32, 32);
            drawSpriteAt(g, 0, 0, 1, spinnerOrder[i]);
            // Copying into an immutable image turns the drawn frame into a plain image for
            // repeated drawing.
            spinnerFrames[i] = Image.createImage(spinnerFrames[i]);
        }
        introImage = loadImage("/22");
        setPhase(3, 12000);
        buildMenus = false;
        phaseTimer = 0;
        System.gc();
    }

    /**
     * Changes phase and restarts the idle timer, which clears readyFlag until it expires.
     */
    private void setPhase(int newPhase, int ticks) {
        this.phase = newPhase;
        setIdleTimer(ticks);
    }

    private void unloadIntro() {
        spinnerFrames = null;
        gcNow();
        resetSpritePacks();
        introImage = null;
        System.gc();
    }

    /**
     * Phase 3 shows the spinner and moves to 4 on readyFlag or a key; 4 sets phase 1 and asks for
     * the menus; 1 builds them, then moves to 2, 2 to 0, and 0 returns 2 to enter the menus.
     */
    private byte tickIntro() {
        switch (phase) {
            case 0:
                readyFlag = true;
                return 2;
            case 1:
            case 3:
                // Sound 0 is requested on the very first tick only, since phaseTimer is never
                // reset.
                if (phaseTimer == 0) {
                    requestPlay(0);
                    break;
                }
                if (phaseTimer == 1 || phaseTimer <= 12) {
                    break;
                }
                if (buildMenus) {
                    requestStop();
                    resetSpritePacks();
                    unloadIntro();
                    initMenuState();
                    buildMenus = false;
                }
                // Waits for the idle timer or for any direction, select, back or pause key.
                if (!readyFlag && (keysPressed & 0x3000003f) == 0) {
                    break;
                }
                phase++;
                break;
            case 2:
                setPhase(0, 0);
                break;
            case 4:
                setPhase(1, 6000);
                buildMenus = true;
                break;
            default:
                break;
        }
        phaseTimer++;
        return 0;
    }

    private void drawIntro(Graphics g) {
        g.setClip(0, 0, 128, 149);
        switch (phase) {
            case 1:
            case 2:
                if (introImage != null) {
                    g.drawImage(introImage, 128 - introImage.getWidth() >> 1, 149 - introImage.getHeight(), 0);
                    setTextStyle(g, 64, Integer.MIN_VALUE, -2147483640, 0xffffff, 0);
                    drawText(g, getText(12), 128, 138, 40);
                    return;
                }
                break;
            case 3:
            case 4: {
                // wobble is 0 or 1, from frameTick modulo a random span of 1 to 16.
                int span = randomInt(15) + 1;
                int wobble = frameTick % span;
                wobble *= 2;
                wobble /= span;
                int i;
                int j;
                for (i = 0; i < 5; i++) {
                    j = frameTick + i;
                    for (int k = 0; k < 4; k++) {
                        // Rows of spinner frames offset by one per row, then lines every other
                        // row, drawn over them.
                        g.drawImage(spinnerFrames[j++ & 3], k * 32, i * 32, 0);
                    }
                }
                g.setColor(0x99AA00);
                for (i = 0; i < 75; i++) {
                    g.drawLine(0, i * 2, 128, i * 2);
                }
                if (frameTick % (30 + randomInt(5)) != 0) {
                    drawSpriteAt(g, randomInt(4) * wobble, 60 + randomInt(3) * wobble, 0, 0);
                }
                if (frameTick % (20 + randomInt(6)) != 0) {
                    drawSpriteAt(g, 44 + randomInt(2) * wobble, 111 + randomInt(1) * wobble, 5, 0);
                    return;
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Returns 0 to bound inclusive. Example: randomInt(50) can return 50.
     */
    final int randomInt(int bound) {
        int next;
        if ((next = rng.nextInt()) < 0) {
            next = -next;
        }
        return next % (bound + 1);
    }

    /**
     * Main loop state.
     */
    public static RaceGameCanvas instance = null;
    /**
     * The application object, used for the display and application properties.
     */
    CTmidlet midlet;
    Display display;
    volatile boolean exitRequested;
    volatile boolean repaintRequested;
    volatile boolean forceRedraw;
    volatile boolean paused;
    boolean loading;
    /**
     * Paints left to force after showNotify.
     */
    volatile int resumeTicks;
    int gameState;
    Random rng;
    int vibrateMs;
    long vibrateUntil;
    /**
     * readyFlag turns true once this time passes, checked by runLoop each frame.
     */
    long idleUntil;
    boolean readyFlag;
    /**
     * Counts frames and drives the intro animation.
     */
    int frameTick;
    long frameDeadline;
    static final int GS_MENU = 1;
    static final int GS_PLAY = 2;
    static final int GS_INTRO = 3;
    /**
     * Key slots written by handleKey and read by readKeys, always under the canvas lock.
     */
    int[] keyStates = new int[5];
    int keysHeld;
    int keysPressed;

    /**
     * Our constructor.
     */
    public RaceGameCanvas(CTmidlet midlet) {
        // Loading stays true until startGame finishes, so paint and key events do nothing before
        // then.
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        repaintRequested = false;
        forceRedraw = false;
        resumeTicks = 0;
        exitRequested = false;
        paused = false;
        loading = true;
    }

    /**
     * Runs its setup once, while loading is true; order matters: save data before locale and
     * texts, sound setup before preloading, pack info before any sprite loading, initGame before
     * loadIntro.
     */
    private boolean startGame() {
        if (loading) {
            System.gc();
            readyFlag = true;
            rng = new Random(System.currentTimeMillis());
            loadIndexData();
            loadSaveData();
            if (!checkSaveMagic()) {
                initSaveData();
            }
            // When no language is saved, it takes the Force-Locale property or else the device
            // locale.
            if (instance.saveData[7] == 0) {
                String locale = null;
                try {
                    if ((locale = midlet.getAppProperty("Force-Locale")) == null || locale.trim().length() == 0) {
                        locale = System.getProperty("microedition.locale");
                    }
                } catch (Exception ignore) {
                }
                if (locale != null && locale.trim().length() > 0) {
                    for (int i = 0; i < localeCodes.length; i++) {
                        // Matches the start of the locale to each code. Example: en-US matches en.
                        if (localeCodes[i].trim().toLowerCase().equals(locale.trim().substring(0, localeCodes[i].length()).toLowerCase())) {
                            instance.saveData[6] = (byte) i;
                            instance.saveData[7] = 1;
                            writeRecord("S", saveData, 113);
                            break;
                        }
                    }
                }
            }
            instance.resetSound();
            loadPackInfo();
            loadTexts(instance.saveData[6]);
            instance.preloadSounds();
            // frameDeadline is kept in 16.16 fixed-point milliseconds.
            frameDeadline = System.currentTimeMillis() << 16;
            frameTick = 0;
            initGame();
            loadIntro();
            gameState = GS_INTRO;
            display.setCurrent(this);
            setFullScreenMode(true);
            System.gc();
            loading = false;
        }
        return true;
    }

    public final void runLoop() {
        if (!startGame()) {
            return;
        }
        while (!exitRequested) {
            readKeys();
            switch (gameState) {
                case GS_MENU:
                    switch (updateMenu()) {
                        case 1:
                            exitRequested = true;
                            resetMenu();
                            break;
                        case 3:
                            gameState = GS_PLAY;
                            break;
                        default:
                            break;
                    }
                    break;
                case GS_PLAY:
                    switch (updatePlay()) {
                        case 2:
                            gameState = GS_MENU;
                            break;
                        default:
                            break;
                    }
                    break;
                case GS_INTRO:
                    switch (tickIntro()) {
                        case 2:
                            gameState = GS_MENU;
                            nextState = 127;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // A new vibration starts once and is stopped after its duration.
            if (vibrateMs != 0) {
                display.vibrate(vibrateMs);
                vibrateUntil = System.currentTimeMillis() + vibrateMs;
                vibrateMs = 0;
            } else if (System.currentTimeMillis() > vibrateUntil) {
                display.vibrate(0);
                vibrateUntil = Long.MAX_VALUE;
            }
            instance.processSoundQueue();
            instance.repaintRequested = true;
            instance.repaint(0, 0, 128, 149);
            // Waits until paint clears repaintRequested, or until the game is paused, so each
            // update is drawn before the next.
            do {
                Thread.yield();
            } while (instance.repaintRequested && !instance.paused);
            frameTick++;
            if (!readyFlag && System.currentTimeMillis() >= idleUntil) {
                readyFlag = true;
            }
            try {
                Thread.sleep(1L);
            } catch (Exception ignore) {
            }
            // frame pacing in 16.16 fixed-point milliseconds
            long time;
            // Busy-waits until the deadline has passed. The shift keeps the comparison in the same
            // 16.16 units as frameDeadline.
            do {
                // System time is shifted into the same 16.16 units as frameDeadline.
                time = System.currentTimeMillis() << 16;
            } while (frameDeadline > time);
            long timeAhead;
            // Lateness is halved and capped near 27.7 ms, and 5439488 is 83 ms in these units, so
            // the next deadline is 83 ms plus half the lateness away. Example: 20 ms late sets the
            // deadline 93 ms from now.
            if ((timeAhead = time - frameDeadline >> 1) > 1813162L) {
                timeAhead = 1813162L;
            }
            frameDeadline = timeAhead + time + 5439488L;
        }
        // On exit the vibration and sound are stopped and full-screen mode is left.
        display.vibrate(0);
        requestStop();
        setFullScreenMode(false);
    }

    protected final void paint(Graphics g) {
        if (!loading) {
            // For three paints after showNotify every screen repaints fully.
            if (resumeTicks > 0) {
                resumeTicks--;
                repaintRequested = true;
                forceRedraw = true;
            }
            if (repaintRequested) {
                switch (gameState) {
                    case GS_MENU:
                        drawFrame(g);
                        break;
                    case GS_PLAY:
                        paintState(g);
                        drawSoftKeys(g);
                        break;
                    case GS_INTRO:
                        drawIntro(g);
                        break;
                }
            }
        }
        // Clearing repaintRequested releases the wait in runLoop.
        repaintRequested = false;
        forceRedraw = false;
    }

    /**
     * Pauses once; the sound is set aside for resume, vibration and keys are cleared, and nothing
     * happens while loading or exiting.
     */
    protected final synchronized void hideNotify() {
        if (paused || exitRequested || loading) {
            return;
        }
        paused = true;
        System.gc();
        requestHide();
        display.vibrate(0);
        vibrateMs = 0;
        vibrateUntil = Long.MAX_VALUE;
        keysHeld = 0;
        keysPressed = 0;
        for (int i = 0; i < 5; i++) {
            keyStates[i] = 0;
        }
        // Hiding during a race opens the pause box (any non-zero pauseState) with the first
        // row selected.
        if (state == 4) {
            // 127 is the value used by hideNotify for an open box.
            pauseState = 127;
            pauseRow = 0;
        }
    }

    /**
     * resumeTicks forces three full redraws, and resetting frameDeadline keeps the loop from
     * trying to catch up on the hidden time.
     */
    protected final synchronized void showNotify() {
        if (!paused || exitRequested || loading) {
            return;
        }
        paused = false;
        System.gc();
        resumeTicks = 3;
        frameDeadline = System.currentTimeMillis() << 16;
        requestResume();
    }

    private void readKeys() {
        synchronized (this) {
            // Each key press shows in keysPressed once: pressed bits of keys still held are
            // cleared, and held bits of released keys are dropped.
            keysPressed = keyStates[1];
            keysHeld = keyStates[0];
            keyStates[1] &= ~keyStates[0];
            keyStates[0] &= ~keyStates[2];
            keyStates[2] = 0;
        }
        // opposite directions held together cancel out
        if ((keysHeld & 0xc) == 12) {
            keysHeld &= ~0xc;
        }
        if ((keysHeld & 3) == 3) {
            keysHeld &= ~3;
        }
    }

    /**
     * Negative key codes are folded to positive so handleKey covers both signs with one switch.
     */
    protected final void keyPressed(int action) {
        if (paused || exitRequested || loading) {
            return;
        }
        if (action < 0) {
            action = -action;
        }
        handleKey(action, 0);
    }

    protected final void keyReleased(int action) {
        if (paused || exitRequested || loading) {
            return;
        }
        if (action < 0) {
            action = -action;
        }
        handleKey(action, 2);
    }

    /**
     * Clears readyFlag until ms milliseconds have passed.
     */
    private void setIdleTimer(int ms) {
        idleUntil = System.currentTimeMillis() + ms;
        readyFlag = false;
    }

    /**
     * Vibration is requested only while saveData[5] is non-zero; runLoop starts it on the next
     * frame.
     */
    final void vibrate(int ms) {
        if (instance.saveData[5] != 0) {
            this.vibrateMs = ms;
        }
    }
}

/*
 * Runs the menu system from binary data: it reads a menu file, loads the text file for the current
 * language, builds sprite sheets and fonts, then runs the current state's script to draw layout
 * elements and text. loadMenu must run its phases in order, 1 then 2 then 3, because each phase
 * reads what the earlier one loaded. After that, tick feeds key bits through processInput into
 * script-defined actions, and paint redraws while dirtyFrames is positive. All state is static and
 * shared. Catalog and network callbacks only set pendingScreen and the message index it shows,
 * and tick applies them on the next frame. Settings and progress go to a single fixed-size record-store record.
 */
package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ControlPanel
{
    /**
     * Three version digits, taken in prepareMenu from characters 0, 2 and 4 of the
     * MIDlet-Version property, so "1.2.3" gives 1, 2, 3; setupVars copies them into scriptVars 200
     * to 202 for state 19.
     */
    private static byte[] version = new byte[] { 0, 0, 0 };
    public static MultiTapInput textInput;
    private static Random random;
    public static PoolCanvas gameCanvas;

    /**
     * Millisecond time, cut to int, stamped when menu 1 enters state 28 or menu 2 enters state 5;
     * tick measures the 30-second timeouts from it.
     */
    private static int timeoutStart = 0;
    /* accented characters 192..252: base character and accent glyph offset */
    private static byte[] accentTable = new byte[] {
        65, 24, 65, 30, 65, 18, 65, 12,
        65,  6,  0,  0,  0,  0, -57, 0,
        69, 24, 69, 30, 69, 18, 69,  6,
        73, 24, 73, 30, 73, 18, 73,  6,
         0,  0, -47, 0, 79, 24, 79, 30,
        79, 18, 79, 12, 79,  6,  0,  0,
         0,  0, 85, 24, 85, 30, 85, 18,
        85,  6,  0,  0,  0,  0, -33, 0,
    };

    /**
     * Number of coming paint calls that will redraw; paint counts it down, any key input and
     * setState set it to 1, and loadMenu phase 3 sets it to 10.
     */
    public static int dirtyFrames;

    /**
     * Per-frame entry point: applies timeouts and any screen queued by callbacks, turns the canvas
     * exit flag and key bit 16 into script key bits, then passes the keys to processInput.
     */
    public static void tick(int keys)
    {
        random.nextInt();

        // While menu 2 has sat in state 5 for over 30 seconds, the catalog object is closed and
        // rebuilt and state 7 is queued with statusMessageIndex 5, which setupVars turns into scriptVars[0]
        // = 4.
        if (menuId == 2)
        {
            // Both times are cut to int, so the two's-complement subtraction still gives the right
            // gap across wraparound as long as the gap is under about 24 days.
            if (menuState == 5 && ((int) System.currentTimeMillis() - timeoutStart) > 30000)
            {
                if (catalog != null)
                {
                    catalog.close();
                    catalog = new Catalog(PoolCanvas.app);
                }
                statusMessageIndex = 5;
                pendingScreen = 7;
            }

            // Queued screens are entered here, on the game loop, rather than inside the callbacks
            // that queue them; resetting to -1 makes each request run once.
            if (pendingScreen >= 0)
            {
                setState(pendingScreen);
                pendingScreen = -1;
            }
        }
        if (menuId == 1)
        {
            // A pending exit request is consumed once: it adds key bit 32 for the script, and from
            // states 0, 3 or 4 it jumps straight to state 18.
            if (PoolCanvas.exiting)
            {
                PoolCanvas.exiting = false;
                keys |= 32;
                if (menuState == 0 || menuState == 3 || menuState == 4)
                {
                    setState(18);
                }
            }

            // Same 30-second timeout for menu 1 waiting in state 28: the catalog is rebuilt and
            // state 29 is queued with statusMessageIndex 5.
            if (menuState == 28 && ((int) System.currentTimeMillis() - timeoutStart) > 30000)
            {
                if (catalog != null)
                {
                    catalog.close();
                    catalog = new Catalog(PoolCanvas.app);
                }
                statusMessageIndex = 5;
                pendingScreen = 29;
            }

            if (pendingScreen >= 0)
            {
                setState(pendingScreen);
                pendingScreen = -1;
            }
        }

        // In menu 1 states 15 and 16, key bit 16 replaces all other bits with bit 2; elsewhere bit
        // 16 also raises bit 64, the bit most applyCommand and handleCommand actions test before
        // acting.
        if (prevMenu == 1 && (menuState == 15 || menuState == 16))
        {
            if ((keys & 16) != 0)
            {
                keys = 2;
            }
        }
        else if ((keys & 16) != 0)
        {
            keys |= 64;
        }

        processInput(keys);
        // Any key bit, whether or not the script used it, schedules one repaint.
        if (keys != 0)
        {
            dirtyFrames = 1;
        }
    }

    /**
     * Stores the canvas, sets up path buffers and a 240x27 off-screen image that drawTitle fills
     * and drawProgress shows, restores saved settings, and prepares the catalog when the
     * descriptor asks for it.
     */
    public ControlPanel(PoolCanvas canvas)
    {
        gameCanvas = canvas;
        random = new Random();
        imagePath = new StringBuffer(32);
        palettePath = new StringBuffer(32);
        bannerImage = Image.createImage(240, 27);
        bannerGfx = bannerImage.getGraphics();

        // Must come before the optionFlags test below so that flagOn reflects the saved setting
        // rather than the default.
        loadSaveData();

        if ((PoolCanvas.optionFlags & 1) == 1)
        {
            flagOn = true;
        }

        initCatalog();
        // Arms the one-time handling in leaveState and setState for the first time menus 1 or 2
        // reach their entry states.
        firstRun = 1;
    }

    /* ================= Resources & scripts ================= */

    public static int language = -1;
    /**
     * Raw menu file for the current menuId; its little-endian header gives the offsets that
     * setState and loadMenu read.
     */
    private static byte[] menuData;
    /**
     * Text file for the current menu and language: byte 2 plus 2 gives the start of the 2-byte
     * text offset table, and bytes 6-7 give the largest text size.
     */
    private static byte[] textData;

    /**
     * Menu file number 1 to 3, chosen in loadMenu phase 1; it selects the data files and the
     * per-menu cases in the command and setup switches.
     */
    public static int menuId;
    /**
     * Absolute millisecond time, set in menu 2 states 1 and 2 to now plus 11 seconds and pushed to
     * now plus 10 seconds by command 7 while PoolCanvas.pauseRequested is set; command 7 moves on once it
     * passes.
     */
    public static long deadline;
    public static boolean flagOn;

    /**
     * Cursor for the readU8, readU16 and readU32 readers, used to walk sheet lists and state
     * scripts in menuData.
     */
    private static int readPos;
    /**
     * Separate cursor for readByte, readShort and readInt, used for state headers and key tables,
     * so header parsing never moves the script cursor.
     */
    private static int headerPos;
    /**
     * Position of the template table, 2-byte offsets indexed by template id, taken from header
     * bytes 4-5.
     */
    private static int templateTablePos;
    /**
     * Start of the element records that copyScript copies into scriptBuf, taken from header bytes
     * 6-7.
     */
    private static int scriptStart;
    /**
     * Start of the font table, 6 bytes per font, taken from header bytes 8-9; it also ends the
     * element region.
     */
    private static int fontTablePos;
    /**
     * Position of the current state's record, or -1 when the state number is past the state count,
     * in which case paint draws nothing and syncStateVars does nothing.
     */
    private static int scriptOffset;
    private static int textOffset;
    /**
     * All menu data is little-endian: bytes 0x34, 0x12 read as 0x1234. readInt gives a negative
     * value when the fourth byte has its top bit set.
     */
    private static int readByte()  { int v = menuData[headerPos] & 0xFF; headerPos++; return v; }
    private static int readShort() { int v = (menuData[headerPos+0]&0xFF)|((menuData[headerPos+1]&0xFF)<<8); headerPos += 2; return v; }
    private static int readInt()   { int v = (menuData[headerPos+0]&0xFF)|((menuData[headerPos+1]&0xFF)<<8)|((menuData[headerPos+2]&0xFF)<<16)|((menuData[headerPos+3]&0xFF)<<24); headerPos += 4; return v; }
    private static int readU8()    { int v = menuData[readPos] & 0xFF; readPos++; return v; }
    private static int readU16()   { int v = (menuData[readPos+0]&0xFF)|((menuData[readPos+1]&0xFF)<<8); readPos += 2; return v; }
    private static int readU32()   { int v = (menuData[readPos+0]&0xFF)|((menuData[readPos+1]&0xFF)<<8)|((menuData[readPos+2]&0xFF)<<16)|((menuData[readPos+3]&0xFF)<<24); readPos += 4; return v; }

    /**
     * Working copy of the element region; template instances patch it with applyPatchList and copyScript
     * restores it, so every patch lasts only for one template run.
     */
    private static byte[] scriptBuf;
    /**
     * Text ids for the left and right soft keys, copied from bytes 2 and 3 of the state record;
     * applyCommand may swap the left one until the next setState.
     */
    public static byte[] softKeyTexts = new byte[2];

    /**
     * Shared scratch for expanded text, at least 160 chars after phase 2; expandText writes a
     * terminating zero after the text, so it needs one spare slot.
     */
    public static char[] textBuf;
    /**
     * Target of every draw helper; paint and the soft-key methods set it, and drawTitle leaves it
     * pointing at the banner image.
     */
    public static Graphics gfx;

    /**
     * Images per sheet: either sub-images cut by ResourceLoader.loadSprite from a data file and a
     * sheet file, or one image loaded directly.
     */
    private static Image[][] sheetImages;
    private static StringBuffer imagePath;
    private static StringBuffer palettePath;
    /**
     * Metadata per sheet: either 4- or 6-byte records, or, for fonts, a 256-byte
     * character-to-glyph map followed by 6-byte glyph records.
     */
    private static byte[][]  sheetMeta;
    /**
     * Record size in bytes, 4 or 6, picked by chooseRecordSize, for each sheet's metadata; getRecordWidth,
     * getRecordHeight and drawSprite use it as the stride.
     */
    private static byte[]  recordSizes;

    /**
     * Sizes come from sub-image 0, so every sub-image of a sheet is taken to share that size.
     */
    private static int getFrameWidth(int sheet)    { return sheetImages[sheet][0].getWidth(); }
    private static int getFrameHeight(int sheet)   { return sheetImages[sheet][0].getHeight(); }
    private static void drawFrame(int x, int y, int sheet, int imageIndex, int anchor) { gfx.drawImage(sheetImages[sheet][imageIndex], x, y, Graphics.TOP | anchor); }
    /**
     * Bytes 0 and 1 of a 4-byte record are its width and height; measureWidth and measureHeight
     * use them for type 1 elements.
     */
    private static int getRecordWidth(int sheet, int record) { return sheetMeta[sheet][recordSizes[sheet]*record + 0] & 0xFF; }
    private static int getRecordHeight(int sheet, int record) { return sheetMeta[sheet][recordSizes[sheet]*record + 1] & 0xFF; }
    /**
     * Draws one rectangle of a sheet image: it clips to the record's width and height at (x, y),
     * then draws the whole image shifted by the record's source corner. With record {20, 10, 40,
     * 0} at x = 100, the clip covers 100 to 120 and the image is drawn at 60, so image columns 40
     * to 59 show. Anchor 1 first moves x left by half the width.
     */
    private static void drawSprite(int x, int y, int sheet, int record, int imageIndex, int anchor)
    {
        byte[] meta = sheetMeta[sheet];
        int off = recordSizes[sheet] * record;
        if (anchor == 1) x -= (meta[off+0] & 0xFF) / 2;
        gfx.setClip(x, y, meta[off+0] & 0xFF, meta[off+1] & 0xFF);
        gfx.drawImage(sheetImages[sheet][imageIndex], x - (meta[off+2] & 0xFF), y - (meta[off+3] & 0xFF), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 128-char scratch holding the digits from formatInt and, during wrapText, the current line
     * being measured.
     */
    private static char[] tempChars;

    /**
     * Loads a menu in three steps. Phase 1 allocates the per-menu buffers and reads the menu file.
     * Phase 2 reads the text file and builds sheets and fonts. Phase 3 sizes scriptBuf, clears
     * gameVars, lets prepareMenu choose the start state, then enters it. startState is passed
     * to prepareMenu; for menus 1 and 3 it comes back unchanged, so a negative value there
     * picks the default start state in header byte 16.
     */
    public static void loadMenu(int menu, int phase, int startState)
    {
        PoolCanvas.pauseRequested = false;
        try
        {
            switch (phase)
            {
            case 1:
                menuId = menu;
                // Each variable array has 256 entries because scripts give variable indexes as
                // single bytes; lineLengths allows 150 wrapped lines.
                tempChars = new char[128];
                lineLengths = new int[150];
                scriptVars = new int[256];
                gameVars = new int[256];
                varFlags = new byte[256];
                dialogBuf = new byte[1][255];
                switch (menuId)
                {
                case 1:
                    menuData = ResourceLoader.loadBytes("/menu01.bin", 5609);
                    break;
                case 2:
                    menuData = ResourceLoader.loadBytes("/menu02.bin", 1491);
                    break;
                case 3:
                    menuData = ResourceLoader.loadBytes("/menu03.bin", 2378);
                }
                break;

            case 2:
                loadText(false);
                // Text ids index 2-byte little-endian entries starting here, as expandText reads
                // them.
                textOffset = (textData[2] & 0xFF) + 2;

                int textSize;
                // Bytes 6-7 hold the largest text length; the 160 floor leaves room for formatted
                // numbers and runtime rows.
                if ((textSize = ((textData[6] & 0xFF) | ((textData[7] & 0xFF) << 8))) < 160)
                {
                    textSize = 160;
                }
                textBuf = new char[textSize];

                // Header bytes 12-13 point to the sheet list walked by readPos; bytes 20-21 point
                // to a table of 12-byte entries, one per sheet, whose bytes 0-1, 4-5 and 8-9 give
                // the sizes passed to loadBytes for the three files.
                readPos = menuData[12] & 0xFF | (menuData[13] & 0xFF) << 8;
                int sizeEntry = (menuData[20] & 0xFF) | ((menuData[21] & 0xFF) << 8);

                int sheetCount;
                sheetImages = new Image[sheetCount = readU8()][];
                sheetMeta = new byte[sheetCount][];
                recordSizes = new byte[sheetCount];

                // Each sheet entry is three zero-terminated paths: image data, sheet layout and
                // metadata; an empty path skips that file.
                for (int i = 0; i < sheetCount; i++)
                {
                    int imgW = -1;
                    int imgH = -1;
                    readString(imagePath);
                    readString(palettePath);

                    if (imagePath.length() > 0)
                    {
                        if (palettePath.length() > 0)
                        {
                            // Two-file form: the layout file starts with an 8-byte header whose
                            // bytes 4-5 give the size of one frame, and each frame becomes its own
                            // Image.
                            byte[] imageBytes = ResourceLoader.loadBytes(imagePath.toString(), (menuData[sizeEntry + 0] & 0xFF) | ((menuData[sizeEntry + 1] & 0xFF) << 8));
                            byte[] sheetBytes;
                            int frameSize = (sheetBytes = ResourceLoader.loadBytes(palettePath.toString(), (menuData[sizeEntry + 4] & 0xFF) | ((menuData[sizeEntry + 5] & 0xFF) << 8)))[4] & 0xFF | ((sheetBytes[5] & 0xFF) << 8);
                            // For example, a 608-byte layout file with frame size 200 gives (608 -
                            // 8) / 200 = 3 sub-images.
                            int frameTotal = (sheetBytes.length - 8) / frameSize;
                            sheetImages[i] = new Image[frameTotal];
                            for (int j = 0; j < frameTotal; j++)
                            {
                                sheetImages[i][j] = ResourceLoader.loadSprite(imageBytes, sheetBytes, imageBytes.length, j);
                            }
                            System.gc();
                        }
                        else
                        {
                            sheetImages[i] = new Image[1];
                            // One-file form: a single image loaded by path, held as sub-image 0.
                            sheetImages[i][0] = Image.createImage(imagePath.toString());
                        }
                        imgW = sheetImages[i][0].getWidth();
                        imgH = sheetImages[i][0].getHeight();
                    }

                    readString(imagePath);
                    if (imagePath.length() > 0)
                    {
                        sheetMeta[i] = ResourceLoader.loadBytes(imagePath.toString(), menuData[sizeEntry + 8] & 0xFF | (menuData[sizeEntry + 9] & 0xFF) << 8);
                        // Record size is chosen with the image size, so that the 4-byte layout is
                        // only accepted when its rectangles fit the image.
                        recordSizes[i] = (byte) chooseRecordSize(sheetMeta[i], imgW, imgH);
                    }

                    // Advances for every sheet, even when its paths were empty, so the size table
                    // stays aligned with the sheet list.
                    sizeEntry += 12;
                }
                System.gc();
                break;

            case 3:
                // The element region runs from scriptStart to fontTablePos, the same span
                // copyScript copies.
                int size = (menuData[8] & 0xFF | (menuData[9] & 0xFF) << 8) - (menuData[6] & 0xFF | (menuData[7] & 0xFF) << 8);
                int entryState = 0;

                scriptBuf = new byte[size];
                // Cleared before prepareMenu so the values it stores, such as gameVars[0]
                // and gameVars[6], reach the first state.
                for (int j = 0; j < 256; j++)
                {
                    gameVars[j] = 0;
                }

                // A negative value from prepareMenu falls back to the default start state
                // in header byte 16.
                if ((entryState = prepareMenu(menuId, startState)) < 0)
                {
                    entryState = menuData[16] & 0xFF;
                }

                setState(entryState);
                dirtyFrames = 10;
                System.gc();
                break;
            }
        }
        catch (java.lang.Exception e)
        {
            // Any failure in a phase, such as a missing resource or an offset past the data, ends
            // that phase here, with only PoolCanvas.loadError set to 1.
            PoolCanvas.loadError = 1;
        }
    }

    /**
     * Frees everything one loaded menu holds. It calls prepareMenuUnload first, while text and fonts
     * still exist, then drops every reference and asks for garbage collection.
     */
    public static void unloadAll()
    {
        if (menuData != null)
        {
            prepareMenuUnload(menuId);
        }
        if (sheetImages != null)
        {
            for (int i = 0; i < sheetImages.length; i++)
            {
                if (sheetImages[i] != null)
                {
                    for (int j = 0; j < sheetImages[i].length; j++)
                    {
                        sheetImages[i][j] = null;
                    }
                }
                sheetImages[i] = null;
                sheetMeta[i] = null;
            }
        }
        sheetImages = null;
        sheetMeta = null;
        recordSizes = null;
        menuData = null;
        textData = null;
        textBuf = null;
        scriptBuf = null;
        tempChars = null;
        lineLengths = null;
        scriptVars = null;
        gameVars = null;
        varFlags = null;
        dialogBuf = null;
        System.gc();
    }

    /**
     * Variables that outlive a state within one menu; syncStateVars links chosen scriptVars to slots
     * here, and platform code and commands read and write fixed slots.
     */
    public static int[] gameVars;
    /**
     * Per-state variables, cleared by setState, then filled from the state's initial values and by
     * setupVars; text placeholders and applyPatchList patches read them.
     */
    public static int[] scriptVars;
    /**
     * Per-variable flags from the state's variable block: the low 6 bits are the range used by key
     * kinds 4 and 5, bit 7 makes the value wrap instead of clamp, and bit 6 links the variable to
     * gameVars.
     */
    private static byte[] varFlags;
    /**
     * Index of the highlighted selectable item; runScript compares it with each item's index,
     * cursor keys move it, and command 49 maps it to a slot.
     */
    private static int cursorIndex;
    /**
     * Nonzero when the state header asks for cursor movement through cursorIndex; when zero every
     * selectable item is active and the second counter runs from keys 4 and 8.
     */
    private static int cursorEnabled;
    /**
     * True while runScript is inside the highlighted template instance, where nodes use their
     * alternate element.
     */
    private static boolean inHighlightedItem;
    /**
     * Key table position of the highlighted item, found while paint runs the script; processInput
     * does nothing until a paint has set it.
     */
    private static int keyTablePos;
    /**
     * State saved by key kinds 0 and 1 and restored by kinds 2 and 3.
     */
    private static int savedState;
    /**
     * Height of the title banner line, taken from the font's line height; 0 means the banner has
     * not been drawn, which is the only case in which drawTitle draws.
     */
    private static int bannerHeight;
    /**
     * Value passed to states 6, 7 and 29, which store it minus 1 in scriptVars[0] to choose their
     * message.
     */
    private static int statusMessageIndex;
    /**
     * Value passed to states 8, 25 and 30, which store it minus 1 in scriptVars[0].
     */
    private static int noticeMessageIndex;
    /**
     * Screen queued by callbacks and commands for tick to enter; -1 means none.
     */
    private static int pendingScreen = -1;
    private static int scoreRevision;
    private static int sceneReady;
    private static int lastValue;
    /**
     * Score waiting to be sent to the catalog, -1 when none; it is saved with the settings and
     * cleared by setPending.
     */
    private static int pendingScore = -1;
    /**
     * Saved flag; when it is 1, entering menu 1 sets gameVars[0] = 1.
     */
    private static int careerInProgress;

    /**
     * menuId at the last setState; leaveState receives it with menuState so settings of the state
     * being left apply to the right menu.
     */
    public static int prevMenu;
    public static int menuState;
    /**
     * Two 5-int counter slots filled from the state header. Slot 0 (entries 0-4) is index,
     * looked-up value, highest index (-1 when absent), a header short, and table position; its
     * value shifts x for nodes with tag bit 0x10. Slot 5 (entries 5-9) is the scroll index, scroll
     * offset, highest index, viewport height and table position used for lists.
     */
    private static int[] counterSlots = new int[10];
    /**
     * x, y, width and height of the script node being run, then a copy of them.
     */
    private static int[] nodeBounds = new int[8];

    /**
     * Set while command 10 is active and cleared by commands 11 and 12.
     */
    public static boolean textEntryActive;

    /**
     * Redraws the current state while dirtyFrames is positive: it reads the state record, runs the
     * script tree, draws the optional bottom background, the two soft-key texts and the scroll
     * arrows.
     */
    public static void paint(Graphics g)
    {
        gfx = g;
        if (dirtyFrames > 0)
        {
            dirtyFrames--;
            if (scriptOffset >= 0)
            {
                // Record layout: font, font style, two soft-key text ids (held in softKeyTexts, so
                // skipped here), background element, soft-key margin, cursorEnabled, then three
                // length-prefixed blocks (variables and the two counter tables) before the script
                // root.
                readPos = scriptOffset;
                int font = readU8();
                int fontStyle = readU8();
                readU8();
                readU8();
                int leftText = softKeyTexts[0] & 0xFF;
                int rightText = softKeyTexts[1] & 0xFF;
                int backgroundElement = readU8();
                int softKeyMargin = readU8();
                readU8();
                int varBlockLength = readU8();
                readPos += varBlockLength;
                int firstTableLength = readU8();
                readPos += firstTableLength;
                int secondTableLength = readU8();
                readPos += secondTableLength;

                // Restores scriptBuf before the run so no template patch from the last frame
                // remains; runScript draws the tree and also sets keyTablePos for the highlighted
                // item.
                copyScript();
                runScript(0, 0, 0, 0);

                // 255 means no background; otherwise the element's 2-byte offset comes from the
                // index table at the start of scriptBuf and it is drawn full-width against the
                // bottom edge.
                if (backgroundElement != 255)
                {
                    copyScript();
                    int offset;
                    int height = measureHeight(offset = scriptBuf[(backgroundElement << 1) + 0] & 0xFF | (scriptBuf[(backgroundElement << 1) + 1] & 0xFF) << 8);
                    drawElement(offset, true, 0, 320 - height, 240, height, 0);
                }

                gfx.setClip(0, 0, 240, 320);
                // The margin's low nibble is the inset from the side and its high nibble is the
                // distance above the bottom: margin 0x23 puts the left text at x = 3, y = 318 and
                // the right text at x = 237. Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM.
                int leftLen = expandText(textBuf, 0, leftText, 0);
                drawText(softKeyMargin & 0xF, 320 - (softKeyMargin >> 4), font, textBuf, 0, leftLen, fontStyle, 36);
                int rightLen = expandText(textBuf, 0, rightText, 0);
                drawText(240 - (softKeyMargin & 0xF), 320 - (softKeyMargin >> 4), font, textBuf, 0, rightLen, fontStyle, 40);

                /* scroll indicator: clipped to show only the arrows that apply */
                if (overlayImage != null && (counterSlots[7] > 0 || lineCount > visibleLines))
                {
                    int atTop = 0;
                    int atBottom = 0;
                    // With wrapped text on screen its line position decides; otherwise the list
                    // scroll index is compared with its highest value.
                    if (visibleLines != 0)
                    {
                        if (scrollPos == 0)
                        {
                            atTop = 1;
                        }
                        else if (scrollPos >= lineCount - visibleLines)
                        {
                            atBottom = 1;
                        }
                    }
                    else if (counterSlots[5] == 0)
                    {
                        atTop = 1;
                    }
                    else if (counterSlots[5] >= counterSlots[7])
                    {
                        atBottom = 1;
                    }

                    if (atTop != 0)
                    {
                        gfx.setClip(0, 314, 240, 6);
                    }
                    else if (atBottom != 0)
                    {
                        gfx.setClip(0, 309, 240, 6);
                    }
                    else
                    {
                        gfx.setClip(0, 0, 240, 320);
                    }
                    gfx.drawImage(overlayImage, 120, 320, 33);
                }
            }
        }
    }

    /**
     * Loads the text file for menuId and language, with -1 using the same file as 0; any other
     * language value leaves textData as it was. With reset it also redraws the title banner and
     * reallocates textBuf to the size in bytes 6-7, with the same 160 floor as loadMenu.
     */
    private static void loadText(boolean reset)
    {
        switch (menuId)
        {
        case 1:
            switch (language)
            {
            case -1:
            case 0:
                textData = ResourceLoader.loadBytes("/menu01_en.txb", 9491);
                break;
            case 1:
                textData = ResourceLoader.loadBytes("/menu01_fr.txb", 10354);
                break;
            case 2:
                textData = ResourceLoader.loadBytes("/menu01_de.txb", 10076);
                break;
            case 3:
                textData = ResourceLoader.loadBytes("/menu01_it.txb", 9891);
                break;
            case 4:
                textData = ResourceLoader.loadBytes("/menu01_es.txb", 9798);
                break;
            }
            break;
        case 2:
            switch (language)
            {
            case -1:
            case 0:
                textData = ResourceLoader.loadBytes("/menu02_en.txb", 2418);
                break;
            case 1:
                textData = ResourceLoader.loadBytes("/menu02_fr.txb", 2733);
                break;
            case 2:
                textData = ResourceLoader.loadBytes("/menu02_de.txb", 2582);
                break;
            case 3:
                textData = ResourceLoader.loadBytes("/menu02_it.txb", 2694);
                break;
            case 4:
                textData = ResourceLoader.loadBytes("/menu02_es.txb", 2765);
                break;
            }
            break;
        case 3:
            switch (language)
            {
            case -1:
            case 0:
                textData = ResourceLoader.loadBytes("/menu03_en.txb", 6251);
                break;
            case 1:
                textData = ResourceLoader.loadBytes("/menu03_fr.txb", 6932);
                break;
            case 2:
                textData = ResourceLoader.loadBytes("/menu03_de.txb", 6686);
                break;
            case 3:
                textData = ResourceLoader.loadBytes("/menu03_it.txb", 6560);
                break;
            case 4:
                textData = ResourceLoader.loadBytes("/menu03_es.txb", 6534);
                break;
            }
            break;
        }
        if (reset)
        {
            bannerHeight = 0;
            drawTitle(0, 0);
            textOffset = (textData[2] & 0xFF) + 2;
            textBuf = new char[Math.max(textData[6] & 0xFF | (textData[7] & 0xFF) << 8, 160)];
        }
        // Forces the next wrapped-text element to wrap again against the new text.
        cacheKey = -1;
    }

    /**
     * Reads zero-terminated bytes from readPos into buffer, leaving readPos past the terminator;
     * inserting at i is the same as appending.
     */
    private static String readString(StringBuffer buffer)
    {
        buffer.setLength(0);
        int i = 0;
        char ch;
        while ((ch = (char) readU8()) != '\0')
        {
            buffer.insert(i, ch);
            i++;
        }
        return buffer.toString();
    }

    /**
     * Returns the metadata record size, 6 or 4. When the length fits both, for example 24 bytes, 4
     * is kept only if every 4-byte rectangle has positive size and fits the image. A length that
     * fits only 6, such as 18, gives 6; anything else, including lengths that fit neither, gives
     * 4.
     */
    private static int chooseRecordSize(byte[] meta, int width, int height)
    {
        int length;
        int quads = (length = meta.length) / 4;
        int sixes = length / 6;
        if (quads * 4 == length && sixes * 6 == length)
        {
            /* size fits both layouts: accept 4-byte records only if every rectangle lies inside the image */
            int valid = 1;
            for (int i = 0; i < length / 4; i++)
            {
                int w = meta[i * 4 + 0] & 0xFF;
                int h = meta[i * 4 + 1] & 0xFF;
                int srcX = meta[i * 4 + 2] & 0xFF;
                int srcY = meta[i * 4 + 3] & 0xFF;
                if (w <= 0 || h <= 0 || srcX + w > width || srcY + h > height)
                {
                    valid = 0;
                    break;
                }
            }
            if (valid == 0)
            {
                return 6;
            }
        }
        else if (quads * 4 != length && sixes * 6 == length)
        {
            return 6;
        }
        return 4;
    }

    /**
     * Copies part number part of a text into out at pos, expands placeholders, ends it with a
     * zero, and returns the number of characters written, without the zero. A text is a part count
     * followed by parts, each a 2-byte little-endian length and its bytes. A part index past the
     * count writes nothing and returns 0.
     */
    public static int expandText(char[] out, int pos, int textId, int part)
    {
        byte[] src;
        int srcPos;
        if (textId >= 254)
        {
            // Ids 254 and above read runtime rows of dialogBuf instead of textData; 255 selects
            // row 0, which setupVars and applyCommand fill.
            src = dialogBuf[1 - (textId - 254)];
            srcPos = 0;
        }
        else
        {
            src = textData;
            srcPos = textData[textOffset + textId * 2 + 0] & 0xFF | (textData[textOffset + textId * 2 + 1] & 0xFF) << 8;
        }
        int length = 0;
        int parts = src[srcPos] & 0xFF;
        srcPos++;
        int i = 0;
        while (i < parts)
        {
            int partLen = src[srcPos + 0] & 0xFF | (src[srcPos + 1] & 0xFF) << 8;
            srcPos += 2;
            if (i != part)
            {
                srcPos += partLen;
                i++;
                continue;
            }
            int j = 0;
            while (j < partLen)
            {
                /* '{' starts a placeholder: type byte (1 = number variable, else sub-text) and index */
                if (src[srcPos] == 123)
                {
                    // The index byte is stored plus one. Type 1 prints scriptVars[index] in
                    // decimal; any other type inserts part index of runtime row 0. A placeholder
                    // uses three bytes of the part length.
                    int index = src[srcPos + 2] - 1 & 0xFF;
                    int count;
                    if (src[srcPos + 1] == 1)
                    {
                        count = formatInt(scriptVars[index], 10, 0);
                        for (int k = 0; k < count; k++)
                        {
                            out[pos++] = tempChars[k];
                        }
                    }
                    else
                    {
                        count = expandText(out, pos, 255, index);
                        pos += count;
                    }
                    length += count;
                    srcPos += 2;
                    j += 2;
                }
                else
                {
                    out[pos++] = (char) (src[srcPos] & 0xFF);
                    length++;
                }
                j++;
                srcPos++;
            }
            // The terminator goes past the counted length, so out needs one slot beyond the text.
            out[pos] = '\0';
            break;
        }
        return length;
    }

    /**
     * Returns the pixel width of count characters. A font entry holds sheet index, line height,
     * baseline, spacing, extra line gap and a style byte. Each character adds its glyph record's
     * width plus spacing, including the last one: two glyphs of widths 5 and 6 with spacing 1 give
     * 13.
     */
    public static int measureText(int font, char[] text, int start, int count)
    {
        byte spacing = menuData[fontTablePos + font * 6 + 3];
        byte[] glyphs = sheetMeta[menuData[fontTablePos + font * 6 + 0] & 0xFF];
        int width = 0;
        int idx = start;
        for (; count > 0; count--)
        {
            int ch;
            // Codes 192 to 252 use the base character from accentTable; the & 0x1F folds 224 to 252
            // onto the same 32 entries as 192 to 223, so 200 and 232 both use entry 8.
            if ((ch = text[idx] & 0xFF) >= 192 && ch <= 252)
            {
                ch = accentTable[((ch - 192 & 0x1F) << 1) + 0] & 0xFF;
            }
            // Glyph index 255 means the font lacks that character, so the width of the glyph for
            // code 101 is used instead.
            if ((glyphs[ch] & 0xFF) != 255)
            {
                width += glyphs[(glyphs[ch] & 0xFF) * 6 + 256 + 0] + spacing;
            }
            else
            {
                width += glyphs[(glyphs[101] & 0xFF) * 6 + 256 + 0] + spacing;
            }
            idx++;
        }
        return width;
    }

    /**
     * Draws count characters with a font. Each glyph record is width, height, source x, source y,
     * x offset and y offset. The glyph is clipped to its cell and the font sheet is drawn shifted
     * so only that cell shows. The clip is left set to the last glyph, so callers set their own
     * clip before drawing other things.
     */
    public static void drawText(int x, int y, int font, char[] text, int start, int count, int style, int anchor)
    {
        int baseline = menuData[fontTablePos + font * 6 + 2] & 0xFF;
        byte spacing = menuData[fontTablePos + font * 6 + 3];
        int imageIndex;
        if ((menuData[fontTablePos + font * 6 + 5] & 0xFF) != 255)
        {
            imageIndex = style;
        }
        else
        {
            imageIndex = 0;
        }
        Image image = sheetImages[menuData[fontTablePos + font * 6 + 0] & 0xFF][imageIndex];
        byte[] glyphs;
        if ((glyphs = sheetMeta[menuData[fontTablePos + font * 6 + 0] & 0xFF]) != null)
        {
            // Anchor bit 8 right-aligns and bit 1 centres, both by measuring first; bit 0x20
            // treats y as the bottom and lifts it by the baseline.
            if ((anchor & 9) != 0)
            {
                int width = measureText(font, text, start, count);
                if ((anchor & 8) != 0)
                {
                    x -= width;
                }
                else
                {
                    x -= width >> 1;
                }
            }
            if ((anchor & 0x20) != 0)
            {
                y -= baseline;
            }
            int length = glyphs.length;
            int baseY = y + baseline;
            int idx = start;
            for (; count > 0; count--)
            {
                byte accent = 0;
                int ch;
                if ((ch = text[idx] & 0xFF) >= 192 && ch <= 252)
                {
                    int entry = (ch - 192 & 0x1F) << 1;
                    accent = accentTable[entry + 1];
                    ch = accentTable[entry + 0] & 0xFF;
                }
                if ((glyphs[ch] & 0xFF) != 255)
                {
                    int glyph = (glyphs[ch] & 0xFF) * 6 + 256;
                    // Anchor 20 is TOP|LEFT, with all placement done through the offsets.
                    gfx.setClip(x - glyphs[glyph + 4], baseY - glyphs[glyph + 5], glyphs[glyph + 0], glyphs[glyph + 1]);
                    gfx.drawImage(image, x - glyphs[glyph + 4] - (glyphs[glyph + 2] & 0xFF),
                            baseY - glyphs[glyph + 5] - (glyphs[glyph + 3] & 0xFF), 20);
                    if (accent > 0)
                    {
                        /* accent glyphs are stored at the end of the table, centred over the base glyph */
                        int accentGlyph = length - accent;
                        // Accent records are counted back from the end of the metadata, and the
                        // accent is centred on the base glyph: base width 8 and accent width 4
                        // shift it right by 2.
                        gfx.setClip(x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2, baseY - glyphs[accentGlyph + 5], glyphs[accentGlyph + 0],
                                glyphs[accentGlyph + 1]);
                        gfx.drawImage(image, x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2 - (glyphs[accentGlyph + 2] & 0xFF),
                                baseY - glyphs[accentGlyph + 5] - (glyphs[accentGlyph + 3] & 0xFF), 20);
                    }
                    x += glyphs[glyph + 0] + spacing;
                }
                else
                {
                    // Missing glyphs draw nothing but still take the fallback width, so following
                    // text stays spaced.
                    x += glyphs[(glyphs[101] & 0xFF) * 6 + 256 + 0] + spacing;
                }
                idx++;
            }
        }
    }

    /**
     * Breaks text into lines no wider than width and fills lineLengths and lineCount, while
     * visibleLines becomes how many lines of line height plus gap fit in height. Lines break at
     * spaces, at a backslash, which forces a break, or after 100 characters. Each entry counts the
     * characters a line uses, including the space or backslash that ends it, so "ab cd" broken at
     * the space gives lengths 3 and 2.
     */
    private static void wrapText(int font, char[] text, int start, int count, int width, int height)
    {
        visibleLines = height / ((menuData[fontTablePos + font * 6 + 1] & 0xFF) + menuData[fontTablePos + font * 6 + 4]);
        int lineStart = 0;
        int breakAt = -1;
        int line = 0;
        int mustBreak = 0;
        for (int i = 0; i < count; i++)
        {
            char ch = (char) (text[start + i] & 0xFF);
            // Widths are checked only where a break could happen, measuring the characters
            // gathered in tempChars since the line started.
            if (i == count - 1 || ch == ' ' || ch == '\\')
            {
                int lineWidth = measureText(font, tempChars, 0, i - lineStart);
                if (i == count - 1)
                {
                    if (lineWidth >= width)
                    {
                        mustBreak = 1;
                    }
                }
                else if (lineWidth < width)
                {
                    breakAt = i;
                }
                else
                {
                    mustBreak = 1;
                }
            }
            if (ch == '\\' || i - lineStart >= 100)
            {
                mustBreak = 1;
            }
            tempChars[i - lineStart] = ch;
            if (mustBreak != 0)
            {
                // When no space was seen, i steps back until the gathered characters fit, so a
                // long word is cut mid-word.
                if (breakAt == -1)
                {
                    /* no space to break at: step back until the line fits */
                    for (; measureText(font, tempChars, 0, i - lineStart + 1) >= width; i--) {}
                    breakAt = i;
                    ch = (char) (text[start + i] & 0xFF);
                }
                // Bit 16 marks a line ended by a backslash so drawWrapped can leave the backslash
                // out; the loop then resumes after the break.
                lineLengths[line] = breakAt - lineStart + 1;
                if (ch == '\\')
                {
                    lineLengths[line] |= 0x10000;
                }
                lineStart = breakAt + 1;
                i = breakAt;
                line++;
                breakAt = -1;
                mustBreak = 0;
            }
        }
        // Text after the last break becomes the final line.
        if (count - lineStart > 0)
        {
            lineLengths[line] = count - lineStart;
            line++;
        }
        lineCount = line;
    }

    /**
     * Draws the lines from firstLine for as many as visibleLines allows, each one line height
     * below the last, using lineLengths from the last wrapText run.
     */
    private static void drawWrapped(int firstLine, int x, int y, int font, char[] text, int start, int style, int anchor)
    {
        int lineHeight = (menuData[fontTablePos + font * 6 + 1] & 0xFF) + menuData[fontTablePos + font * 6 + 4];
        for (int i = 0; i < lineCount; i++)
        {
            int len;
            if (((len = lineLengths[i]) & 0x10000) != 0)
            {
                /* forced line break: the '\' itself is not drawn */
                len = (len & 0xFFFF) - 1;
            }
            // Lines outside the window are not drawn, but start still moves past them so the
            // visible lines begin at the right character.
            if (i >= firstLine && i < firstLine + visibleLines)
            {
                drawText(x, y, font, text, start, len, style, anchor);
                y += lineHeight;
            }
            start += lineLengths[i] & 0xFFFF;
        }
    }

    /**
     * Writes value into tempChars as decimal and returns the length. digits sets how many places
     * are looked at and leading = 1 keeps leading zeros. For example 42 with 4 digits gives "42",
     * or "0042" with leading set. Digits above that range are dropped, so 12345 with 3 digits
     * gives "345"; negatives get a '-' first.
     */
    private static int formatInt(int value, int digits, int leading)
    {
        int len = 0;
        if (value < 0)
        {
            tempChars[0] = '-';
            value = -value;
            len = 1;
        }
        int divisor = 1;
        for (int i = digits - 1; i > 0; i--)
        {
            divisor *= 10;
        }
        for (int i = digits; i > 0; i--)
        {
            int digit = value / divisor % 10;
            // The last place is always written, so 0 prints as "0"; the first nonzero digit turns
            // on writing for the rest.
            if (i == 1 || leading != 0 || digit != 0)
            {
                tempChars[len] = (char) (digit + 48);
                leading = 1;
                len++;
            }
            divisor /= 10;
        }
        return len;
    }

    /**
     * Overwrites scriptBuf with the original element region, undoing every applyPatchList patch.
     */
    private static void copyScript()
    {
        int len = fontTablePos - scriptStart;
        System.arraycopy(menuData, scriptStart, scriptBuf, 0, len);
    }

    /**
     * Applies the effects of leaving a state, called by setState before any state data is reset.
     * Leaving menu 1 state 6 or 7 packs scriptVars 0, 3 and 1 into optionFlags bits 0, 1 and 2,
     * reloads text if the language changed, and saves. Leaving state 11 drops the input helper
     * created on entry.
     */
    private static void leaveState(int menu, int state)
    {
        // The first time menu 2 leaves state 2, the catalog step runs instead of any other leave
        // action.
        if (menuId == 2 && firstRun != 0 && state == 2)
        {
            firstRun = 0;
            showCatalog();
            return;
        }
        switch (menu)
        {
        case 1:
            switch (state)
            {
            case 6:
            case 7:
                PoolCanvas.optionFlags = scriptVars[0] | (scriptVars[3] << 1) | (scriptVars[1] << 2);
                if (language != scriptVars[2])
                {
                    language = scriptVars[2];
                    loadText(true);
                }
                saveData();
                break;
            case 11:
                textInput = null;
                System.gc();
                break;
            }
            break;
        }
    }

    /**
     * Reads a patch list at readPos: a count, then per patch an element id, an offset within that
     * element stored minus one, and a flags byte. The low 3 bits give the number of bytes. With
     * bit 7 the bytes come big-endian from scriptVars[varIndex] instead of inline: flags 0x82 with
     * scriptVars[5] = 0x0134 writes 0x01 then 0x34. With apply false the list is still read,
     * keeping readPos in step.
     */
    private static void applyPatchList(boolean apply)
    {
        int count = readU8();
        for (int i = 0; i < count; i++)
        {
            int elementId = readU8();
            int elementOffset = readU8() + 1;
            int targetPos = elementOffset + (scriptBuf[(elementId << 1) + 0] & 0xFF | (scriptBuf[(elementId << 1) + 1] & 0xFF) << 8);
            int flags = readU8();
            int varIndex = 0;

            if ((flags & 0x80) != 0)
            {
                varIndex = readU8();
            }

            int byteIndex = 0;
            while (byteIndex < (flags & 7))
            {
                int value;
                if ((flags & 0x80) != 0)
                {
                    value = (scriptVars[varIndex] >> ((flags & 7) - 1 - byteIndex) * 8) & 0xFF;
                }
                else
                {
                    value = readU8();
                }
                if (apply)
                {
                    scriptBuf[targetPos] = (byte) value;
                }
                byteIndex++;
                targetPos++;
            }
        }
    }

    /**
     * Draws one element record from scriptBuf into the given box; align 1 puts it on the right
     * edge and 2 centres it. Byte 1 is a visibility flag for most types. Types are: 1 sheet
     * rectangle, 3 whole frame, 4, 10 and 11 grids, 5 box, 6 bar, 7 text line, 8 wrapped text, and
     * 12 number.
     */
    private static void drawElement(int offset, boolean stretch, int x, int y, int width, int height, int align)
    {
        gfx.setClip(x, y, width, height);

        int anchor;
        // Anchor values are Graphics RIGHT (8), HCENTER (1) and LEFT (4).
        if (align == 1) { x += width; anchor = 8; }
        else if (align == 2) { x += width / 2; anchor = 1; }
        else { anchor = 4; }

        switch (scriptBuf[offset] & 0xFF)
        {
        case 1:
            if (scriptBuf[offset + 1] != 0)
            {
                drawSprite(x, y, scriptBuf[offset + 2] & 0xFF, scriptBuf[offset + 3] & 0xFF, scriptBuf[offset + 4] & 0xFF, anchor);
                return;
            }
            break;
        case 3:
            if (scriptBuf[offset + 1] != 0)
            {
                drawFrame(x, y, scriptBuf[offset + 2] & 0xFF, scriptBuf[offset + 3] & 0xFF, anchor);
                return;
            }
            break;
        case 4:
            drawGrid(offset, x, y, width, height, 3, 3);
            return;
        case 5:
            if (scriptBuf[offset + 1] != 0)
            {
                // Inside a grid (stretch false) the box uses its own stored size. A negative byte
                // 13 adds a shadow one pixel down and right in colour bytes 10-12, then the fill
                // uses bytes 4-6 and the outline bytes 7-9.
                if (!stretch)
                {
                    width  = scriptBuf[offset + 2] & 0xFF;
                    height = scriptBuf[offset + 3] & 0xFF;
                }
                gfx.setClip(0, 0, 240, 320);
                if (scriptBuf[offset + 13] < 0)
                {
                    gfx.setColor(scriptBuf[offset + 10] & 0xFF, scriptBuf[offset + 11] & 0xFF, scriptBuf[offset + 12] & 0xFF);
                    gfx.fillRect(x + 1, y + 1, width, height);
                }
                gfx.setColor(scriptBuf[offset + 4] & 0xFF, scriptBuf[offset + 5] & 0xFF, scriptBuf[offset + 6] & 0xFF);
                gfx.fillRect(x, y, width, height);
                gfx.setColor(scriptBuf[offset + 7] & 0xFF, scriptBuf[offset + 8] & 0xFF, scriptBuf[offset + 9] & 0xFF);
                gfx.drawRect(x, y, width - 1, height - 1);
                return;
            }
            break;
        case 6:
            if (scriptBuf[offset + 1] != 0)
            {
                // Bar: when value byte 5 is below maximum byte 4, the clip width shrinks in
                // proportion, for example 3 of 4 over 100 pixels gives 75; then byte 3 copies of
                // the frame are drawn side by side.
                if ((scriptBuf[offset + 5] & 0xFF) < scriptBuf[offset + 4])
                {
                    width = scriptBuf[offset + 5] * width / scriptBuf[offset + 4];
                }
                gfx.setClip(x, y, width, height);
                for (int count = scriptBuf[offset + 3] & 0xFF; count > 0; count--)
                {
                    drawFrame(x, y, scriptBuf[offset + 2] & 0xFF, scriptBuf[offset + 6] & 0xFF, anchor);
                    x += getFrameWidth(scriptBuf[offset + 2] & 0xFF);
                }
            }
            break;
        case 7:
            if (scriptBuf[offset + 1] != 0)
            {
                // Text id byte 4, part byte 5, font byte 6, style byte 7; TOP is added to the
                // alignment anchor.
                int len = expandText(textBuf, 0, scriptBuf[offset + 4] & 0xFF, scriptBuf[offset + 5] & 0xFF);
                drawText(x, y, scriptBuf[offset + 6] & 0xFF, textBuf, 0, len, scriptBuf[offset + 7] & 0xFF, 16 | anchor);
                return;
            }
            break;
        case 8:
            if (scriptBuf[offset + 1] != 0)
            {
                int len = expandText(textBuf, 0, scriptBuf[offset + 4] & 0xFF, scriptBuf[offset + 5] & 0xFF);
                /* re-wrap only when the element or its text changes */
                if (cacheKey != (offset << 16 | ((scriptBuf[offset + 4] & 0xFF) << 8 | scriptBuf[offset + 5] & 0xFF)))
                {
                    cacheKey = offset << 16 | ((scriptBuf[offset + 4] & 0xFF) << 8 | scriptBuf[offset + 5] & 0xFF);
                    wrapText(scriptBuf[offset + 6] & 0xFF, textBuf, 0, len, width, height);
                }
                // Only the lines from scrollPos onward are drawn; processInput moves scrollPos a
                // page at a time.
                drawWrapped(scrollPos, x, y, scriptBuf[offset + 6] & 0xFF, textBuf, 0, scriptBuf[offset + 7] & 0xFF, 20);
                return;
            }
            break;
        case 10:
            drawGrid(offset, x, y, width, height, 3, 1);
            return;
        case 11:
            drawGrid(offset, x, y, width, height, 1, 3);
            return;
        case 12:
            if (scriptBuf[offset + 1] != 0)
            {
                // Byte 6 is sign-extended as the value, byte 2 gives the digit count, byte 3 the
                // leading-zero flag, and bytes 4 and 5 the font and style.
                int len = formatInt(scriptBuf[offset + 6] << 24 >> 24, scriptBuf[offset + 2], scriptBuf[offset + 3]);
                drawText(x, y, scriptBuf[offset + 4] & 0xFF, tempChars, 0, len, scriptBuf[offset + 5] & 0xFF, 16 | anchor);
            }
            break;
        }
    }

    /**
     * Returns how many bytes an element record uses in scriptBuf, so callers can step to the next
     * sibling; any other type yields 0.
     */
    private static int elementSize(int offset)
    {
        int size = 0;
        switch (scriptBuf[offset] & 0xFF)
        {
        case 1:  return 5;
        case 3:  return 4;
        case 5:  return 15;
        case 6:  return 7;
        case 7:
        case 8:  return 9;
        // Composite records are one type byte plus the first child's size times the cell count, 9
        // or 3: a 3x3 grid of type 3 frames is 1 + 9 * 4 = 37 bytes.
        case 4:
            offset++;
            size++;
            for (int i = 0; i < 9; i++)
            {
                size += elementSize(offset);
            }
            break;
        case 10:
        case 11:
            offset++;
            size++;
            for (int i = 0; i < 3; i++)
            {
                size += elementSize(offset);
            }
            break;
        }
        return size;
    }

    /**
     * Returns an element's natural height. A row of three (type 10) takes its first cell, a column
     * of three (type 11) adds its cells, and a 3x3 grid adds the first cell of each row, skipping
     * three cells per row.
     */
    private static int measureHeight(int offset)
    {
        int height = 0;
        switch (scriptBuf[offset] & 0xFF)
        {
        case 1: height = getRecordHeight(scriptBuf[offset + 2] & 0xFF, scriptBuf[offset + 3] & 0xFF); break;
        case 3: height = getFrameHeight(scriptBuf[offset + 2] & 0xFF); break;
        case 5: height = scriptBuf[offset + 3] & 0xFF; break;
        case 6: height = getFrameHeight(scriptBuf[offset + 2] & 0xFF); break;
        case 7:
        case 12:
        case 8: height = scriptBuf[offset + 3] & 0xFF; break;
        case 10:
            offset++;
            height = measureHeight(offset);
            break;
        case 11:
            offset++;
            for (int i = 0; i < 3; i++)
            {
                height += measureHeight(offset);
                offset += elementSize(offset);
            }
            break;
        case 4:
            offset++;
            for (int i = 0; i < 3; i++)
            {
                height += measureHeight(offset);
                for (int j = 0; j < 3; j++)
                {
                    offset += elementSize(offset);
                }
            }
            break;
        }
        return height;
    }

    /**
     * Returns an element's natural width. A column (type 11) takes its first cell, while a row or
     * 3x3 grid adds the three cells of its first row.
     */
    private static int measureWidth(int offset)
    {
        int width = 0;
        switch (scriptBuf[offset] & 0xFF)
        {
        case 1: width = getRecordWidth(scriptBuf[offset + 2] & 0xFF, scriptBuf[offset + 3] & 0xFF); break;
        case 3: width = getFrameWidth(scriptBuf[offset + 2] & 0xFF); break;
        case 5: width = scriptBuf[offset + 2] & 0xFF; break;
        case 6: width = getFrameWidth(scriptBuf[offset + 2] & 0xFF) * (scriptBuf[offset + 3] & 0xFF); break;
        case 7:
        case 8:
        case 12: width = (scriptBuf[offset + 2] & 0xFF); break;
        case 11:
            offset++;
            width = measureWidth(offset);
            break;
        case 4:
        case 10:
            offset++;
            for (int i = 0; i < 3; i++)
            {
                width += measureWidth(offset);
                offset += elementSize(offset);
            }
            break;
        }
        return width;
    }

    /**
     * Draws a grid that stretches to a box: corner and edge sizes come from the first row and
     * first column, the middle row and column repeat to fill, and the last row and column are set
     * against the far edges.
     */
    private static void drawGrid(int offset, int x, int y, int width, int height, int cols, int rows)
    {
        int[] colWidth = new int[] { 0, 0, 0 };
        int[] rowHeight = new int[] { 0, 0, 0 };
        offset++;
        int firstCell = offset;

        // Widths are measured only in row 0 and heights only in column 0, while offset walks
        // every cell.
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                if (row == 0)
                {
                    colWidth[col] = measureWidth(offset);
                }
                if (col == 0)
                {
                    rowHeight[row] = measureHeight(offset);
                }
                offset += elementSize(offset);
            }
        }

        /* the middle row and column repeat to fill the requested size */
        int cell = firstCell;
        int curY = y;
        for (int row = 0; row < rows; row++)
        {
            int rowCopies = 1;
            if (row == 1)
            {
                // With heights 10, 20, 10 in a box 100 high, (100 - 20) / 20 + 1 = 5 copies of the
                // middle row are drawn.
                rowCopies = (height - (rowHeight[0] + rowHeight[2])) / rowHeight[1] + 1;
            }
            int rowStart = cell;
            for (; rowCopies > 0; rowCopies--)
            {
                int curX = x;
                cell = rowStart;
                for (int col = 0; col < cols; col++)
                {
                    int colCopies = 1;
                    if (col == 1)
                    {
                        // With widths 10, 20, 10 in a box 100 wide, 5 middle copies cover x + 10
                        // to x + 110; each call to drawElement clips to its cell.
                        colCopies = (width - (colWidth[0] + colWidth[2])) / colWidth[1] + 1;
                    }
                    for (; colCopies > 0; colCopies--)
                    {
                        drawElement(cell, false, curX, curY, colWidth[col], rowHeight[row], 0);
                        curX += colWidth[col];
                    }
                    if (col == 1)
                    {
                        // The right column is then placed against the right edge at x + 90,
                        // drawing over the end of the last middle copy.
                        curX = x + width - colWidth[2];
                    }
                    cell += elementSize(cell);
                }
                curY += rowHeight[row];
            }
            if (row == 1)
            {
                curY = y + height - rowHeight[2];
            }
        }
    }

    /**
     * Runs one script node and its children, drawing them, and returns the number of selectable
     * items seen so far. A node has a tag, then x, y, width and height as 16-bit values relative
     * to the parent. Tag bits 0-1 choose container (0 or 1), leaf (2) or template instance (3).
     * flags bit 0 marks children of a scrolled list and bit 1 suppresses drawing while the records
     * are still read.
     */
    private static int runScript(int index, int flags, int offX, int offY)
    {
        int[] bounds = nodeBounds;
        int tag = readU8();
        for (int i = 0; i < 4; i++)
        {
            bounds[i] = readU16();
        }
        // List children are moved by both scroll offsets; any child whose y falls outside the
        // viewport height is read but not drawn, and the same goes for its children.
        if ((flags & 1) != 0)
        {
            flags = 0;
            bounds[0] -= counterSlots[1];
            bounds[1] -= counterSlots[6];
            if (bounds[1] < 0 || bounds[1] >= counterSlots[8])
            {
                flags = 2;
            }
        }
        bounds[0] += offX;
        bounds[1] += offY;

        int x = bounds[0];
        int y = bounds[1];
        int element;
        int count;
        int align;

        // Container: child count, then an element when tag bit 0x80 is set and an alternate
        // element when 0x40 is set; inside the highlighted instance the alternate is drawn.
        if ((tag & 3) < 2)
        {
            int altElement = 255;
            element = 255;
            count = readU8();
            if ((tag & 0x80) != 0)
            {
                element = readU8();
            }
            if ((tag & 0x40) != 0)
            {
                altElement = readU8();
            }
            if (inHighlightedItem && altElement != 255)
            {
                element = altElement;
            }
            // Bit 0x20 makes this node a scrolled list, so its children get flags 1; its extra
            // byte is skipped.
            if ((tag & 0x20) != 0)
            {
                readU8();
                flags = 1;
            }
            // Bit 0x10 moves the node left by the value of counter slot 0.
            if ((tag & 0x10) != 0)
            {
                x -= counterSlots[1];
            }
            System.arraycopy(bounds, 0, bounds, 4, 4);
            align = 0;
        }
        else
        {
            if ((tag & 3) == 3)
            {
                /* template instance: patch the script, run the template, then restore */
                int templateId = readU8();
                copyScript();
                applyPatchList(true);
                // Bit 0x80 makes the instance selectable: when no cursor is used or its index
                // equals cursorIndex, it becomes the highlighted one and keyTablePos marks its 4-byte
                // key chunk and key list, which are then skipped here.
                if ((tag & 0x80) != 0)
                {
                    if (cursorEnabled == 0 || cursorIndex == index)
                    {
                        inHighlightedItem = true;
                        keyTablePos = readPos;
                    }
                    readPos += 4;
                    int len = readU8();
                    readPos += len;
                    index++;
                }
                int resumePos = readPos;
                // Jumps to the template's record, skips one byte, applies its second patch list
                // only for the highlighted instance, and runs it at this instance's position.
                readPos = menuData[templateTablePos + templateId * 2 + 0] & 0xFF | (menuData[templateTablePos + templateId * 2 + 1] & 0xFF) << 8;
                readU8();
                applyPatchList(inHighlightedItem);
                runScript(index, flags, x, y);
                inHighlightedItem = false;
                // Undoes the patches and goes back to the instance's stream position, so the next
                // sibling starts from clean data.
                copyScript();
                readPos = resumePos;
                return index;
            }
            element = readU8();
            align = readU8();
            count = 0;
        }

        // A leaf uses its alignment, and align 2 also makes boxes keep their own stored size.
        if (element != 255 && (flags & 2) == 0)
        {
            drawElement(scriptBuf[(element << 1) + 0] & 0xFF | (scriptBuf[(element << 1) + 1] & 0xFF) << 8, align != 2, bounds[0], bounds[1], bounds[2], bounds[3], align & 3);
        }

        for (int i = 0; i < count; i++)
        {
            index = runScript(index, flags, x, y);
        }
        return index;
    }

    /**
     * Walks the state's variable block at record byte 7: a length, then 6-byte entries of variable
     * index, flags and a 32-bit value. Flag 0x40 links the variable to gameVars slot value, copied
     * in on load and written back on save; other variables are set to value on load only. The
     * script cursor is restored afterwards.
     */
    private static void syncStateVars(boolean save)
    {
        if (scriptOffset >= 0)
        {
            int i;
            int savedReadPos = readPos;
            readPos = scriptOffset;

            readPos += 7;
            int count = readU8() / 6;

            for (i = 0; i < count; i++)
            {
                int varIdx = readU8();
                int flagsByte = readU8();
                varFlags[varIdx] = (byte) flagsByte;
                int value = readU32();
                if ((flagsByte & 0x40) != 0)
                {
                    if (save)
                    {
                        gameVars[value] = scriptVars[varIdx];
                    }
                    else
                    {
                        scriptVars[varIdx] = gameVars[value];
                    }
                }
                else if (!save)
                {
                    scriptVars[varIdx] = value;
                }
            }
            readPos = savedReadPos;
        }
    }

    /**
     * Enters a state. It runs leave actions, resets scroll, wrap and cursor state, reloads the
     * table offsets from the menu header, reads the state record, resets all per-state variables,
     * then applies the script's initial values followed by setupVars overrides.
     */
    public static void setState(int state)
    {
        int i;
        // Runs before scriptVars is cleared, because the leave actions read the leaving state's
        // values.
        leaveState(prevMenu, menuState);

        if (menuId == 1 && firstRun != 0 && (state == 0 || state == 1 || state == 3 || state == 4))
        {
            firstRun = 0;
        }
        // Menu 1 state 0 is redirected: with communityEnabled 0 to state 3 when a catalog address
        // exists, or 4 when it does not; otherwise to state 1 when no catalog address exists.
        if (menuId == 1 && state == 0 && communityEnabled == 0)
        {
            if (catalogUrl != null)
            {
                state = 3;
            }
            else
            {
                state = 4;
            }
        }
        if (menuId == 1 && state == 0 && catalogUrl == null)
        {
            state = 1;
        }

        scrollPos = 0;
        visibleLines = 0;
        lineCount = -1;
        cursorIndex = 0;
        inHighlightedItem = false;
        keyTablePos = -1;
        cacheKey = -1;
        prevMenu = menuId;
        menuState = state;

        dirtyFrames = 1;

        templateTablePos = menuData[4] & 0xFF | (menuData[5] & 0xFF) << 8;
        scriptStart = menuData[6] & 0xFF | (menuData[7] & 0xFF) << 8;
        fontTablePos = menuData[8] & 0xFF | (menuData[9] & 0xFF) << 8;
        headerPos = menuData[2] & 0xFF | (menuData[3] & 0xFF) << 8;

        // The state table starts with a count byte followed by 2-byte offsets to each state
        // record.
        if (menuState < (menuData[headerPos] & 0xFF))
        {
            headerPos++;
            headerPos = scriptOffset = (menuData[headerPos + menuState*2 + 0]&0xFF)|((menuData[headerPos + menuState*2 + 1]&0xFF)<<8);
            headerPos += 6;
            // After the record's first six bytes: cursorEnabled, then the length of the variable block,
            // which is skipped here and read later by syncStateVars.
            cursorEnabled = readByte();
            i = readByte();
            headerPos += i;

            softKeyTexts[0] = menuData[scriptOffset + 2];
            softKeyTexts[1] = menuData[scriptOffset + 3];

            int slotBase = 0;
            // Each counter table block has a length byte that includes its 3 header bytes; when
            // nonzero it gives the highest index, a 16-bit value and, following them, 2-byte
            // entries whose position is kept.
            for (i = 0; i < 2; i++)
            {
                counterSlots[slotBase+0] = 0;
                counterSlots[slotBase+1] = 0;
                counterSlots[slotBase+2] = -1;

                int blockLength;
                if ((blockLength = readByte()) > 0)
                {
                    counterSlots[slotBase+2] = readByte();
                    counterSlots[slotBase+3] = readShort();
                    counterSlots[slotBase+4] = headerPos;
                    headerPos += blockLength - 3;
                }
                slotBase += 5;
            }
        }
        else
        {
            scriptOffset = -1;
        }

        for (i = 0; i < 256; i++)
        {
            scriptVars[i] = 0;
            varFlags[i] = 0;
        }

        // Initial values load first so setupVars can override them with state-specific settings.
        syncStateVars(false);
        setupVars(menuId, menuState);
    }

    /**
     * Selected character, 0 to 2, indexing the per-character rows of the ball arrays.
     */
    public static int playerChar = 0;

    public static int subMode;
    public static int stageLevel;
    public static int selectedSlot;
    /**
     * Saved progress value; loadSaveData rounds a nonzero value down to 4, 7 or 10 by character,
     * and command 50 steps it.
     */
    public static int progressLevel = 0;

    public static int lastPlayerChar;
    /**
     * Runtime text rows read through text id 255, using the text layout expandText expects; each
     * row is 255 bytes.
     */
    private static byte[][] dialogBuf;
    /**
     * Characters used by each wrapped line, with bit 16 set when a backslash ended the line.
     */
    private static int[] lineLengths;
    /**
     * Element offset, text id and part of the last wrapped text; -1 forces a new wrap.
     */
    private static int cacheKey;
    /**
     * Number of wrapped lines, -1 until a wrapped element is drawn in the state.
     */
    private static int lineCount;
    /**
     * First wrapped line shown.
     */
    private static int scrollPos;
    /**
     * Wrapped lines that fit in the element, 0 when the state shows none.
     */
    private static int visibleLines;

    /**
     * Name text from the catalog or the save data; up to 16 characters of it are stored.
     */
    private static String playerName;
    private static String catalogUrl;
    /**
     * Set when the matching descriptor property is "true"; it changes the values setupVars puts in
     * scriptVars[206] and the stage chosen by command 1.
     */
    private static boolean usDeployed;

    /**
     * Maps key bits onto the actions of the highlighted item and returns the bits the actions did
     * not use. The chunk at keyTablePos holds a command in its top byte (255 for none) and four
     * signed 6-bit cursor steps. A key list follows. After that come list scrolling, page
     * scrolling of wrapped text, and the two counters.
     */
    private static int processInput(int keys)
    {
        if (keyTablePos > 0)
        {
            headerPos = keyTablePos;
            int runCommand = 0;
            int commandArg = 0;
            int next = -1;
            int usedBits = 0;
            int chunk = readInt();
            int command = chunk >> 24 & 255;

            // The list length counts bytes: 2 per action, plus 2 for a conditional one and 1 for
            // kinds 7 to 9.
            for (int count = readByte(); count > 0; count -= 2)
            {
                int op = readByte();
                int arg = readByte();
                int param = 0;

                // Op bit 7 adds a variable and an alternate argument, used when that variable is
                // zero.
                if ((op & 0x80) != 0)
                {
                    int varIdx = readByte();
                    param = readByte();
                    count -= 2;
                    if (scriptVars[varIdx] == 0)
                    {
                        arg = param;
                    }
                }

                // The low nibble is the action kind and bits 4-6 are the key bit that fires it.
                int kind = op & 15;
                int bitPos = (op >> 4) & 7;

                if (kind == 7 || kind == 9 || kind == 8)
                {
                    param = readByte();
                    count--;
                }

                if ((keys & (1 << bitPos)) != 0)
                {
                    switch (kind)
                    {
                    // Kinds 0 and 2 save linked variables, then fall through into 1 and 3: 1
                    // remembers this state and goes to arg, 3 goes back to the remembered state.
                    case 0: syncStateVars(true);
                    case 1: savedState = menuState; next = arg; break;
                    case 2: syncStateVars(true);
                    case 3: next = savedState; break;
                    // The value stays in 0 to range - 1. With varFlags 0x83 (wrap, range 3), 2
                    // steps to 0; with 0x03 it stays at 2. Decrement from 0 gives 2 or 0 the same
                    // way.
                    case 4:
                        scriptVars[arg]++;
                        if (scriptVars[arg] >= (varFlags[arg] & 63))
                        {
                            if ((varFlags[arg] & 128) == 0)
                            {
                                scriptVars[arg] = (varFlags[arg] & 63) - 1;
                            }
                            else
                            {
                                scriptVars[arg] -= (varFlags[arg] & 63);
                            }
                        }
                        break;
                    case 5:
                        scriptVars[arg]--;
                        if (scriptVars[arg] < 0)
                        {
                            if ((varFlags[arg] & 128) == 0)
                            {
                                scriptVars[arg] = 0;
                            }
                            else
                            {
                                scriptVars[arg] = (varFlags[arg] & 63) - 1;
                            }
                        }
                        break;
                    // Kind 6 saves linked variables and asks for handleCommand with arg after the
                    // state change.
                    case 6: runCommand = 1; commandArg = arg; syncStateVars(true); break;
                    case 7:
                    case 8:
                    case 9: gameVars[param] = arg; break;
                    }
                    // Every bit that fired an action is removed from the returned keys.
                    usedBits |= 1 << bitPos;
                }
            }

            // The command sees all keys, including ones the actions used.
            if (command != 255)
            {
                keys = applyCommand(menuId, keys, command);
            }

            keys &= ~usedBits;

            if (next >= 0)
            {
                setState(next);
            }
            // A command ends input handling, skipping cursor movement.
            if (runCommand != 0)
            {
                handleCommand(menuId, commandArg);
                return keys;
            }

            if (cursorEnabled != 0)
            {
                /* signed 6-bit cursor steps per direction are packed into the chunk */
                if ((keys & 1) != 0) cursorIndex += (chunk << 14) >> 26;
                // The steps for key bits 1, 2, 4 and 8 sit in chunk bits 12-17, 18-23, 0-5 and
                // 6-11; 0x3F in bits 0-5 is -1, so key bit 4 moves cursorIndex back one.
                if ((keys & 2) != 0) cursorIndex += (chunk << 8) >> 26;
                if ((keys & 4) != 0) cursorIndex += (chunk << 26) >> 26;
                if ((keys & 8) != 0) cursorIndex += (chunk << 20) >> 26;

                if (counterSlots[7] > 0)
                {
                    // The item's table entry is its y position; the scroll index steps until that
                    // y lies between the scroll offset and the offset plus the viewport height.
                    int target = menuData[counterSlots[9] + cursorIndex * 2 + 0] & 255 | (menuData[counterSlots[9] + cursorIndex * 2 + 1] & 255) << 8;

                    while (target < counterSlots[6] && counterSlots[5] > 0)
                    {
                        counterSlots[5]--;
                        counterSlots[6] = menuData[counterSlots[9] + counterSlots[5] * 2 + 0] & 255 | (menuData[counterSlots[9] + counterSlots[5] * 2 + 1] & 255) << 8;
                    }
                    while (target > counterSlots[6] + counterSlots[8] && counterSlots[5] < counterSlots[7])
                    {
                        counterSlots[5]++;
                        counterSlots[6] = menuData[counterSlots[9] + counterSlots[5] * 2 + 0] & 255 | (menuData[counterSlots[9] + counterSlots[5] * 2 + 1] & 255) << 8;
                    }
                }
            }
        }

        // With no list table, keys 4 and 8 page wrapped text by one screen, stopping at the top
        // and before running past the last line.
        if (counterSlots[7] < 0)
        {
            if ((keys & 4) != 0)
            {
                scrollPos -= visibleLines;
                if (scrollPos < 0)
                {
                    scrollPos = 0;
                }
            }
            if ((keys & 8) != 0 && scrollPos + visibleLines < lineCount)
            {
                scrollPos += visibleLines;
            }
        }

        // Slot 0 always follows keys 1 and 2; slot 5 follows keys 4 and 8 only when the cursor
        // does not use them.
        updateCounter(keys, 1, 0);
        if (cursorEnabled == 0)
        {
            updateCounter(keys, 4, 5);
        }

        return keys;
    }

    /**
     * Steps a counter slot down on minusKey and up on the key bit above it, clamps it to 0 to its
     * highest index, and reads its value from the slot's table. A slot with highest index 0 or -1
     * is left alone.
     */
    private static void updateCounter(int keys, int minusKey, int slot)
    {
        if (counterSlots[slot + 2] > 0)
        {
            if ((keys & minusKey) != 0)
            {
                counterSlots[slot + 0]--;
                if (counterSlots[slot + 0] < 0)
                {
                    counterSlots[slot + 0] = 0;
                }
            }
            if ((keys & (minusKey+minusKey)) != 0)
            {
                counterSlots[slot + 0]++;
                if (counterSlots[slot + 0] > counterSlots[slot + 2])
                {
                    counterSlots[slot + 0] = counterSlots[slot + 2];
                }
            }
            counterSlots[slot + 1] = menuData[counterSlots[slot + 4] + counterSlots[slot + 0] * 2 + 0] & 255 | (menuData[counterSlots[slot + 4] + counterSlots[slot + 0] * 2 + 1] & 255) << 8;
        }
    }

    /**
     * Save data is big-endian, unlike the menu files.
     */
    private static int readInt32BE(byte[] buf, int pos)
    {
        return (buf[pos + 0] & 0xFF) << 24 | (buf[pos + 1] & 0xFF) << 16 | (buf[pos + 2] & 0xFF) << 8 | (buf[pos + 3] << 0) & 0xFF;
    }

    private static void writeInt32BE(byte[] out, int pos, int value)
    {
        out[pos + 0] = (byte)(value >> 24 & 0xFF);
        out[pos + 1] = (byte)(value >> 16 & 0xFF);
        out[pos + 2] = (byte)(value >> 8 & 0xFF);
        out[pos + 3] = (byte)((value >> 0) & 0xFF);
    }

    /**
     * Reads the first record of the settings store. Its layout is seven 32-bit values (input mask,
     * character, progress, career-in-progress flag, unlock state, prize total, language), 33 ball-type bytes,
     * 33 counter bytes, 3 initials, 16 name bytes and the pending score. It returns 0 on success,
     * 1 if reading failed and 2 if closing failed. Fields read before a failure keep their new
     * values.
     */
    private static int loadSaveData()
    {
        int result = 0;
        RecordStore store = null;
        int nameLength = 0;
        char[] nameChars = new char[16];

        try
        {
            store = RecordStore.openRecordStore("RMS_NAME", false);
            byte[] buf = new byte[1024];
            store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), buf, 0);

            int pos = 0;

            PoolCanvas.optionFlags = readInt32BE(buf, 0);
            pos += 4;
            playerChar = readInt32BE(buf, 4);
            pos += 4;
            lastPlayerChar = playerChar;
            progressLevel = readInt32BE(buf, 8);
            pos += 4;
            careerInProgress = readInt32BE(buf, 12);
            pos += 4;
            unlockState = readInt32BE(buf, 16);
            pos += 4;
            PoolCanvas.prizeTotal = readInt32BE(buf, 20);
            pos += 4;
            language = readInt32BE(buf, 24);
            pos += 4;

            // Progress is rounded to a fixed step for the last character: 4, 7 or 10.
            if (progressLevel != 0)
            {
                if (lastPlayerChar == 0)
                {
                    progressLevel = 4;
                }
                else if (lastPlayerChar == 1)
                {
                    progressLevel = 7;
                }
                else
                {
                    progressLevel = 10;
                }
            }

            if (PoolCanvas.slotStates == null)
            {
                PoolCanvas.slotStates = new byte[3][11];
            }
            if (PoolCanvas.slotAttempts == null)
            {
                PoolCanvas.slotAttempts = new byte[3][11];
            }

            for (int c = 0; c < 3; c++)
            {
                for (int i = 0; i < 11; i++)
                {
                    PoolCanvas.slotStates[c][i] = buf[pos];
                    pos++;
                }
            }
            for (int c = 0; c < 3; c++)
            {
                for (int i = 0; i < 11; i++)
                {
                    PoolCanvas.slotAttempts[c][i] = buf[pos];
                    pos++;
                }
            }
            for (int i = 0; i < 3; i++)
            {
                initials[i] = (char)(buf[pos] & 255);
                pos++;
            }

            // The name length counts the nonzero bytes among the 16, and the pending score at byte
            // 113 is read only when a name exists.
            nameLength = 0;
            for (int i = 0; i < 16; i++)
            {
                nameChars[i] = (char)(buf[pos] & 255);
                if (buf[pos] != 0)
                {
                    nameLength++;
                }
                pos++;
            }
            if (nameLength > 0)
            {
                playerName = new String(nameChars, 0, nameLength);
                pendingScore = readInt32BE(buf, pos);
            }
        }
        catch (Exception e)
        {
            result = 1;
        }

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }

    /**
     * Replaces the settings store with one 1024-byte record in the layout loadSaveData reads. The
     * PoolCanvas ball arrays must already exist. The return code comes from the last step that
     * failed: 1 delete, 2 open or add, 3 close.
     */
    private static int saveData()
    {
        int result = 0;
        RecordStore store = null;
        System.gc();

        byte[] buf = new byte[1024];

        try
        {
            // Deleting first means each save is the only record, so loadSaveData's first record is
            // always the latest.
            RecordStore.deleteRecordStore("RMS_NAME");
        }
        catch (Exception e)
        {
            result = 1;
        }

        int pos = 0;

        writeInt32BE(buf, 0, PoolCanvas.optionFlags);
        pos += 4;
        writeInt32BE(buf, 4, playerChar);
        pos += 4;
        writeInt32BE(buf, 8, progressLevel);
        pos += 4;
        writeInt32BE(buf, 12, careerInProgress);
        pos += 4;
        writeInt32BE(buf, 16, unlockState);
        pos += 4;
        writeInt32BE(buf, 20, PoolCanvas.prizeTotal);
        pos += 4;
        writeInt32BE(buf, 24, language);
        pos += 4;

        for (int c = 0; c < 3; c++)
        {
            for (int i = 0; i < 11; i++)
            {
                buf[pos] = PoolCanvas.slotStates[c][i];
                pos++;
            }
        }

        for (int c = 0; c < 3; c++)
        {
            for (int i = 0; i < 11; i++)
            {
                buf[pos] = PoolCanvas.slotAttempts[c][i];
                pos++;
            }
        }

        for (int i = 0; i < 3; i++)
        {
            buf[pos] = (byte) initials[i];
            pos++;
        }

        // Each name character is kept as its low byte, padded with zeros up to 16.
        for (int i = 0; i < 16; i++)
        {
            if (playerName != null && i < playerName.length())
            {
                buf[pos] = (byte)playerName.charAt(i);
                pos++;
            }
            else
            {
                buf[pos] = 0;
                pos++;
            }
        }

        writeInt32BE(buf, pos, pendingScore);

        try
        {
            store = RecordStore.openRecordStore("RMS_NAME", true);
            store.addRecord(buf, 0, 1024);
        }
        catch (Exception e)
        {
            result = 2;
        }

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            result = 3;
        }

        return result;
    }

    private static Image   bannerImage;
    private static Graphics bannerGfx;

    /**
     * Draws text textId in font, centred, into the off-screen banner over a fixed fill colour, and
     * records the line height in bannerHeight. It does nothing while bannerHeight is nonzero, so
     * the banner is built once until loadText resets it.
     */
    private static void drawTitle(int font, int textId)
    {
        if (bannerHeight == 0)
        {
            gfx = bannerGfx;
            gfx.setClip(0, 0, 240, 27);
            gfx.setColor(14155784);
            gfx.fillRect(0, 0, 240, 27);
            int len = expandText(textBuf, 0, textId, 0);

            drawText(120, 0, font, textBuf, 0, len, 0, 17);
            bannerHeight = (menuData[fontTablePos + font*6 + 1] & 0xFF) + menuData[fontTablePos + font*6 + 4];
        }
    }

    /**
     * Draws the banner, when one exists, and a progress bar centred vertically: a banner 20 high
     * gives py = 146. The bar frame is 124 wide and fills up to 120 pixels, so 3 of 4 fills 90.
     * total must be positive when current is.
     */
    public static void drawProgress(Graphics g, int current, int total)
    {
        int py = (320 - (bannerHeight + 8)) / 2;
        int clamped = 0;
        g.setClip(0, 0, 240, 320);
        g.setGrayScale(255);

        if (bannerHeight > 0)
        {
            g.drawImage(bannerImage, 0, py, Graphics.TOP | Graphics.LEFT);
        }
        g.drawRect(58, py + 2 + bannerHeight, 123, 5);

        if (current > 0)
        {
            clamped = (current > total) ? total : current;
            int w = (120 * clamped) / total;
            g.fillRect(60, py + 4 + bannerHeight, w, 2);
        }
    }

    /**
     * Fixed value per slot used by setupVars state 14 and command 49 for scriptVars 10 to 20 and
     * 208.
     */
    private static byte[] slotKinds = new byte[] { 0, 1, 0, 1, 0, 0, 3, 1, 1, 0, 1 };

    /**
     * Runs per-menu platform setup before the first state and returns the start state, or -1 to
     * use the header default. Menu 1 saves and reads descriptor properties. Menu 2 picks the
     * language and the start state from properties. Menu 3 loads the character image into sheet 0.
     */
    private static int prepareMenu(int menu, int startState)
    {
        try
        {
            switch (menu)
            {
            /* Menu 1: Initialize */
            case 1:
                saveData();
                try
                {
                    overlayImage = Image.createImage("/mys.png");

                    // Any exception in this block ends it silently, and properties read after the
                    // failing call keep their earlier values.
                    if (PoolCanvas.app.getAppProperty("OPERATORCOMMUNITY") != null)
                    {
                        gameVars[6] = 1;
                    }

                    catalogUrl = PoolCanvas.app.getAppProperty("UNITYGAMECATALOGURL");

                    String ver;
                    if ((ver = PoolCanvas.app.getAppProperty("MIDlet-Version")) != null)
                    {
                        version[0] = (byte)(ver.charAt(0) - 48);
                        version[1] = (byte)(ver.charAt(2) - 48);
                        version[2] = (byte)(ver.length() > 4 ? ver.charAt(4) - 48 : 0);
                    }

                    if (PoolCanvas.app.getAppProperty("USDEPLOYED").equals("true"))
                    {
                        usDeployed = true;
                    }
                }
                catch (Exception ex) {}

                if (careerInProgress == 1)
                {
                    gameVars[0] = 1;
                }

                if (firstRun != 0) {}
                break;

            /* Menu 2: Determine language setting */
            case 2:
                String lang = null;

                // A forced language code in either case maps to 0 to 4; any other value leaves
                // language unchanged.
                if ((lang = PoolCanvas.app.getAppProperty("UNITYFORCELANGUAGE")) != null)
                {
                    if (lang.equals("en") || lang.equals("EN"))
                    {
                        language = 0;
                    }
                    if (lang.equals("fr") || lang.equals("FR"))
                    {
                        language = 1;
                    }
                    if (lang.equals("de") || lang.equals("DE"))
                    {
                        language = 2;
                    }
                    if (lang.equals("it") || lang.equals("IT"))
                    {
                        language = 3;
                    }
                    if (lang.equals("es") || lang.equals("ES"))
                    {
                        language = 4;
                    }
                }

                // Start state 2 when the operator property exists, with English forced if no
                // language was chosen; 1 when a language is known; otherwise 0.
                if (PoolCanvas.app.getAppProperty("OPERATORCOMMUNITY") != null)
                {
                    if (language == -1)
                    {
                        language = 0;
                    }
                    startState = 2;
                }
                else if (language >= 0)
                {
                    startState = 1;
                }
                else
                {
                    startState = 0;
                }
                break;

            /* Menu 3: Set character sprite */
            case 3:
                sheetImages[0][0] = null;
                imagePath.setLength(0);
                imagePath.insert(0, "/char00.png");
                // Index 5 takes the character digit and index 6 a letter from the selection, so
                // character 1 with slot 6 loads "/char1b.png".
                imagePath.setCharAt(5, (char)(48 + playerChar));

                if (selectedSlot == 6)
                {
                    imagePath.setCharAt(6, 'b');
                }
                else if (currentItem != 99)
                {
                    imagePath.setCharAt(6, 't');
                }
                else
                {
                    imagePath.setCharAt(6, 'g');
                }

                sheetImages[0][0] = Image.createImage(imagePath.toString());
                break;
            }
        }
        catch (Exception e) {}

        return startState;
    }

    private static Scene scene = null;
    private static Catalog catalog;
    private static String[] scoreNames = new String[] { " ", " ", " ", " ", " ", " ", " ", " ", " " , " " };
    private static int[] scoreValues = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Does the per-menu work before unloading. The banner is drawn when it is still empty, menus 1
     * and 3 drop the overlay image, and menu 2 copies text 9 into PoolCanvas.logoText, sized by a
     * first expandText call plus one for the terminator.
     */
    private static void prepareMenuUnload(int menu)
    {
        switch (menu)
        {
        case 1:
            drawTitle(0, 0);
            overlayImage = null;
            System.gc();
            break;
        case 2:
            drawTitle(0, 0);
            PoolCanvas.logoText = new char[expandText(textBuf, 0, 9, 0) + 1];
            expandText(PoolCanvas.logoText, 0, 9, 0);
            break;
        case 3:
            drawTitle(0, 0);
            overlayImage = null;
            break;
        }
    }

    /**
     * Sets state-specific variables after the script's initial values, per menu and state; many
     * cases copy settings into scriptVars or build runtime text rows in dialogBuf for text id 255.
     */
    private static void setupVars(int menu, int menuState)
    {
        switch (menu)
        {
        case 1:
            switch (menuState)
            {
            case 6:
            case 7:
                // Unpacks optionFlags bits 0, 2 and 1 into scriptVars 0, 1 and 3, the reverse of
                // leaveState, and puts the language in scriptVars[2].
                scriptVars[0] = PoolCanvas.optionFlags & 1;
                scriptVars[1] = (PoolCanvas.optionFlags & 4) >> 2;
                scriptVars[2] = language;
                scriptVars[3] = (PoolCanvas.optionFlags & 2) >> 1;
                break;

            case 9:
                scriptVars[5] = 0;
                break;

            case 11:
                textInput = new MultiTapInput();
                MultiTapInput.reset(1);
                break;

            case 12:
                // scriptVars[206] gets 49 when usDeployed is set and 48 otherwise; when
                // gameResult is nonzero it becomes 56, character 0 and progress 10, and
                // gameResult is cleared.
                if (usDeployed)
                {
                    scriptVars[206] = 49;
                }
                else
                {
                    scriptVars[206] = 48;
                }

                scriptVars[205] = playerChar;

                if (PoolCanvas.gameResult == 0)
                {
                    scriptVars[209] = progressLevel;
                }
                else
                {
                    scriptVars[206] = 56;
                    scriptVars[205] = 0;
                    scriptVars[209] = 10;
                    PoolCanvas.gameResult = 0;
                }
                break;

            // scriptVars[209] comes from gameResult: 4 gives 11 and also clears the start flags,
            // 0 gives 1, 4 or 7 by character, 2 gives 12 and other values 13.
            case 13:
                scriptVars[5] = 0;

                if (PoolCanvas.gameResult == 4)
                {
                    scriptVars[5] = 1;
                    scriptVars[209] = 11;
                    gameVars[0] = 0;
                    careerInProgress = 0;
                }
                else if (PoolCanvas.gameResult == 0)
                {
                    switch (playerChar)
                    {
                    case 0: scriptVars[209] = 1; break;
                    case 1: scriptVars[209] = 4; break;
                    case 2: scriptVars[209] = 7; break;
                    }
                }
                else
                {
                    scriptVars[210] = PoolCanvas.prizeTotal;
                    if (PoolCanvas.gameResult == 2)
                    {
                        scriptVars[209] = 12;
                    }
                    else
                    {
                        scriptVars[209] = 13;
                    }
                }

                if (usDeployed)
                {
                    scriptVars[206] = 49;
                }
                else
                {
                    scriptVars[206] = 48;
                }

                scriptVars[205] = playerChar;
                break;

            case 14:
                // For each of the 11 slots, scriptVars[10 + i] is the slot's fixed value plus 4
                // when the character has it, scriptVars[21 + i] is 1 when its type is 2, and slot
                // 6 also sets scriptVars[32] to 2 or 6.
                for (int i = 0; i < 11; i++)
                {
                    int unlockedOffset = 0;
                    int cleared = 0;
                    if (PoolCanvas.slotStates[playerChar][i] != 0)
                    {
                        unlockedOffset = 4;
                    }
                    if (PoolCanvas.slotStates[playerChar][i] == 2)
                    {
                        cleared = 1;
                    }
                    scriptVars[10 + i] = slotKinds[i] + unlockedOffset;
                    scriptVars[21 + i] = cleared;
                    if (i == 6)
                    {
                        if (PoolCanvas.slotStates[playerChar][i] == 0)
                        {
                            scriptVars[32] = 2;
                        }
                        else
                        {
                            scriptVars[32] = 6;
                        }
                    }
                }

                if (PoolCanvas.slotStates[playerChar][selectedSlot] == 0)
                {
                    scriptVars[208] = 3;
                }
                else if (selectedSlot == 6)
                {
                    scriptVars[208] = 2;
                }
                else
                {
                    scriptVars[208] = slotKinds[selectedSlot];
                }

                if (usDeployed)
                {
                    scriptVars[206] = 49;
                }
                else
                {
                    scriptVars[206] = 48;
                }
                scriptVars[205] = playerChar;
                break;

            case 17:
            {
                int range;
                if (unlockState == 0)
                {
                    range = 0;
                    for (int k = 0; k < 3; k++)
                    {
                        for (int j = 0; j < 11; j++)
                        {
                            if (PoolCanvas.pocketMap[k][j] != 99 && PoolCanvas.slotStates[k][j] != 0)
                            {
                                range++;
                            }
                        }
                    }
                    if (range < 2)
                    {
                        range = 2;
                    }
                }
                else
                {
                    range = 15;
                }
                // scriptVars[0] cycles through a range of 15 when unlockState is set, or else
                // through the count of occupied slots across all characters, at least 2.
                varFlags[0] = (byte)(128 | range);
                break;
            }

            case 19:
                scriptVars[200] = version[0];
                scriptVars[201] = version[1];
                scriptVars[202] = version[2];
                break;

            case 24:
                gameVars[100] = 0;
                break;

            case 25:
                gameVars[102] = noticeMessageIndex - 1;
                scriptVars[0] = noticeMessageIndex - 1;

                dialogBuf[0][0] = 1;
                dialogBuf[0][2] = 0;
                // Row 0 holds one part from text 85, where part 4 - (lastValue - 1) gives part 4
                // for lastValue 1; the length goes in byte 1 with 0 as the high byte.
                dialogBuf[0][1] = (byte)expandText(textBuf, 0, 85, 4 - (lastValue - 1));

                for (int k = 0; k < dialogBuf[0][1]; k++)
                {
                    dialogBuf[0][3 + k] = (byte)textBuf[k];
                }
                break;

            case 27:
            {
                dialogBuf[0][0] = 1;
                // The message is copied as one part with a 16-bit length; it must fit in 252 bytes
                // of the 255-byte row.
                dialogBuf[0][1] = (byte)(pendingMessage.length() & 255);
                dialogBuf[0][2] = (byte)(pendingMessage.length() >> 8 & 255);

                int pos = 3;
                for (int k = 0; k < pendingMessage.length(); k++)
                {
                    dialogBuf[0][pos++] = (byte)pendingMessage.charAt(k);
                }
                break;
            }

            case 28:
                timeoutStart = (int) System.currentTimeMillis();
                break;

            case 29:
                gameVars[101] = statusMessageIndex - 1;
                scriptVars[0] = statusMessageIndex - 1;
                break;

            case 30:
                gameVars[102] = noticeMessageIndex - 1;
                scriptVars[0] = noticeMessageIndex - 1;
                break;

            /* leaderboard: names are cut to 12 characters, from the tenth on shown as dots */
            case 31:
            {
                // Row 0 gets 10 parts of up to 12 characters each, at most 1 + 10 * 14 = 141
                // bytes; "ABCDEFGHIJKLMN" becomes "ABCDEFGHI...". Scores go to scriptVars 200 to
                // 209, and scriptVars[k] is 1 for each positive score.
                scriptVars[210] = scoreRevision;
                dialogBuf[0][0] = 10;

                int pos = 1;
                for (int k = 0; k < 10; k++)
                {
                    int len;
                    if ((len = scoreNames[k].length()) > 12)
                    {
                        len = 12;
                    }
                    dialogBuf[0][pos++] = (byte)(len & 255);
                    dialogBuf[0][pos++] = (byte)(len >> 8 & 255);

                    for (int j = 0; j < len; j++)
                    {
                        if (j < 9)
                        {
                            dialogBuf[0][pos] = (byte)scoreNames[k].charAt(j);
                        }
                        else
                        {
                            dialogBuf[0][pos] = 46;
                        }
                        pos++;
                    }

                    scriptVars[200 + k] = scoreValues[k];
                    if (scoreValues[k] > 0)
                    {
                        scriptVars[k] = 1;
                    }
                }
                break;
            }
            }
            break;

        case 2:
            switch (menuState)
            {
            case 1:
            case 2:
                // The wait ends 11 seconds from now, and the cursor starts on the item matching
                // optionFlags bit 0.
                deadline = System.currentTimeMillis() + 11000L;
                cursorIndex = (PoolCanvas.optionFlags & 1);
                break;

            case 3:
            {
                // Row 0 gets text 11, a space, then up to 9 characters of playerName, where
                // characters 7 to 9 show as dots: "PLAYERNAME1" gives "PLAYER...".
                int len = expandText(textBuf, 0, 11, 0);
                int pos = 3;

                int j;
                for (j = 0; j < len; j++)
                {
                    dialogBuf[0][pos++] = (byte)textBuf[j];
                }
                dialogBuf[0][pos++] = 32;

                int nameLen;
                if ((nameLen = playerName.length()) > 9)
                {
                    nameLen = 9;
                }
                int total = len + (nameLen + 1);

                dialogBuf[0][0] = 1;
                dialogBuf[0][1] = (byte)(total & 255);
                dialogBuf[0][2] = (byte)(total >> 8 & 255);

                for (j = 0; j < playerName.length(); j++)
                {
                    if (j < 6)
                    {
                        dialogBuf[0][pos] = (byte)playerName.charAt(j);
                    }
                    else if (j < 9)
                    {
                        dialogBuf[0][pos] = 46;
                    }
                    pos++;
                }
                break;
            }

            case 5:
                timeoutStart = (int) System.currentTimeMillis();
                break;

            case 6:
            case 7:
                gameVars[2] = statusMessageIndex - 1;
                scriptVars[0] = statusMessageIndex - 1;
                break;

            case 8:
                gameVars[6] = noticeMessageIndex - 1;
                scriptVars[0] = noticeMessageIndex - 1;
                break;
            }
            break;
        }
    }

    /**
     * Runs the chunk's command for the current menu with all pressed keys and returns them
     * unchanged. In menu 2, a command that leaves the inner switch with a plain break goes on to
     * startScene.
     */
    private static int applyCommand(int menu, int keys, int command)
    {
        menuSwitch:
        switch (menu)
        {
        case 1:
            switch (command)
            {
            // Copies the three input characters into row 0 and switches the left soft key to text
            // 8.
            case 10:
            {
                MultiTapInput.checkTimeout();

                dialogBuf[0][0] = 1;
                dialogBuf[0][1] = 3;
                dialogBuf[0][2] = 0;

                for (int k = 0; k < 3; k++)
                {
                    dialogBuf[0][3 + k] = (byte)MultiTapInput.buffer[k];
                }

                textEntryActive = true;
                softKeyTexts[0] = 8;
                dirtyFrames = 1;
                break;
            }

            case 11:
                textEntryActive = false;

                // On key 64 the entry restarts with character 95 in the first place and two 32
                // characters after it.
                if ((keys & 64) != 0)
                {
                    MultiTapInput.reset(1);
                    dialogBuf[0][0] = 1;
                    dialogBuf[0][1] = 3;
                    dialogBuf[0][2] = 0;
                    dialogBuf[0][3] = 95;
                    dialogBuf[0][4] = 32;
                    dialogBuf[0][5] = 32;
                }

                softKeyTexts[0] = 7;
                dirtyFrames = 1;
                break;

            case 12:
                textEntryActive = false;

                // On key 64, with a first character other than 95, the profile is wiped, the
                // initials are stored with 95 turned into a space, a new game is flagged and state
                // 12 is entered.
                if ((keys & 64) != 0 && dialogBuf[0][3] != 95)
                {
                    resetProfile();
                    for (int k = 0; k < 3; k++)
                    {
                        if (dialogBuf[0][3 + k] == 95)
                        {
                            initials[k] = ' ';
                        }
                        else
                        {
                            initials[k] = (char)dialogBuf[0][3 + k];
                        }
                    }
                    gameVars[0] = 1;
                    careerInProgress = 1;
                    PoolCanvas.gameResult = 0;
                    setState(12);
                }

                softKeyTexts[0] = 7;
                dirtyFrames = 1;
                break;

            case 14:
                if ((keys & 3) != 0)
                {
                    scrollPos = 0;
                }
                dirtyFrames = 1;
                break;

            case 40:
                // Mask 83 covers key bits 1, 2, 16 and 64. Sound turns on when scriptVars[0] is 1,
                // then the looping track restarts, track 2 plays, or all sound stops, depending on
                // what SoundPlayer reports.
                if ((keys & 83) != 0)
                {
                    SoundPlayer.setEnabled(scriptVars[0] == 1);

                    if (SoundPlayer.isPlaying())
                    {
                        if (SoundPlayer.isLooping())
                        {
                            SoundPlayer.playMusic(0);
                        }
                        else
                        {
                            SoundPlayer.play(2);
                        }
                    }
                    else
                    {
                        SoundPlayer.stopAll();
                    }
                }
                break;

            // Commands 41 to 43 act on key 64: show the list, leave the game, or buy the item in
            // gameVars[100].
            case 41:
                if ((keys & 64) != 0)
                {
                    requestList();
                }
                break;

            case 42:
                if ((keys & 64) != 0)
                {
                    exitGame();
                }
                break;

            case 43:
                if ((keys & 64) != 0)
                {
                    requestPurchase(gameVars[100]);
                }
                break;

            case 47:
                if ((keys & 64) != 0)
                {
                    requestRating(PoolCanvas.prizeTotal);
                }
                if ((keys & 32) != 0)
                {
                    // Key 32 skips sending, keeping prizeTotal as the pending score for a
                    // later list request.
                    pendingScore = PoolCanvas.prizeTotal;
                    setState(14);
                }
                break;

            case 48:
                try
                {
                    // Under MIDP, platformRequest returns true when the MIDlet has to exit for the
                    // request to go ahead, so only then the settings are saved and the canvas
                    // moves on.
                    if ((keys & 64) != 0 && PoolCanvas.app.platformRequest(catalogUrl))
                    {
                        saveData();
                        PoolCanvas.setState(9);
                    }
                }
                catch (Exception ex) {}

                break;

            /* map the grid cursor to a table slot */
            case 49:
            {
                // The cursor index maps through a fixed order to a slot; a slot the character
                // lacks sets scriptVars[208] to 3 and left soft-key text 8, otherwise 39.
                int slot = cursorIndex;
                switch (cursorIndex)
                {
                case 1: slot = 3; break;
                case 2: slot = 5; break;
                case 3: slot = 8; break;
                case 4: slot = 1; break;
                case 5: slot = 6; break;
                case 6: slot = 9; break;
                case 7: slot = 2; break;
                case 8: slot = 4; break;
                case 9: slot = 7; break;
                }

                if (PoolCanvas.slotStates[playerChar][slot] == 0)
                {
                    scriptVars[208] = 3;
                    softKeyTexts[0] = 8;
                }
                else
                {
                    if (slot == 6)
                    {
                        scriptVars[208] = 2;
                    }
                    else
                    {
                        scriptVars[208] = slotKinds[slot];
                    }
                    softKeyTexts[0] = 39;
                }

                dirtyFrames = 1;
                break;
            }

            case 50:
                if ((keys & 64) != 0)
                {
                    if (PoolCanvas.gameResult == 0)
                    {
                        progressLevel++;

                        // Stepping onto 4, 7 or 10 goes to state 14; otherwise state 12 runs
                        // again, except that a changed character moving onto 5, 8 or 11 steps back
                        // one.
                        if (progressLevel != 4 && progressLevel != 7 && progressLevel != 10)
                        {
                            if (lastPlayerChar != playerChar && (progressLevel == 5 || progressLevel == 8 || progressLevel == 11))
                            {
                                progressLevel--;
                                lastPlayerChar = playerChar;
                            }

                            setState(12);
                        }
                        else
                        {
                            setState(14);
                        }
                    }
                    else
                    {
                        setState(14);
                    }
                }

                if ((keys & 32) != 0)
                {
                    // Key 32 jumps to the next of 4, 7 and 10 and goes to state 14.
                    if (progressLevel < 4)
                    {
                        progressLevel = 4;
                    }
                    else if (progressLevel < 7)
                    {
                        progressLevel = 7;
                    }
                    else if (progressLevel < 10)
                    {
                        progressLevel = 10;
                    }
                    setState(14);
                }
                break;
            }
            break;

        case 2:
            /* commands that leave this switch normally go on to start the scene */
            switch (command)
            {
            case 3:
                if ((keys & 64) != 0)
                {
                    communityEnabled = 0;
                }
                break menuSwitch;

            case 4:
                if ((keys & 64) != 0)
                {
                    communityEnabled = 1;
                }
                break menuSwitch;

            case 5:
                // Only key 64 starts the scene here; other keys leave through the labelled break.
                if ((keys & 64) != 0)
                {
                    break;
                }
                break menuSwitch;

            case 7:
                // While PoolCanvas.pauseRequested is set the deadline moves 10 seconds on and nothing else
                // happens; once it passes, the menu leaves, to canvas state 2 without a catalog or
                // to state 5 with one.
                if (PoolCanvas.pauseRequested)
                {
                    PoolCanvas.pauseRequested = false;
                    deadline = System.currentTimeMillis() + 10000L;
                    break menuSwitch;
                }

                if (deadline < System.currentTimeMillis())
                {
                    if (catalog == null)
                    {
                        PoolCanvas.setState(2);
                    }
                    else
                    {
                        setState(5);
                    }
                }

                if ((keys & 64) != 0)
                {
                    PoolCanvas.optionFlags &= ~1;
                    PoolCanvas.optionFlags |= gameVars[1];
                    if (catalog == null)
                    {
                        PoolCanvas.setState(2);
                    }
                }
                break menuSwitch;

            case 8:
                if ((keys & 64) != 0)
                {
                    // Key 64 adopts the chosen language and reloads text, without rebuilding the
                    // banner.
                    language = gameVars[0];
                    loadText(false);
                    PoolCanvas.keyState = 0;
                }
                break menuSwitch;

            case 9:
                if ((keys & 64) != 0)
                {
                    if (statusMessageIndex != 6)
                    {
                        break;
                    }
                    pendingScreen = 4;
                }
                break menuSwitch;

            default:
                break menuSwitch;
            }
            startScene();
            break;
        }
        return keys;
    }

    /**
     * Runs a key-triggered command after setState. Menu 1 commands 1 to 4 set the game mode from
     * gameVars and the selected slot, then call startMatch, while 5 saves and moves the canvas
     * on. Menu 2 always moves the canvas to state 2.
     */
    private static void handleCommand(int menu, int command)
    {
        switch (menu)
        {
        case 1:
        {
            switch (command)
            {
            case 1:
                selectedSlot = gameVars[204];
                // Only a slot the character has starts play; pocketMap value 99 sets stageLevel
                // from usDeployed and the character, and other values are mapped through
                // PoolCanvas.ballNumbers.
                if (PoolCanvas.slotStates[playerChar][selectedSlot] != 0)
                {
                    stageType = 2;
                    PoolCanvas.bonusTimer = -1;
                    currentItem = PoolCanvas.pocketMap[playerChar][selectedSlot];

                    if (currentItem == 99)
                    {
                        if (!usDeployed && playerChar <= 0)
                        {
                            stageLevel = 0;
                        }
                        else
                        {
                            stageLevel = 1;
                            if (playerChar == 2)
                            {
                                stageLevel = 2;
                            }
                        }

                        subMode = 0;
                        PoolCanvas.tableNumber = 0;
                        PoolCanvas.attemptMode = 2;
                    }
                    else
                    {
                        stageLevel = 0;
                        currentItem = PoolCanvas.ballNumbers[currentItem];
                        subMode = 4;
                        PoolCanvas.attemptMode = 0;
                    }

                    startMatch();
                    return;
                }
                break;

            case 2:
                currentItem = PoolCanvas.ballNumbers[gameVars[203]];
                stageType = 1;
                subMode = 4;
                PoolCanvas.attemptMode = 0;
                PoolCanvas.shotPower = 31;
                PoolCanvas.bonusTimer = -1;
                startMatch();
                return;

            case 3:
                subMode = 3;
                stageType = 3;

                // stageType becomes 0 and subMode 0 or 1 by gameVars[200]; the 3 values set just
                // before are always overwritten.
                if (gameVars[200] == 0)
                {
                    subMode = 0;
                    stageType = 0;
                }
                else
                {
                    subMode = 1;
                    stageType = 0;
                }

                PoolCanvas.tableNumber = gameVars[202];
                stageLevel = gameVars[201];
                startMatch();
                return;

            case 4:
                subMode = 3;
                stageType = 3;
                PoolCanvas.tableNumber = gameVars[202];
                stageLevel = gameVars[201];
                startMatch();
                return;

            case 5:
                saveData();
                PoolCanvas.setState(9);
                break;
            }
            return;
        }

        case 2:
            PoolCanvas.setState(2);
            break;

        case 3:
            return;
        }
    }

    /**
     * Clears the character, progress, initials and prize total and all slots, then gives character
     * 0 its first three slots.
     */
    private static void resetProfile()
    {
        playerChar = 0;
        lastPlayerChar = 0;
        progressLevel = 0;
        selectedSlot = 0;
        for (int c = 0; c < 3; c++)
        {
            for (int i = 0; i < 11; i++)
            {
                PoolCanvas.slotStates[c][i] = 0;
                PoolCanvas.slotAttempts[c][i] = 0;
            }
        }
        PoolCanvas.slotStates[0][0] = 1;
        PoolCanvas.slotStates[0][1] = 1;
        PoolCanvas.slotStates[0][2] = 1;

        for (int i = 0; i < 3; i++)
        {
            initials[i] = ' ';
        }
        PoolCanvas.prizeTotal = 0;
    }

    /**
     * Stops sound, loads the match settings (loadMatchSettings) and moves the canvas to state 5,
     * which loads the game and then enters state 6; pauseRequested is cleared last.
     */
    public static void startMatch()
    {
        SoundPlayer.stopAll();
        PoolCanvas.loadMatchSettings();
        PoolCanvas.nextState = 6;
        PoolCanvas.setState(5);
        PoolCanvas.pauseRequested = false;
    }

    /**
     * Line height of the given font: its line height plus its signed extra gap.
     */
    public static int getFontHeight(int font)
    {
        return (menuData[fontTablePos + font*6 + 1] & 0xFF) + menuData[fontTablePos + font*6 + 4];
    }

    /**
     * Draws text 1 part 46, or part 53 when alternate is set, at the bottom-left with anchor 36,
     * LEFT|BOTTOM.
     */
    public static void drawLeftSoftKey(Graphics g, boolean alternate)
    {
        int part = 46;
        if (alternate)
        {
            part = 53;
        }
        gfx = g;
        int len = expandText(textBuf, 0, 1, part);
        drawText(2, 319, 1, textBuf, 0, len, 0, 36);
    }

    /**
     * Draws text 1 part 50 at the bottom-right with anchor 40, RIGHT|BOTTOM.
     */
    public static void drawRightSoftKey(Graphics g)
    {
        gfx = g;
        int len = expandText(textBuf, 0, 1, 50);
        drawText(238, 319, 1, textBuf, 0, len, 0, 40);
    }

    public static int getCursorIndex()
    {
        return cursorIndex;
    }

    /**
     * Only with the operator property: creates the catalog, clears the queued screen and name, and
     * rereads the save so playerName comes only from stored data.
     */
    private static void initCatalog()
    {
        if (PoolCanvas.app.getAppProperty("OPERATORCOMMUNITY") != null)
        {
            catalog = new Catalog(PoolCanvas.app);
            pendingScreen = -1;
            playerName = null;
            reloadSave();
        }
    }

    /**
     * Without a catalog the canvas moves to state 2; without a stored name the catalog is shown
     * and screen 5 queued; otherwise screen 3 is queued.
     */
    private static void showCatalog()
    {
        if (catalog == null)
        {
            PoolCanvas.setState(2);
        }
        else if (playerName == null && catalog != null)
        {
            pendingScreen = 5;
            catalog.show(PoolCanvas.board);
        }
        else
        {
            pendingScreen = 3;
        }
    }

    /**
     * Screen 28 is queued before the call, so a screen queued by a callback during the call
     * replaces it.
     */
    private static void requestRating(int points)
    {
        pendingScreen = 28;
        catalog.rate(points, PoolCanvas.board);
    }

    private static void requestPurchase(int slot)
    {
        pendingScreen = 28;
        // lastValue is kept for state 25, which picks its message part from it.
        lastValue = slot;
        catalog.purchase(slot, PoolCanvas.board);
    }

    private static void requestList()
    {
        pendingScreen = 28;
        // A pending score is sent before the list is requested.
        if (pendingScore != -1)
        {
            requestRating(pendingScore);
        }
        catalog.list(PoolCanvas.board);
    }

    private static void exitGame()
    {
        SoundPlayer.stopAll();
        saveData();
        PoolCanvas.setState(11);
    }

    private static int reloadSave()
    {
        return loadSaveData();
    }

    private static int saveAndReturn()
    {
        saveData();
        return 0;
    }

    /**
     * Starts the scene again on every call while sceneReady is nonzero; onCatalogResult clears it.
     */
    public static void updateScene()
    {
        if (sceneReady != 0)
        {
            startScene();
        }
    }

    private static void startScene()
    {
        scene = null;
        scene = new Scene(gameCanvas, false);
        scene.load(Pool3.instance, PoolCanvas.board);
        sceneReady = 1;
    }

    /**
     * Catalog callback with the entered name: null queues screen 4; otherwise the name is kept,
     * fetching starts and screen 5 is queued.
     */
    public final void onCatalogResult(String name)
    {
        sceneReady = 0;
        if (name == null)
        {
            pendingScreen = 4;
            return;
        }
        playerName = name;
        catalog.fetch(name, "", this);
        pendingScreen = 5;
    }

    /**
     * Stores the name, saves it, and queues screen 3.
     */
    public static void setMessage(String name)
    {
        int length = name.length();
        playerName = name;
        saveAndReturn();
        pendingScreen = 3;
    }

    /**
     * Code -40 queues screen 4; any other code queues error screen 7 with statusMessageIndex 5.
     */
    public static void onError(int code)
    {
        if (code == -40)
        {
            pendingScreen = 4;
            return;
        }
        statusMessageIndex = 5;
        pendingScreen = 7;
    }

    /**
     * Turns music off, which changes where menu 1 state 0 leads, saves, and queues screen 8 with
     * noticeMessageIndex 1.
     */
    public static void onNoNetwork()
    {
        communityEnabled = 0;
        saveAndReturn();
        noticeMessageIndex = 1;
        pendingScreen = 8;
    }

    /**
     * Codes -1000 to -1003 queue screen 6 with statusMessageIndex 1 to 4, so scriptVars[0] becomes 0 to 3;
     * other codes queue screen 7 with statusMessageIndex 6.
     */
    public static void onStatus(int code)
    {
        playerName = null;
        switch (code)
        {
        case -1003:
            statusMessageIndex = 4;
            pendingScreen = 6;
            return;
        case -1002:
            statusMessageIndex = 3;
            pendingScreen = 6;
            return;
        case -1001:
            statusMessageIndex = 2;
            pendingScreen = 6;
            return;
        case -1000:
            statusMessageIndex = 1;
            pendingScreen = 6;
            return;
        default:
            statusMessageIndex = 6;
            pendingScreen = 7;
            return;
        }
    }

    private static String pendingMessage;

    /**
     * A pending score is consumed silently; otherwise the message goes to state 27, which copies
     * it into a text row.
     */
    public static void setPending(String message)
    {
        if (pendingScore != -1)
        {
            pendingScore = -1;
        }
        else
        {
            pendingMessage = message;
            pendingScreen = 27;
        }
    }

    /**
     * Keeps prizeTotal as the pending score and queues screen 29 with statusMessageIndex 7.
     */
    public static void onSaveDone()
    {
        pendingScore = PoolCanvas.prizeTotal;
        statusMessageIndex = 7;
        pendingScreen = 29;
    }

    /**
     * Fills up to 10 leaderboard entries, sets the rest to "Empty" with 0, keeps the revision, and
     * queues screen 31, which builds the rows.
     */
    public static void applyScores(DataTable record)
    {
        int count;
        if ((count = record.count) > 10)
        {
            count = 10;
        }

        int[] scores = record.values;
        String[] names = record.names;

        for (int i = 0; i < 10; i++)
        {
            scoreValues[i] = 0;
            scoreNames[i] = new String("Empty");
        }

        for (int i = 0; i < count; i++)
        {
            scoreValues[i] = scores[i];
            scoreNames[i] = names[i];
        }

        scoreRevision = record.revision;
        pendingScreen = 31;
    }

    /**
     * Queues screen 29 with statusMessageIndex 9.
     */
    public static void onTrial()
    {
        statusMessageIndex = 9;
        pendingScreen = 29;
    }

    /**
     * Queues screen 25 with noticeMessageIndex 3.
     */
    public static void showHelp()
    {
        noticeMessageIndex = 3;
        pendingScreen = 25;
    }

    /**
     * Queues screen 29 with statusMessageIndex 8.
     */
    public static void showAbout()
    {
        statusMessageIndex = 8;
        pendingScreen = 29;
    }

    /**
     * Image loaded for menu 1 and drawn by paint as the scroll indicator; dropped by prepareMenuUnload.
     */
    private static Image overlayImage;

    /**
     * Value set by command 1 from pocketMap, either 99 or a number mapped through ballNumbers;
     * menu 3 uses it to choose the character image letter.
     */
    public static int currentItem;

    public static int stageType;
    /**
     * Saved value; when nonzero, state 17 offers the full range of 15.
     */
    public static int unlockState;
    /**
     * 0 after onNoNetwork or menu 2 command 3 and 1 after command 4; setState reads it to redirect
     * menu 1 state 0.
     */
    public static int communityEnabled = 1;
    public static int firstRun;
    /**
     * Three initials saved with the settings; a space stands for an unused place.
     */
    public static char[] initials = new char[3];
}

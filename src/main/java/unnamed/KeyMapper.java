package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Stores the last pressed keys as slot indexes.
 */
public class KeyMapper
{
    public static int pressedKey = -1;

    public static int releasedKey = -1;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static Hashtable cache = new Hashtable();

    /**
     * Maps key codes 1..5 into compact slot IDs.
     *
     * @param key key code without its sign
     * @return slot index in range <code>0..4</code> or -1 if unsupported
     */
    public static int keyToSlot(int key)
    {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default: 
                return -1;
        }
    }

    /**
     * Converts the remaining supported key codes into their associated
     * indexes.
     *
     * @param key key code without its sign
     * @return index for the shared key table or -1 when not handled
     */
    public static int keyToSpecialCode(int key)
    {
        switch (key) {
        case Canvas.KEY_POUND:
            return 21;
        case Canvas.KEY_STAR:
            return 22;
        case 6:
            return 9;
        case 7:
            return 10;
        default:
            // Digit keys 0..9 map to 11..20, after 9 and 10 and before 21 and 22.
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                return 11 + (key - Canvas.KEY_NUM0);
            }
            return -1;
        }
    }

    /** Stores the last key pressed. */
    public static void setPressedKey(int key)
    {
        // Takes the absolute value, so key codes that differ only in sign map to the same slot.
        key = Math.abs(key);
        pressedKey = keyToSlot(key);

        if(pressedKey < 0) {
            // Codes 1..5 take slots 0..4; anything else falls back to the special table, where -1
            // means unsupported.
            pressedKey = keyToSpecialCode(key);
        }
        
    }

    /** Stores the last key released. */
    public static void setReleasedKey(int key)
    {
        key = Math.abs(key);
        releasedKey = keyToSlot(key);
        if(releasedKey < 0) {
            releasedKey = keyToSpecialCode(key);
        }
    }

    /**
     * Checks whether a pressed key is held.
     */
    public static final boolean hasPressedKey()
    {
        return pressedKey >= 0;
    }

    /**
     * Checks whether the pressed key is the provided code and
     * optionally clears it once consumed.
     */
    public static final boolean consumePressedKey(int key, boolean clear)
    {
        // A match with clear set is used up, so a later check for the same key fails until a new
        // press.
        boolean result = pressedKey == key;
        if( clear && result) {
            pressedKey  = -1;
        } 

        return result;
    }

    /** Clears the pressed key. */
    public static void clearPressedKey() {
        pressedKey = -1;
    }

	/** Clears the released key. */
	public static void clearReleasedKey()
	{
		releasedKey = -1;
	}
}

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * This is the JNA mapping of the user32 clipboard calls. OpenClipboard and CloseClipboard return
 * non-zero on success, GetClipboardData the data handle or 0.
 */
public interface Clpbrd extends Library {
	Clpbrd INSTANCE = Native.loadLibrary("user32", Clpbrd.class);
	
	/**
	 * Passing 0 opens the clipboard without an owner window; every successful open must be matched
	 * by CloseClipboard.
	 */
	public int OpenClipboard(int owner);
	
	public int GetClipboardData(int format);
	
	public int CloseClipboard();
}

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * This is the JNA mapping of the user32 clipboard calls. OpenClipboard and CloseClipboard return
 * non-zero on success, GetClipboardData the data handle or 0.
 */
public interface Clpbrd extends Library {
	Clpbrd INSTANCE = createInstance();
	static Clpbrd createInstance() {Class c = null; try {c = Class.forName("Clpbrd");} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage()); } return (Clpbrd) Native.loadLibrary("user32", c);}
	
	public int OpenClipboard(int owner);
	
	public int GetClipboardData(int format);
	
	public int CloseClipboard();
}

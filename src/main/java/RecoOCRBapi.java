/*
 * JNA binding for the native library "recoocrb". Each method maps by name to an exported function
 * that returns an int status, where 0 means success. Arrays and Memory arguments are filled by the
 * native side.
 */
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

public interface RecoOCRBapi extends Library {
	/**
	 * The library is loaded the first time INSTANCE is read.
	 */
	RecoOCRBapi INSTANCE = Native.loadLibrary("recoocrb", RecoOCRBapi.class);
	
	public int OCRB_Init(String user, String password, int[] session);
	
	public int OCRB_Done(int session);
	
	public int OCRB_Read(int session, int dib, int cacheable);
	
	public int OCRB_ResultLinesCount(int session, int[] count);
	
	public int OCRB_ResultLineLength(int session, int line, int[] length);
	
  public int OCRB_ResultLineChars(int session, int line, Memory buffer);
  
	public int OCRB_ResultLineConfidences(int session, int line, float [] confidences);
	
	public int OCRB_ResultLineRects(int session, int line,Memory rects);
	
	public int OCRB_SetParameter(int session, int param, int value);
}

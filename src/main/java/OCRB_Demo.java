/*
 * Shows a one-button Swing window that reads machine-printed code lines from a clipboard image
 * through a native recognition library loaded with JNA. At startup the constructor prepends the
 * class location's parent directory to jna.library.path and copies the bundled library into the
 * working directory. It then opens one session, whose handle in SessionInt is shared by all later
 * calls. Each click takes a DIB from the clipboard, runs OCRB_Read, then queries each result
 * line's text and confidences and shows them in a dialog. Closing the window calls OCRB_Done on
 * that session.
 */
import com.sun.jna.Memory;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OCRB_Demo extends JFrame {

	private JPanel contentPane;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					OCRB_Demo frame = new OCRB_Demo();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Buffer receives a line's characters, which are read back as a NUL-terminated string from
	 * offset 0.
	 */
	Memory Buffer = new Memory(512);
	Memory  Buffer1 = new Memory(512);
	/**
	 * The one-element arrays are out-parameters: the native call writes element 0, which is copied
	 * into the matching int field afterwards.
	 */
	int []  Session           = new int [1];
	int []  CountLines        = new int [1];
	int []  LineLenArray 	  = new int [1];
	/**
	 * Holds one confidence per character of the current line; only the first LineLen entries are
	 * read.
	 */
	float []  confidencesarray = new float[512];
	int     SessionInt ;
	int	    CountLinesInt;
	int		i; 
	String  LineChar ;
	int		DIBToRecognize;
	int		Error;
	int		LineLen;
	float 	MinConf;
	float 	Confidence;
	/**
	 * Copies a classpath resource to "." plus its name, so "/recoocrb.dll" becomes
	 * "./recoocrb.dll". An existing file is kept and only a message is printed; errors are printed
	 * rather than thrown.
	 */
	private static boolean extract_File(String fileToExtract) {
		 try {
			InputStream in 				= OCRB_Demo.class.getResourceAsStream(fileToExtract); 		  
			File 		fileOut 		= new File("." +fileToExtract);
			if (!fileOut.exists()) { 
		    	DataOutputStream writer 	= new DataOutputStream(new FileOutputStream(fileOut));												
				int 		oneChar 	= 0;
				// A failed copy is closed and deleted, so no partial file stays as the existing copy.
				try {
	            // Copies byte by byte until read returns -1 at end of stream.
	            while ((oneChar = in.read()) != -1) {
					writer.write(oneChar);
	            }     	
				} catch (Exception e) {writer.close(); fileOut.delete(); if (in != null) in.close(); throw e;}
	            writer.close();
			} else {
				System.out.println(fileToExtract + " --> exported");}
			
			in.close();
			}
			catch (Exception e) {
				e.printStackTrace();
	   }
		return true;
	}

	public OCRB_Demo() {
		
		setTitle("OCRB_DEMO");
		
		// The code source location is the jar or class directory; its parent goes in front of the
		// old path with a ";" separator so JNA searches it first. Any exception leaves the
		// property unchanged.
		ProtectionDomain   	pd  							= OCRB_Demo.class.getProtectionDomain();
		CodeSource         	cs  							= pd.getCodeSource();
			try {
				String libpath = System.getProperty("jna.library.path");
				File f = new File(cs.getLocation().toURI().getPath());
				String jarDir = f.getParentFile().getPath();
				jarDir += ";" + libpath;
				System.setProperty("jna.library.path", jarDir);
				libpath = System.getProperty("jna.library.path");
				System.out.println("jna library path --> " +libpath);
				System.out.println("jar         path --> " +jarDir);
			} catch (Exception e) {}		
		
		// The extraction must come before RecoOCRBapi.INSTANCE is first read, since that read
		// makes JNA load the library.
		extract_File("/recoocrb.dll");
		RecoOCRBapi dlltest = RecoOCRBapi.INSTANCE;	
		Clpbrd RecoClp = Clpbrd.INSTANCE;

		
	// OCRB_Init writes the session handle into Session[0]; every later call passes it as
	// SessionInt.
	dlltest.OCRB_Init("demo","demo",Session);
	SessionInt = Session[0];
	
	// OCRB Errors
	int OCRB_OK                                 =0;
	// Failure codes are negative; any non-zero result from a call below is shown in a dialog
	// together with the code.
	int OCRB_NOMEM                              =-1;  
	int OCRB_NORESOURCE                         =-2;  
	int OCRB_INVALIDHANDLE                      =-3;  
	int OCRB_INVALIDDIB                         =-4;  
	int OCRB_INVALIDLINE                        =-5;  
	int OCRB_INVALIDPARAMETER                   =-6;  
	// OCRB Parameters
	int OCRBPARAM_RECOGNIZESPACE                =1;
	int OCRBPARAM_SPACEWIDTH                    =2;
	int OCRBPARAM_CHARMINW                      =3;
	int OCRBPARAM_CHARMINH                      =4;
	int OCRBPARAM_CHARMAXW                      =5;
	int OCRBPARAM_CHARMAXH                      =6;
	int OCRBPARAM_NOISESIZE                     =7;
	int OCRBPARAM_MINUSMINW                     =8;
	int OCRBPARAM_MINUSMINH                     =9;
	int OCRBPARAM_MINUSMAXW                     =10;
	int OCRBPARAM_MINUSMAXH                     =11;
	int OCRBPARAM_TECHNOLOGY					=12;
	int OCRBPARAM_MAXRETRIES					=13;

	
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setBounds(100, 100, 273, 147);
	contentPane = new JPanel();
	contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
	contentPane.setLayout(new BorderLayout(0, 0));
	setContentPane(contentPane);
	
	JButton btnNewButton = new JButton("Past & Recognize!");
	btnNewButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			// GetClipboardData returns 0 when no DIB is on the clipboard, and in that case the
			// clipboard is closed at once.
			RecoClp.OpenClipboard(0);
			DIBToRecognize = 0;
			// 8 = CF_DIB
			DIBToRecognize = RecoClp.GetClipboardData(8);
			if (DIBToRecognize == 0) RecoClp.CloseClipboard();
			
			if (DIBToRecognize != 0)
			{
				Error = dlltest.OCRB_Read(SessionInt,DIBToRecognize, 0);
				// The DIB is read, so the clipboard is closed for other applications.
				RecoClp.CloseClipboard();
				if (Error != OCRB_OK) JOptionPane.showMessageDialog(null, "Error - OCRB_Read  " + Error);
				// A failed call only shows a dialog; processing continues with the following call.
				Error = dlltest.OCRB_ResultLinesCount(SessionInt, CountLines);
					CountLinesInt = CountLines[0];
				if (Error != OCRB_OK) JOptionPane.showMessageDialog(null, "Error - OCRB_ResultLinesCount  " + Error);	
				if (CountLinesInt > 0)
				{
					// The counter i is a field, and lines are numbered from 0 up to CountLinesInt
					// - 1.
					for ( i=0; i<CountLinesInt; i++) {
						Error = dlltest.OCRB_ResultLineLength(SessionInt, i, LineLenArray);
						LineLen = LineLenArray[0];
						if (Error != OCRB_OK) JOptionPane.showMessageDialog(null, "Error - OCRB_ResultLineLength  " + Error);					
						Error = dlltest.OCRB_ResultLineChars(SessionInt, i, Buffer);
							LineChar = Buffer.getString(0);					
						if (Error != OCRB_OK) JOptionPane.showMessageDialog(null, "Error - OCRB_ResultLineChars  " + Error);
						Error = dlltest.OCRB_ResultLineConfidences (SessionInt, i, confidencesarray);
						if (Error != OCRB_OK) JOptionPane.showMessageDialog(null, "Error - OCRB_ResultLineConfidences  " + Error);
						Confidence = confidencesarray[0];
						// MinConf starts at 1 and drops to the lowest of the first LineLen
						// confidences. For example, 0.98, 0.75 and 0.9 give 0.75, shown as
						// "75.0%". A line of length 0 shows 100%.
						MinConf = 1;
							for (int k=0; k<LineLen; k++) {
								if (confidencesarray[k]<MinConf) MinConf = confidencesarray[k];}
						JOptionPane.showMessageDialog(null,("Codeline # " + i) + "\n" + "Recognized data: " + LineChar+"\n" + "Min confidence: " + MinConf*100+"%");
					}
				}
				else JOptionPane.showMessageDialog(null, "No codelines recognized !");
			}	
			else JOptionPane.showMessageDialog(null, "Image not loaded !");
			
		}
	});
	/**
	 * Срабатывает при закрытии формы (событие окна)
	 */
	addWindowListener(new WindowAdapter() {
		//window close
		public void windowClosing(WindowEvent e) { 
			// Window listeners run before the frame's EXIT_ON_CLOSE handling, so the session is
			// ended before the process exits.
			dlltest.OCRB_Done(SessionInt);  // освобождение ресурсов dll библиотеки
			}
	});
	// The button fills the center of the BorderLayout and therefore the whole content pane.
	contentPane.add(btnNewButton, BorderLayout.CENTER);
	}
}

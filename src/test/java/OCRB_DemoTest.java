/*
 * Tests the demo window end to end. The setup runs once: it launches main and polls until the
 * window shows, then stores the frame and its button in static fields that every test reuses. Each
 * paste test writes a BMP or a text file, waits until xclip serves it, clicks the button and reads
 * back the message of each dialog it raises. The native calls then check the clipboard and the
 * recognition session directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that OCRB_Demo.main opens. Images reach the X11 clipboard through xclip, so the
 * test JVM never owns the clipboard while the button's call holds its event thread.
 */
public class OCRB_DemoTest {

	static OCRB_Demo frame;
	static JButton button;

	@BeforeClass
	public static void start() throws Exception {
		OCRB_Demo.main(new String[0]);
		// Polls up to 300 times at 100 ms, about 30 seconds; if no frame shows by then, frame
		// stays null and the cast below fails.
		for (int t = 0; frame == null && t < 300; t++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f instanceof OCRB_Demo && f.isShowing()) frame = (OCRB_Demo) f;
		}
		// The button must be the content pane's first component.
		button = (JButton) frame.getContentPane().getComponent(0);
	}

	/** Draws the lines in OCR B and writes them as a BMP of the given image type. */
	static File bmp(int type, String... lines) throws Exception {
		// There is a 40 px margin plus 60 px per line, so two lines give 1000x160, with baselines
		// at y 60 and 120.
		BufferedImage image = new BufferedImage(1000, 40 + 60 * lines.length, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		// Needs OCR B installed at this fixed path, or createFont throws.
		g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/opentype/ocr-b/OCRB.otf")).deriveFont(32f));
		for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 20, 60 + 60 * i);
		File file = File.createTempFile("codeline", ".bmp");
		ImageIO.write(image, "bmp", file);
		return file;
	}

	/** Puts the file on the clipboard and waits until xclip serves it. */
	static void clip(File file, String target) throws Exception {
		String[] xclip = {"xclip", "-selection", "clipboard", "-t", target, "-i", file.getPath()};
		new ProcessBuilder(xclip).start().waitFor();
		// Swaps "-i" for "-o" and cuts the array to six elements, dropping the file path, so the
		// second command reads the clipboard back.
		xclip[5] = "-o";
		// Retries for about 10 seconds until the bytes read back equal the file, then returns even
		// if they never match.
		for (int t = 0; t < 100 && !Arrays.equals(Files.readAllBytes(file.toPath()), new ProcessBuilder(Arrays.copyOf(xclip, 6)).start().getInputStream().readAllBytes()); t++)
			Thread.sleep(100);
	}

	/** Presses the button and returns the messages of the dialogs it shows, closing each. */
	static List<String> press(int dialogs) throws Exception {
		// invokeLater keeps the test thread free while the click runs, so it can find and close
		// the click's dialogs.
		SwingUtilities.invokeLater(button::doClick);
		List<String> shown = new ArrayList<>();
		// Polls for up to about 60 seconds; if fewer dialogs appear, the shorter list makes the
		// size assertions fail.
		for (int t = 0; shown.size() < dialogs && t < 600; t++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the dialog's first content component to be its JOptionPane; disposing
					// it lets the next dialog appear.
					shown.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					SwingUtilities.invokeAndWait(w::dispose);
				}
		}
		return shown;
	}

	@Test
	public void startOpensWindowWithSession() {
		assertEquals("OCRB_DEMO", frame.getTitle());
		assertEquals("Past & Recognize!", button.getText());
		assertEquals(0, RecoOCRBapi.INSTANCE.OCRB_ResultLinesCount(frame.SessionInt, new int[1]));
	}

	@Test
	public void pasteShowsEachCodeline() throws Exception {
		clip(bmp(BufferedImage.TYPE_INT_RGB, "0100003949753>120000000000234478943216+", "2104170010 1234567890"), "image/bmp");
		List<String> shown = press(2);
		assertEquals(2, shown.size());
		assertTrue(shown.get(0), shown.get(0).matches("Codeline # 0\nRecognized data: 0100003949753>120000000000234478943216\\+\nMin confidence: \\d+\\.\\d+%"));
		assertTrue(shown.get(1), shown.get(1).matches("Codeline # 1\nRecognized data: 2104170010 1234567890\nMin confidence: \\d+\\.\\d+%"));
		// The button has closed the clipboard again, so another thread can open it.
		assertEquals(1, Clpbrd.INSTANCE.OpenClipboard(0));
		assertEquals(1, Clpbrd.INSTANCE.CloseClipboard());
	}

	@Test
	public void pasteWithoutImageOrCodeline() throws Exception {
		File text = File.createTempFile("text", ".txt");
		Files.writeString(text.toPath(), "no image");
		clip(text, "text/plain");
		// A text/plain target offers no image to the button.
		assertEquals(List.of("Image not loaded !"), press(1));
		assertEquals(1, Clpbrd.INSTANCE.OpenClipboard(0));
		assertEquals(1, Clpbrd.INSTANCE.CloseClipboard());
		// With no lines, the image is a blank white 1000x40 binary bitmap.
		clip(bmp(BufferedImage.TYPE_BYTE_BINARY), "image/bmp");
		assertEquals(List.of("No codelines recognized !"), press(1));
	}

	@Test
	public void closeEndsSession() throws Exception {
		OCRB_Demo[] closing = new OCRB_Demo[1];
		SwingUtilities.invokeAndWait(() -> closing[0] = new OCRB_Demo());
		int session = closing[0].SessionInt;
		assertEquals(0, RecoOCRBapi.INSTANCE.OCRB_ResultLinesCount(session, new int[1]));
		// With this setting the close event only disposes this extra frame, while the shared frame
		// stays open.
		closing[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		SwingUtilities.invokeAndWait(() -> closing[0].dispatchEvent(new WindowEvent(closing[0], WindowEvent.WINDOW_CLOSING)));
		assertEquals(-3, RecoOCRBapi.INSTANCE.OCRB_ResultLinesCount(session, new int[1]));
	}
}

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** A splash image that fails to load leaves the logo to open the MIDlet. */
public class NoSplashTest {

	@Test
	public void theLogoComesFirstThenTheSelectionScreen() throws Exception {
		File splash = new File(WordGameCanvas.class.getResource("/splash.png").toURI());
		File hidden = new File(splash.getPath() + ".hidden");
		assertTrue(splash.renameTo(hidden));
		try {
			Emu.start("memory");
			Emu.waitFor("the logo", () -> Emu.front() != null);
		} finally {
			assertTrue(hidden.renameTo(splash));
		}
		assertEquals(10, Emu.front().getAux());
		Emu.waitSelection();
	}
}

package sum.configureinstall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reading of text files given to the installation step
 */
public final class TextFiles {

	/**
	 * read the whole text of a file
	 * 
	 * @param file - file to read
	 * @return text of the file
	 * @throws IOException when the file cannot be read
	 */
	public static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}

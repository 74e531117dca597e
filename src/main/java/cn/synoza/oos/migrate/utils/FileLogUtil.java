package cn.synoza.oos.migrate.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * One log file, folder/fileName, made with its folder when missing; lines are added to what it
 * holds. With autoFlush each line reaches the file at once (the migration logs are read while the
 * tools run and most are never closed); without it, at close.
 */
public class FileLogUtil {
	private final File file;
	private final BufferedWriter out;
	private final boolean autoFlush;

	public FileLogUtil(String folder, String fileName, boolean autoFlush) throws IOException {
		File dir = new File(folder);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create log folder:" + dir.getAbsolutePath());
		}
		this.file = new File(dir, fileName);
		this.autoFlush = autoFlush;
		this.out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
	}

	public synchronized void writeLine(String line) throws IOException {
		out.write(line);
		out.newLine();
		if (autoFlush) {
			out.flush();
		}
	}

	public synchronized void close() {
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	public File getSpeedLogFile() {
		return file;
	}
}

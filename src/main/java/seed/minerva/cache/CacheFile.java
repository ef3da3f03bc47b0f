package seed.minerva.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import seed.minerva.MinervaRuntimeException;

/**
 * A cache kept in a file (the Java-serialised map). The file is read when the cache is created
 * and rewritten on every change, atomically (temporary file + rename), so other processes sharing
 * it only ever see complete files. Parent directories are created. With a null file name, or when
 * read-only, the cache lives in memory only.
 */
public class CacheFile extends Cache {

	private String fileName;
	private boolean readOnly;

	public CacheFile(String fileName) {
		this(fileName, false);
	}

	public CacheFile(String fileName, boolean readOnly) {
		this.fileName = fileName;
		this.readOnly = readOnly;
		if (fileName != null && new File(fileName).exists())
			load();
	}

	@SuppressWarnings("unchecked")
	private void load() {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			map.putAll((Map<Object, Object>) in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new MinervaRuntimeException("Could not read cache file " + fileName, e);
		}
	}

	private void save() {
		if (readOnly || fileName == null)
			return;
		File file = new File(fileName).getAbsoluteFile();
		file.getParentFile().mkdirs();
		File tmp = null;
		try {
			tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				out.writeObject(map);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			if (tmp != null)
				tmp.delete();
			throw new MinervaRuntimeException("Could not write cache file " + fileName, e);
		}
	}

	@Override
	public void put(Object key, Object value) {
		super.put(key, value);
		save();
	}

	/** Empties the cache, and the file too if it is writable. */
	@Override
	public void clear() {
		super.clear();
		save();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}

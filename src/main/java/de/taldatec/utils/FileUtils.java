package de.taldatec.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils
{

	/**
	 * copies a file or a whole folder
	 */
	public void copySourceToTarget(String source, String target) throws FileException
	{
		// Files.walk yields the source itself first. Its relative path is empty, so it maps to the
		// target root, and a single-file source is copied to the target path itself.
		Path from = Paths.get(source);
		Path to = Paths.get(target);
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk returns parents before children, so each directory is created before its
			// contents.
			for (Path p : paths.collect(Collectors.toList())) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					if (t.getParent() != null) {
						Files.createDirectories(t.getParent());
					}
					// Existing files are overwritten. Files that exist only in the target are
					// kept.
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new FileException("Copy " + source + " to " + target + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * removes a file or a folder with all it holds
	 */
	public void deleteDirectoryOrFolder(String name) throws FileException
	{
		try (Stream<Path> paths = Files.walk(Paths.get(name))) {
			// Reverse order puts children before their parents, for example "a/b/c" before "a/b"
			// before "a". Each directory is therefore empty when it is deleted.
			List<Path> all = paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			for (Path p : all) {
				Files.delete(p);
			}
		} catch (IOException e) {
			throw new FileException("Delete " + name + " failed: " + e.getMessage(), e);
		}
	}

}

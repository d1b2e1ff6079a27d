/*
 * Stand-in for the patchdroid class cn.sgwhp.patchdroid.PatchClient: applies a bsdiff patch with
 * the pure-Java io.sigpipe:jbsdiff instead of the native library.
 */
package cn.sgwhp.patchdroid;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.compress.compressors.CompressorException;

public class PatchClient {

	/** The native library is not needed: jbsdiff does the work. */
	public static void loadLib() {
	}

	public static void applyPatch(String oldPath, String newPath, String patchPath) throws IOException {
		byte[] old = Files.readAllBytes(Paths.get(oldPath));
		byte[] patch = Files.readAllBytes(Paths.get(patchPath));
		try (OutputStream out = new FileOutputStream(newPath)) {
			Patch.patch(old, patch, out);
		} catch (CompressorException | InvalidHeaderException e) {
			throw new IOException(e);
		}
	}
}

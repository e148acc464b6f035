// Stand-in for the vendor's com.vendor.lib.startup.LibraryLoader (not served here): at start-up it loads
// the native libraries the app ships in its native library folder, once per process.
package com.vendor.lib.startup;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class LibraryLoader {
	private static final Set<String> loaded = new HashSet<String>();

	private LibraryLoader() {
	}

	public static synchronized int load(Context context) {
		if (context == null || context.getApplicationInfo() == null)
			return 0;
		String dir = context.getApplicationInfo().nativeLibraryDir;
		File[] libs = dir != null ? new File(dir).listFiles() : null;
		if (libs == null)
			return 0;
		int n = 0;
		for (File f : libs) {
			String name = f.getName();
			if (!name.startsWith("lib") || !name.endsWith(".so") || loaded.contains(name))
				continue;
			try {
				System.load(f.getAbsolutePath());
				loaded.add(name);
				n++;
			} catch (Throwable e) {
				// a library that fails here is left to whoever loads it by name
			}
		}
		return n;
	}
}

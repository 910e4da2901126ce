// Stand-in for the maker's UI font class (com.kingdee.bos.ctrl.swing): loads a font for PDF export from the font file of setting
// iscb.pdf.font, else the first CJK font found under /usr/share/fonts, else DejaVu Sans; remembers the file for KDFontMapper.
package com.kingdee.bos.ctrl.swing;

import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.context.HostSettings;

public class KDFont {
	private static final Map<String, String> FILES = new ConcurrentHashMap<>();

	/** The font file a font was loaded from ("file,0" for the first font of a collection), or null. */
	public static String getFontFile(Font font) {
		return FILES.get(font.getFontName());
	}

	public static Font loadFontFromJAR(String name, int style, int size) {
		String path = HostSettings.get("iscb.pdf.font", null);
		if (path == null) {
			try (Stream<java.nio.file.Path> s = Files.walk(Paths.get("/usr/share/fonts"))) {
				Optional<String> cjk = s.map(java.nio.file.Path::toString).filter(p -> p.matches("(?i).*(cjk|song|ming|wqy|hei|kai|uming|ukai).*\\.tt[fc]")).sorted().findFirst();
				path = cjk.orElse("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
			} catch (Exception e) {
				path = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
			}
		}
		if (!new File(path).isFile()) {
			return new Font(Font.SERIF, style, size);
		}
		try {
			Font f = Font.createFont(Font.TRUETYPE_FONT, new File(path)).deriveFont(style, (float) size);
			FILES.put(f.getFontName(), path.toLowerCase().endsWith(".ttc") ? path + ",0" : path);
			return f;
		} catch (Exception e) {
			throw new IllegalStateException("cannot load font " + path, e);
		}
	}
}

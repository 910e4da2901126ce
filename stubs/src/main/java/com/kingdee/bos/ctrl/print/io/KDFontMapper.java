// Stand-in for the maker's print font mapper (com.kingdee.bos.ctrl.print.io): the iText font of an AWT font loaded by KDFont
// (its file, embedded, Identity-H), else Helvetica.
package com.kingdee.bos.ctrl.print.io;

import java.awt.Font;

import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.pdf.BaseFont;

public class KDFontMapper {
	public BaseFont awtToPdf(Font font) {
		String file = KDFont.getFontFile(font);
		try {
			return file == null ? BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED)
					: BaseFont.createFont(file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (Exception e) {
			throw new IllegalStateException("cannot make a PDF font of " + file, e);
		}
	}
}

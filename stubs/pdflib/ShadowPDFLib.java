/*
 * The PDF engine stand-in: a Robolectric shadow of com.pelviro.PDFLib that hands each native
 * method on to PDFBox, because the native library libcom_pelviro_PDFLib.so cannot be had.
 * State lives per handle in a static map, so any PDFLib instance can use any handle.
 * Pages are 1-based; page units are PDF points with a top-left origin.
 */
package pdflib;

import android.graphics.Bitmap;

import com.pelviro.OutlineItem;
import com.pelviro.PDFLib;
import com.pelviro.PDFText;
import com.pelviro.SerChCRect;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PDFLib.class)
public class ShadowPDFLib {

	static {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
	}

	/** What the engine keeps for one handle. Every use of it synchronizes on it. */
	static final class Doc {
		String rcPath, blackRcPath, colorRcPath;
		PDDocument pdf;
		PDFRenderer renderer;
		int curPage = 1;
		float zoom = 1f;
		final List<float[]> matches = new ArrayList<float[]>();
		int curMatch = -1;
	}

	private static final Map<Long, Doc> DOCS = new ConcurrentHashMap<Long, Doc>();
	private static final AtomicLong NEXT = new AtomicLong(1);

	@Resetter
	public static void reset() {
		for (Doc d : DOCS.values()) synchronized (d) { close(d); }
		DOCS.clear();
	}

	private static Doc doc(long h) {
		Doc d = DOCS.get(h);
		if (d == null) throw new IllegalArgumentException("PDFLib: unknown handle " + h);
		return d;
	}

	private static void close(Doc d) {
		if (d.pdf != null) try { d.pdf.close(); } catch (IOException ignored) { }
		d.pdf = null;
		d.renderer = null;
		d.matches.clear();
		d.curMatch = -1;
	}

	private static boolean hasPage(Doc d, long page) {
		return d.pdf != null && page >= 1 && page <= d.pdf.getNumberOfPages();
	}

	/** Page size in points as shown (crop box, rotation applied): {width, height}. */
	private static float[] size(Doc d, long page) {
		PDPage p = d.pdf.getPage((int) page - 1);
		PDRectangle box = p.getCropBox();
		boolean turned = (p.getRotation() % 180 + 180) % 180 == 90;
		return turned ? new float[] {box.getHeight(), box.getWidth()} : new float[] {box.getWidth(), box.getHeight()};
	}

	@Implementation
	protected long newHandle(long handle) {
		long h = NEXT.getAndIncrement();
		DOCS.put(h, new Doc());
		return h;
	}

	@Implementation
	protected void freeHandle(long handle) {
		Doc d = DOCS.remove(handle);
		if (d != null) synchronized (d) { close(d); }
	}

	@Implementation
	protected long closeFile(long handle) {
		Doc d = DOCS.get(handle);
		if (d != null) synchronized (d) { close(d); }
		return 0;
	}

	@Implementation
	protected long openFile(long handle, String rawFileName, String password) {
		Doc d = doc(handle);
		synchronized (d) {
			close(d);
			try {
				d.pdf = Loader.loadPDF(new File(rawFileName), password == null ? "" : password);
			} catch (IOException e) {
				return 1;
			}
			d.renderer = new PDFRenderer(d.pdf);
			d.curPage = 1;
			d.zoom = 1f;
			return 0;
		}
	}

	@Implementation
	protected void setRCPath(long handle, String rcPath, String blackRcPath, String colorRcPath) {
		Doc d = doc(handle);
		synchronized (d) {
			d.rcPath = rcPath;
			d.blackRcPath = blackRcPath;
			d.colorRcPath = colorRcPath;
		}
	}

	@Implementation
	protected float getZoom(long handle) {
		Doc d = doc(handle);
		synchronized (d) { return d.zoom; }
	}

	@Implementation
	protected long setZoom(long handle, float zoom) {
		Doc d = doc(handle);
		synchronized (d) { d.zoom = zoom; }
		return 0;
	}

	@Implementation
	protected long getCurPage(long handle) {
		Doc d = doc(handle);
		synchronized (d) { return d.curPage; }
	}

	@Implementation
	protected long setCurPage(long handle, int page) {
		Doc d = doc(handle);
		synchronized (d) {
			if (hasPage(d, page)) d.curPage = page;
			return d.curPage;
		}
	}

	@Implementation
	protected long getMaxPage(long handle) {
		Doc d = doc(handle);
		synchronized (d) { return d.pdf == null ? 0 : d.pdf.getNumberOfPages(); }
	}

	@Implementation
	protected long getPageBitmapWidth(long handle) {
		Doc d = doc(handle);
		synchronized (d) { return hasPage(d, d.curPage) ? Math.round(size(d, d.curPage)[0] * d.zoom) : 0; }
	}

	@Implementation
	protected long getPageBitmapHeight(long handle) {
		Doc d = doc(handle);
		synchronized (d) { return hasPage(d, d.curPage) ? Math.round(size(d, d.curPage)[1] * d.zoom) : 0; }
	}

	@Implementation
	protected long getOriPageHeight(long handle, int page) {
		Doc d = doc(handle);
		synchronized (d) { return hasPage(d, page) ? Math.round(size(d, page)[1]) : 0; }
	}

	@Implementation
	protected long getOriPageWidth(long handle, int page) {
		Doc d = doc(handle);
		synchronized (d) { return hasPage(d, page) ? Math.round(size(d, page)[0]) : 0; }
	}

	/** Copies the top-left part of img that fits into bmp. */
	private static int copy(BufferedImage img, Bitmap bmp) {
		int w = Math.min(img.getWidth(), bmp.getWidth()), h = Math.min(img.getHeight(), bmp.getHeight());
		if (w <= 0 || h <= 0) return 0;
		int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
		bmp.setPixels(argb, 0, w, 0, 0, w, h);
		return 0;
	}

	@Implementation
	protected int displayPage(long handle, Bitmap bmp, int verAlignPos) {
		Doc d = doc(handle);
		synchronized (d) {
			if (!hasPage(d, d.curPage) || bmp == null || !bmp.isMutable()) return -1;
			try {
				return copy(d.renderer.renderImage(d.curPage - 1, d.zoom), bmp);
			} catch (IOException e) {
				return -1;
			}
		}
	}

	@Implementation
	protected int displayPatch(long handle, Bitmap bmp, int verAlignPos, long left, long top, long width, long height,
			long pageWidth, long pageHeight) {
		Doc d = doc(handle);
		synchronized (d) {
			if (!hasPage(d, d.curPage) || bmp == null || !bmp.isMutable() || width <= 0 || height <= 0) return -1;
			float[] pts = size(d, d.curPage);
			BufferedImage img = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			try {
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, (int) width, (int) height);
				g.translate(-left, -top);
				d.renderer.renderPageToGraphics(d.curPage - 1, g, pageWidth / pts[0], pageHeight / pts[1]);
			} catch (IOException e) {
				return -1;
			} finally {
				g.dispose();
			}
			return copy(img, bmp);
		}
	}

	@Implementation
	protected ArrayList<OutlineItem> getOutlineItemlist(long handle) {
		ArrayList<OutlineItem> out = new ArrayList<OutlineItem>();
		Doc d = doc(handle);
		synchronized (d) {
			if (d.pdf == null) return out;
			PDDocumentOutline outline = d.pdf.getDocumentCatalog().getDocumentOutline();
			if (outline != null) addItems(d.pdf, outline, -1, 0, out);
		}
		return out;
	}

	private static void addItems(PDDocument pdf, PDOutlineNode node, int parent, int level, ArrayList<OutlineItem> out) {
		for (PDOutlineItem item : node.children()) {
			int id = out.size(), page = 0;
			try {
				PDPage p = item.findDestinationPage(pdf);
				if (p != null) page = pdf.getPages().indexOf(p) + 1;
			} catch (IOException ignored) { }
			String title = item.getTitle() == null ? "" : item.getTitle();
			out.add(new OutlineItem(id, parent, level, parent >= 0, item.hasChildren(), page, title));
			addItems(pdf, item, id, level + 1, out);
		}
	}

	@Implementation
	protected ArrayList<PDFText> GetCharArr(long handle, long page) {
		Doc d = doc(handle);
		synchronized (d) { return chars(d, page); }
	}

	/** The page's characters in reading order, with a " " item between words and lines. */
	private static ArrayList<PDFText> chars(Doc d, long page) {
		final ArrayList<PDFText> out = new ArrayList<PDFText>();
		if (!hasPage(d, page)) return out;
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					boolean first = true; // PDFBox calls this once per word; words get a " " between them
					for (TextPosition tp : positions) {
						String s = tp.getUnicode();
						if (s == null || s.isEmpty()) continue;
						float l = tp.getXDirAdj(), b = tp.getYDirAdj();
						PDFText c = new PDFText(s, l, b - tp.getHeightDir(), l + tp.getWidthDirAdj(), b);
						PDFText prev = out.isEmpty() ? null : out.get(out.size() - 1);
						if (first && prev != null && !blank(prev) && !blank(c)) {
							double r = c.GetTextLeft() >= prev.GetTextRight() ? c.GetTextLeft() : prev.GetTextRight();
							out.add(new PDFText(" ", prev.GetTextRight(), prev.GetTextTop(), r, prev.GetTextBottom()));
						}
						first = false;
						out.add(c);
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage((int) page);
			stripper.setEndPage((int) page);
			stripper.getText(d.pdf);
		} catch (IOException e) {
			out.clear();
		}
		return out;
	}

	private static boolean blank(PDFText t) {
		return t.GetStrText().trim().isEmpty();
	}

	@Implementation
	protected boolean rotatePDF(long handle, int flag) {
		return false;
	}

	@Implementation
	protected boolean SetupOutline(long handle) {
		Doc d = doc(handle);
		synchronized (d) {
			if (d.pdf == null) return false;
			PDDocumentOutline outline = d.pdf.getDocumentCatalog().getDocumentOutline();
			return outline != null && outline.hasChildren();
		}
	}

	@Implementation
	protected boolean SearchStr(long handle, String text, long page, long searchFlag) {
		Doc d = doc(handle);
		synchronized (d) {
			d.matches.clear();
			d.curMatch = -1;
			if (text == null || text.isEmpty()) return false;
			List<PDFText> items = chars(d, page);
			StringBuilder all = new StringBuilder();
			List<Integer> owner = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				String s = items.get(i).GetStrText();
				all.append(s);
				for (int k = 0; k < s.length(); k++) owner.add(i);
			}
			String joined = all.toString();
			int n = text.length();
			for (int at = 0; at + n <= joined.length(); ) {
				if (!joined.regionMatches(true, at, text, 0, n)) { at++; continue; }
				float[] box = null;
				for (int i = owner.get(at); i <= owner.get(at + n - 1); i++) {
					PDFText c = items.get(i);
					float l = (float) c.GetTextLeft(), t = (float) c.GetTextTop(), r = (float) c.GetTextRight(), b = (float) c.GetTextBottom();
					box = box == null ? new float[] {l, t, r, b}
							: new float[] {Math.min(box[0], l), Math.min(box[1], t), Math.max(box[2], r), Math.max(box[3], b)};
				}
				d.matches.add(box);
				at += n;
			}
			if (d.matches.isEmpty()) return false;
			d.curMatch = 0;
			return true;
		}
	}

	@Implementation
	protected boolean SearchStrNext(long handle) {
		Doc d = doc(handle);
		synchronized (d) {
			if (d.curMatch < 0 || d.curMatch + 1 >= d.matches.size()) return false;
			d.curMatch++;
			return true;
		}
	}

	@Implementation
	protected boolean SearchStrPrev(long handle) {
		Doc d = doc(handle);
		synchronized (d) {
			if (d.curMatch <= 0) return false;
			d.curMatch--;
			return true;
		}
	}

	@Implementation
	protected void GetSerRect(long handle, SerChCRect r) {
		Doc d = doc(handle);
		synchronized (d) {
			if (r == null || d.curMatch < 0) return;
			float[] box = d.matches.get(d.curMatch);
			r.left = box[0];
			r.top = box[1];
			r.right = box[2];
			r.bottom = box[3];
		}
	}
}

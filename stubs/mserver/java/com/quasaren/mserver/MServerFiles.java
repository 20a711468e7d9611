/*
 * The replacement for MServer used in tests and runs here: its files. Attachments live under
 * <workDir>/files by location (lcn; "archive.zip!entry" names an archive entry), each user's
 * network disk under <workDir>/hd/<uid>, the APK in <workDir>. The sample files are made here at
 * start, not kept as binaries.
 */
package com.quasaren.mserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@SuppressWarnings({"unchecked", "rawtypes"})
class MServerFiles {

	static final int LINES_PER_PAGE = 20;

	final File workDir, files, hd;
	private int uploads;

	MServerFiles(File workDir) throws IOException {
		this.workDir = workDir;
		files = new File(workDir, "files");
		hd = new File(workDir, "hd");
		StringBuilder notes = new StringBuilder();
		for (int i = 1; i <= 4000; i++)
			notes.append("第").append(i).append("行 MClient notes line ").append(i).append('\n');
		byte[] video = new byte[150 * 1024];
		for (int i = 0; i < video.length; i++)
			video[i] = (byte) (i * 7 + i / 1024);
		StringBuilder plan = new StringBuilder("计划 plan\n");
		for (int i = 2; i <= LINES_PER_PAGE + 10; i++) // two pages
			plan.append("第").append(i).append("行\n");
		byte[] logo = image(64, 64, "M", new Color(0x1e88e5));
		make(new File(files, "att/logo.png"), logo);
		make(new File(files, "att/notes.txt"), notes.toString().getBytes("UTF-8"));
		make(new File(files, "video/demo.mp4"), video);
		make(new File(files, "att/contract.zip"), zip(new String[] {"readme.txt", "logo.png", "docs/plan.txt"},
				new byte[][] {"合同说明 readme\n".getBytes("UTF-8"), logo, plan.toString().getBytes("UTF-8")}));
		make(new File(hd, "demo/readme.txt"), "手机硬盘 readme\n".getBytes("UTF-8"));
		new File(hd, "demo/文档").mkdirs();
		new File(hd, "admin").mkdirs();
		new File(files, "upload").mkdirs();
		make(new File(workDir, "MClient.apk"), zip(new String[] {"AndroidManifest.xml", "classes.dex"},
				new byte[][] {"<manifest package=\"com.quasaren.mclient\" android:versionCode=\"42\"/>".getBytes("UTF-8"), new byte[2048]}));
	}

	private static void make(File f, byte[] bytes) throws IOException {
		if (f.exists()) return;
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	private static byte[] zip(String[] names, byte[][] contents) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (int i = 0; i < names.length; i++) {
			zos.putNextEntry(new ZipEntry(names[i]));
			zos.write(contents[i]);
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}

	/** base/rel, refused when it leaves base. */
	static File inside(File base, String rel) throws MServerData.OptError {
		try {
			File f = new File(base, rel).getCanonicalFile();
			String b = base.getCanonicalPath();
			if (!f.getPath().equals(b) && !f.getPath().startsWith(b + File.separator)) throw new MServerData.OptError("1", "非法路径:" + rel);
			return f;
		} catch (IOException e) {
			throw new MServerData.OptError("1", "非法路径:" + rel);
		}
	}

	/** A location: df "HD" is the user's disk, else the attachment folder (then the user's disk). */
	File locate(MServer.Session s, String df, String lcn) throws MServerData.OptError {
		File f = inside("HD".equalsIgnoreCase(df) && s.uid != null ? userDir(s.uid) : files, lcn);
		if (!f.exists() && s.uid != null) {
			File h = inside(userDir(s.uid), lcn);
			if (h.exists()) return h;
		}
		return f;
	}

	/** The bytes at a location, or of an archive entry "archive.zip!entry". */
	byte[] read(MServer.Session s, String df, String lcn) throws Exception {
		int bang = lcn.indexOf('!');
		File f = locate(s, df, bang < 0 ? lcn : lcn.substring(0, bang));
		if (!f.isFile()) throw new MServerData.OptError("1", "文件不存在:" + lcn);
		if (bang < 0) return Files.readAllBytes(f.toPath());
		ZipFile z = new ZipFile(f);
		try {
			ZipEntry e = z.getEntry(lcn.substring(bang + 1));
			if (e == null) throw new MServerData.OptError("1", "文件不存在:" + lcn);
			return z.getInputStream(e).readAllBytes();
		} finally {
			z.close();
		}
	}

	/** getFileList: the archive's file entries {fname, lcn}. */
	List archiveEntries(String lcn) throws Exception {
		File f = inside(files, lcn);
		if (!f.isFile()) throw new MServerData.OptError("1", "文件不存在:" + lcn);
		List out = new ArrayList();
		ZipFile z = new ZipFile(f);
		try {
			for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				if (e.isDirectory()) continue;
				Map m = new LinkedHashMap();
				m.put("fname", e.getName().substring(e.getName().lastIndexOf('/') + 1));
				m.put("lcn", lcn + "!" + e.getName());
				out.add(m);
			}
		} catch (Exception e) {
			throw new MServerData.OptError("1", "不是压缩文件:" + lcn);
		} finally {
			z.close();
		}
		return out;
	}

	synchronized String newUploadLocation() {
		return "upload/" + System.currentTimeMillis() + "_" + (++uploads);
	}

	/** One upload chunk, written at its offset. */
	void writeAt(String lcn, long offset, byte[] body) throws Exception {
		File f = inside(files, lcn);
		f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		try {
			raf.seek(offset);
			raf.write(body);
		} finally {
			raf.close();
		}
	}

	private File userDir(String uid) throws MServerData.OptError {
		File d = inside(hd, uid);
		d.mkdirs();
		return d;
	}

	static final Map<String, List<String>> TYPES = new LinkedHashMap<String, List<String>>();
	static {
		TYPES.put("image", Arrays.asList("png", "jpg", "jpeg", "gif", "bmp"));
		TYPES.put("doc", Arrays.asList("txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "wps"));
		TYPES.put("video", Arrays.asList("mp4", "3gp", "avi"));
		TYPES.put("audio", Arrays.asList("mp3", "amr", "wav"));
	}

	/** getHDFileList: a folder of the user's disk {name, folder, size}; type image/doc/video/audio keeps those files. */
	List hdList(String uid, String type, String folder) throws MServerData.OptError {
		File d = inside(userDir(uid), folder);
		if (!d.isDirectory()) throw new MServerData.OptError("1", "文件夹不存在:" + folder);
		File[] fs = d.listFiles();
		Arrays.sort(fs);
		List out = new ArrayList();
		for (File f : fs) {
			String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
			if (f.isFile() && TYPES.containsKey(type) && !TYPES.get(type).contains(ext)) continue;
			Map m = new LinkedHashMap();
			m.put("name", f.getName());
			m.put("folder", f.isDirectory());
			m.put("size", f.isDirectory() ? "" : String.valueOf(f.length()));
			out.add(m);
		}
		return out;
	}

	void hdWrite(String uid, String name, byte[] bytes) throws Exception {
		File f = inside(userDir(uid), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	void hdMkdir(String uid, String name) throws MServerData.OptError {
		File f = inside(userDir(uid), name);
		if (f.exists()) throw new MServerData.OptError("1", "文件夹已存在:" + name);
		f.mkdirs();
	}

	void hdDelete(String uid, String name) throws MServerData.OptError {
		File f = inside(userDir(uid), name);
		if (name.equals("") || !f.exists()) throw new MServerData.OptError("1", "文件不存在:" + name);
		delete(f);
	}

	private static void delete(File f) {
		File[] fs = f.listFiles();
		if (fs != null)
			for (File c : fs)
				delete(c);
		f.delete();
	}

	static boolean isImage(String name) {
		return TYPES.get("image").contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/** A document page as a PNG: text files by LINES_PER_PAGE lines, other files by name and size. total[0] gets the page count. */
	static byte[] page(String name, byte[] content, int page, int[] total) throws IOException {
		String text = name.toLowerCase().endsWith(".txt") ? new String(content, "UTF-8") : name + " (" + content.length + " 字节)";
		String[] lines = text.split("\n");
		total[0] = Math.max(1, (lines.length + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
		page = Math.min(Math.max(page, 1), total[0]);
		BufferedImage img = new BufferedImage(480, 40 + LINES_PER_PAGE * 18, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		for (int i = 0; i < LINES_PER_PAGE && (page - 1) * LINES_PER_PAGE + i < lines.length; i++)
			g.drawString(lines[(page - 1) * LINES_PER_PAGE + i], 10, 24 + i * 18);
		g.drawString(page + "/" + total[0], 420, img.getHeight() - 8);
		g.dispose();
		return png(img);
	}

	/** A small PNG showing text, e.g. an auth code. */
	static byte[] image(int w, int h, String text, Color bg) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h * 2 / 3));
		g.drawString(text, 4, h * 3 / 4);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}

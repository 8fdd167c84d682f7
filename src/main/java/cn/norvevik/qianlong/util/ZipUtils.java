package cn.norvevik.qianlong.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 支持中文文件名的zip文件解压缩工具类
 * 
 */
public class ZipUtils {
	
	/**
	 * 缓冲区大小，1M
	 */
	private static final int BUFFER_SIZE = 0x100000;

	/**
	 * zip文件压缩
	 * 
	 * @param files 要压缩的文件集合
	 * @param zip   压缩的zip文件名
	 * @throws IOException
	 */
	public static void zipFiles(Collection<File> files, File zip) throws IOException {
		// 0x100000 is 1,048,576 bytes, used both for stream buffering and for the copy buffer.
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), BUFFER_SIZE));
		// Each file or directory in the collection becomes a top-level entry, since the path
		// prefix starts empty.
		try {
			for (File file : files)
				addToZip(file, zipout, "");
		} finally {
		
			// Closing writes the zip's central directory; without it the archive cannot be read.
			zipout.close();
		}
	}

	/**
	 * zip文件压缩
	 * 
	 * @param files   要压缩的文件集合
	 * @param zip	  压缩的压缩包名
	 * @param comment 压缩包描述
	 * @throws IOException
	 */
	public static void zipFilesWithComment(Collection<File> files, File zip, String comment) throws IOException {
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), BUFFER_SIZE));
		try {
			for (File file : files)
				addToZip(file, zipout, "");
		
			// The comment goes into the central directory, which is written at close, so it must be
			// set before closing.
			zipout.setComment(comment);
		} finally {
			zipout.close();
		}
	}

	/**
	 * 文件解压缩
	 * 
	 * @param zip  要解压的zip文件对象
	 * @param dest 要解压到某个指定的目录下
	 * @throws ZipException
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static void unzip(File zip, String dest) throws ZipException, IOException {
		File pathFile = new File(dest);
		if(!pathFile.exists())
			pathFile.mkdirs();
		
		ZipFile zipFile = new ZipFile(zip);
		try {
		for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			InputStream in = zipFile.getInputStream(entry);
			try {
				String zipEntryName = entry.getName();
				// 指定解压后的文件夹+当前zip文件的名称
				String outPath = dest + File.separator + zipEntryName;
				// 判断路径是否存在，不存在则创建文件路径
				File file = new File(outPath);
				// The check runs on the path actually written. An entry that
				// resolves outside dest throws ZipException and ends the whole unzip.
				ensureInsideDest(file, dest);
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Existing files are not skipped; FileOutputStream truncates and overwrites them.
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile(); // 新建文件
				}
				// 将压缩文件内容写入到这个文件中
				OutputStream fos = new FileOutputStream(file);
				try {
					byte[] buf = new byte[BUFFER_SIZE];
					int len;
					while ((len = in.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					
				} catch (IOException e) {
					throw e;
				
				}finally {
					// 关流顺序，先打开的后关闭
					fos.close();
				}
				
			} catch (ZipException e) {
				throw e;
				
			}catch (IOException e) {
				throw e;
				
			}finally {
				in.close();
			}
		}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}
	
	/**
	 * 解压缩指定内容的文件
	 * 
	 * @param zip 要解压的zip文件对象
	 * @param dest 要解压到某个指定的目录下
	 * @param content 条目名称中需包含的内容
	 * @throws ZipException
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<File> unzipMatching(File zip, String dest, String content) throws ZipException, IOException {
		// Unlike unzip, this uses mkdir, so only the last level of dest is created and its parent
		// must already exist.
		ArrayList<File> list = new ArrayList<>();
		File pathFile = new File(dest);
		if(!pathFile.exists())
			pathFile.mkdir();
		
		ZipFile zipFile = new ZipFile(zip);
		try {
		for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String zipEntryName = entry.getName();
			// Matching uses the raw entry name, before the GB2312 recoding.
			if (!zipEntryName.contains(content))
				continue;
			
			// 指定解压后的文件夹+当前zip文件的名称
			String outPath = dest + File.separator + zipEntryName;
			// 判断路径是否存在，不存在则创建文件路径
			File file = new File(outPath);
			// The containment check runs before the entry stream is opened or any file is created.
			ensureInsideDest(file, dest);
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			InputStream in = zipFile.getInputStream(entry);
			try {
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile(); // 新建文件
				}
				// 将压缩文件内容写入到这个文件中
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[BUFFER_SIZE];
					int len;
					while ((len = in.read(buf)) > 0)
						out.write(buf, 0, len);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			list.add(file);
		}
		} finally {
			zipFile.close();
		}
		// Files come in entry order; the list is empty when no entry name contains content.
		return list;
	}

	/**
	 * 确认解压目标位于指定目录之内
	 */
	private static void ensureInsideDest(File file, String dest) throws IOException {
		// Canonical paths resolve ".." and symlinks before the comparison.
		String base = new File(dest + File.separator).getCanonicalPath();
		// The trailing separator stops a sibling such as /data/out2 from passing as inside
		// /data/out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String path = file.getCanonicalPath();
		// A path equal to dest itself is accepted.
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new ZipException("Entry is outside of the target dir: " + file.getPath());
		}
	}

	/** 
	 * 返回zip文件里的所有条目的名称 
	 *  
	 * @param zip Zip文件 
	 * @return zip包中的条目名称列表 
	 * @throws ZipException 
	 * @throws IOException 
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<String> listEntryNames(File zip) throws ZipException, IOException {
		ArrayList<String> list = new ArrayList<>();
		Enumeration entries = getEntries(zip);
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			list.add(getEntryName(entry));
		}
		return list;
	}

	/** 
	 * 返回ZIP文件里所有文件条目 
	 *  
	 * @param file ZIP文件 
	 * @return 返回ZIP文件中的所有条目 
	 * @throws ZipException 
	 * @throws IOException 
	 */
	@SuppressWarnings("rawtypes")
	public static Enumeration getEntries(File file) throws ZipException, IOException {
		ZipFile zf = new ZipFile(file);
		try {
			return Collections.enumeration(Collections.list(zf.entries()));
		} finally {
			zf.close();
		}
	}

	/** 
	 * 返回ZIP文件条目的备注 
	 *  
	 * @param entry ZIP文件条目 
	 * @return ZIP文件条目的备注 
	 * @throws UnsupportedEncodingException 
	 */
	public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException {
		// An entry without a comment gives null from getComment, and null is
		// returned.
		if (entry.getComment() == null)
			return null;
		return new String(entry.getComment().getBytes("GB2312"), "8859_1");
	}

	/** 
	 * 返回ZIP文件条目名称 
	 *  
	 * @param entry ZipEntry 
	 * @return ZIP文件名称 
	 * @throws UnsupportedEncodingException 
	 */
	public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException {
		// Reverses the unzip conversion: the name's GB2312 bytes are read back as ISO-8859-1
		// chars.
		return new String(entry.getName().getBytes("GB2312"), "8859_1");
	}

	/**
	 * 添加文件到Zip文件中
	 * 
	 * @param file      要压缩的文件
	 * @param zipOutput 压缩的目标
	 * @param dir       压缩文件中的当前路径
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void addToZip(File file, ZipOutputStream zipOutput, String dir) throws FileNotFoundException, IOException {
		// 新的名字 = 文件夹名称 + 文件的名字
		String entryName = dir + (dir.trim().length() == 0 ? "" : File.separator) + file.getName();
		// The name is passed on as the prefix for children.
		String encodeName = entryName;
		if (file.isDirectory()) {
			// Directories get no entry of their own, so an empty directory adds nothing to the
			// archive.
			for (File f : file.listFiles()) {
				addToZip(f, zipOutput, encodeName);
			}
			
		} else {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
			// Entry paths use File.separator, which is '/' on Android.
			zipOutput.putNextEntry(new ZipEntry(encodeName));
			while ((read = inputStream.read(buffer)) != -1) {
				zipOutput.write(buffer, 0, read);
			}
			inputStream.close();
			zipOutput.flush();
			zipOutput.closeEntry();
		}
	}

}

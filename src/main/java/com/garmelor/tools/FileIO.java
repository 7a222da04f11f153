/*
 * Manages one crash log file in the XiZhouSecurity/Log folder on external storage. saveFile
 * appends text to errorlog.txt, getErrorLog reads the whole file back and deletes it, and
 * delFileByDirect removes every plain file in that folder. Each method does nothing when external
 * storage is not mounted, and getErrorLog then returns null. IOExceptions are printed rather than
 * thrown.
 */
package com.garmelor.tools;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileIO {

	/**
	 * 保存字符串到日志文件
	 * 
	 * @param accidentdata
	 */
	public static void saveFile(String accidentdata) {
		// A null message writes nothing and creates no folder or file.
		if (accidentdata != null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 获取要保存的文件位置
				String savePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/XiZhouSecurity/Log/";
				File file = new File(savePath);
				// 文件不存在就创建
				if (!file.exists()) {
					file.mkdirs();
				}
				// 数据文件的位置
				savePath = savePath + "errorlog.txt";
				// 转换为file类型
				File datafile = new File(savePath);

				if (!datafile.exists()) {
					try {
						datafile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				FileOutputStream fileout = null;
				BufferedOutputStream bufferedoutStream = null;
				try {
					// Passing true opens the file in append mode, so each call adds to the end and
					// earlier reports are kept until getErrorLog deletes the file.
					fileout = new FileOutputStream(datafile, true);
					bufferedoutStream = new BufferedOutputStream(fileout);
					bufferedoutStream.write(accidentdata.getBytes());
					bufferedoutStream.flush();
					bufferedoutStream.close();
					fileout.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedoutStream != null)
							bufferedoutStream.close();
						if (fileout != null)
							fileout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取错误报告中的内容
	 * 
	 * @return
	 */
	public static String getErrorLog() {
		String errorlog = null;

		// 获取SD卡中最近的错误报告
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/XiZhouSecurity/Log/errorlog.txt";
			File file = new File(savePath);
			if (file.exists()) {
				FileInputStream fileinstream = null;
				BufferedInputStream bufferedinStream = null;
				byte[] buffer = new byte[1024];
				try {
					fileinstream = new FileInputStream(file);
					bufferedinStream = new BufferedInputStream(fileinstream);
					int length = -1;
					// The bytes are decoded once at the end, so a character split between two reads
					// stays whole.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();

					while ((length = bufferedinStream.read(buffer)) != -1) {
						bytes.write(buffer, 0, length);
					}
					// An empty file yields null rather than an empty string, and the file is still
					// deleted.
					if (bytes.size() > 0) {
						// Decodes with the platform default charset.
						errorlog = bytes.toString();
					}
					bufferedinStream.close();
					fileinstream.close();

					// Deleting after a successful read hands each stored report out only once; if
					// an exception occurs first, the file stays.
					file.delete();

					// The finally block still runs after this return and closes the streams a
					// second time.
					return errorlog;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fileinstream != null)
							fileinstream.close();
						if (bufferedinStream != null)
							bufferedinStream.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}
		}
		return errorlog;
	}

	/**
	 * 删除存储崩溃日志的文件夹中的所有文件
	 */
	public static void delFileByDirect() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 获取要保存的文件位置
			String savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/XiZhouSecurity/Log/";
			File file = new File(savePath);
			if (file != null && file.exists() && file.isDirectory()) {
				// Only files directly inside the folder are removed; subfolders and their contents
				// stay.
				for (File item : file.listFiles()) {
					if (!item.isDirectory())
						item.delete();
				}
			}
		}
	}

}

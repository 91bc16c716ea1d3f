/*
 * Appends timestamped log lines to one text file on external storage, and dumps raw byte buffers
 * into time-named .bin files in the same place. println checks the message and the storage state
 * and creates the log file if it is missing. It then hands off to writeFile, which opens the file
 * in append mode and writes the line built by getLog. Every write opens and closes its own stream,
 * so nothing stays open between calls.
 */
package com.pelribex.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLog {

	/**
	 * Resolved once, when the class loads.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PrinterLog.txt";
	
	public static int println(String tag, String msg) { //로그를 파일로 기록
		if (msg == null) {
			return -1;
		}
		
		if (msg.length() == 0) { // 메세지가 0문자열이면 파일로 쓰기 필요 없음
			return -1;
		}
		
    	// Only MEDIA_MOUNTED counts; storage that is absent or mounted read-only makes println
    	// return -1.
    	boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		if (!isSDPresent) { // external storage(SD)가 없는 경우
			return -1;
		} else {
			File file = new File(PATH);
			if (file.exists()) {
				if (writeFile(file, tag, msg)) {
					// The result is the message's character count, not the number of bytes
					// written.
					return msg.length();
				} else {
					return -1;
				}
			} else {
				boolean isCreated = true;
				try {
					isCreated = file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
				
				if (isCreated) {
					if (writeFile(file, tag, msg)) {
						return msg.length();
					} else {
						return -1;
					}
				} else { // 파일 생성 실패
					return -1;
				}
			}
		}
    }
	
	private static byte[] getLog(String tag, String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ", Locale.getDefault());
		StringBuffer sb = new StringBuffer(sdf.format(new Date(System.currentTimeMillis())));
		// Index 4 reaches back from getLog through writeFile and println to pick the reported line
		// number, so adding or removing a call layer in between changes which frame is read.
		sb.append(": ").append(tag).append("(").append(Thread.currentThread().getStackTrace()[4].getLineNumber()).append("): ").append(msg).append("\n");
		return sb.toString().getBytes();
	}
	
	private static boolean writeFile(File file, String tag, String msg) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			fos.write(getLog(tag, msg));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void createBinaryFile(byte[] buffer) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		// The name carries the time to the second, and the stream opened below appends, so two
		// calls within the same second add to the same file.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sdf.format(new Date(System.currentTimeMillis())) + ".bin";
		File file = new File(path);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			fos.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
}

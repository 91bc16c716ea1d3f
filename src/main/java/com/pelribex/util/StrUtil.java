package com.pelribex.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StrUtil {
	public static String toHexString(byte[] buffer) {
		if (buffer == null) {
			return null;
		}
		return toHexString(buffer, 0, buffer.length);
	}
	
	public static String toHexString(byte[] buffer, int start, int byteCount) {
		if (buffer == null) {
			return null;
		}
		StringBuffer strBuf = new StringBuffer();
		for (int idx = start; idx < start + byteCount; ++idx) {
			String strHex = Integer.toHexString(buffer[idx] & 0xFF);
			if (strHex.length() == 1) {
				strBuf.append('0');
			}
			strBuf.append(strHex);
			if (idx < (start + byteCount - 1)) {
				strBuf.append(' ');
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * raw폴더 안에 있는 리소스를 읽어들입니다.
	*/
	public static byte[] getBinary(Context context, int resID) {
		Resources r = context.getResources();
		InputStream in = r.openRawResource(resID);
		BufferedInputStream bis = new BufferedInputStream(in);
		
		int buffLen = 0;
		try {
			buffLen = bis.available();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		byte[] buffer = new byte[buffLen];
		int readLen = 0;
		try {
			readLen = bis.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (readLen == 0) {
			return null;
		} else {
			return buffer;
		}
	}
	
	/**
	 * assets폴더 안의 있는 리소스를 읽어들입니다.
	*/
	public static byte[] getBinary(Context context, String path) {
		AssetManager am = context.getAssets();
		
		InputStream in = null;
		try {
			in = am.open(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		BufferedInputStream bis = new BufferedInputStream(in);
		
		int buffLen = 0;
		try {
			buffLen = bis.available();
		} catch (IOException e) {
			e.printStackTrace();
			
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
		
		byte[] buffer = new byte[buffLen];
		int readLen = 0;
		byte[] retVal = null;
		try {
			readLen = bis.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
		
		if (readLen > 0) {
			retVal = buffer;
		}
		
		try {
			bis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Copies a range of values in the original array into a new array.
	 * If the specified range is invalid, an exception is thrown.
	 * 
	 * 원본 배열에서 지정된 startIndex로 endIndex까지 새로운 배열에 복사합니다. startIndex는 포함, endIndex는 제외합니다.
	 * @param original
	 *            the original array to copy from.
	 * @param startIndex
	 *            the initial index of the range to copy, inclusive.
	 * @param endIndex
	 *            the final index of the range to copy, exclusive.
	 * @return the new byte array.
	 * @exception ArrayIndexOutOfBoundsException
	 *                if start < 0 || start > original.length
	 * @exception IllegalArgumentException
	 *                if start > end
	 * @exception NullPointerException
	 *                if original is null
	 */
	public static byte[] copyOfRange(byte[] original, int startIndex, int endIndex) throws ArrayIndexOutOfBoundsException,
    		IllegalArgumentException, NullPointerException {
	    if(original == null)
	        throw new NullPointerException();
	    if(startIndex < 0 || startIndex > original.length)
	        throw new ArrayIndexOutOfBoundsException();
	    if(startIndex > endIndex)
	        throw new IllegalArgumentException();
	        
	    byte[] newArray = new byte[endIndex - startIndex];
	    for(int i = startIndex; i < endIndex; i++)
	        newArray[i - startIndex] = original[i];
	    
	    return newArray;
	}
	
	/**
	 * 배열에서 찾으려는 바이트 배열 findStr이 처음 나타나는 index위치를 찾습니다. 
	 * @param array 원본 배열
	 * @param findStr 원본 배열에서 찾으려는 문자열
	 * @return 찾은 위치를 반환. 0 ~ 원본 배열의 길이-1, 찾지 못하면 -1
	 */
	public static int linearSearch(byte[] array, byte[] findStr) {
		// 검색 조건 검사
		if (array == null || findStr == null) {
			return -1;
		}
		if (array.length == 0 || findStr.length == 0) {
			return -1;
		}
		if (array.length < findStr.length) {
			return -1;
		}

		// 검색을 시작한다. array[0]~array[array.length - findStr.length]
		for (int i = 0; i <= array.length - findStr.length; ++i) {
			// 검색할 첫 글자 findStr[0]와 같은 값인지 검사
			if (findStr[0] == array[i]) {
				// findStr[0]과 같은 값을 찾은 경우
				int idx = 0;
				for (idx = 0; idx < findStr.length; ++idx) {
					if (findStr[idx] != array[i + idx]) {
						break;
					}
				}
				
				if (idx == findStr.length) { // 검색 성공
  					return i;
  				}
			}
		}
		
		return -1;
	}
}

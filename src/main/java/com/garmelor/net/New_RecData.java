/*
 * Receives one frame through pac.recv. A first byte of 0xfa is followed by a little-endian
 * four-byte length, that many payload bytes and one trailing byte, while 0xfb is a complete
 * one-byte frame. Any short read returns null.
 */
package com.garmelor.net;

import java.io.ByteArrayOutputStream;

import com.garmelor.tools.AnalyzeDataPacker;
import com.daldano.protectedapp.util.ProtectedAppControler;

public class New_RecData {
	/*
	 * 获取数据
	 */
	public static AnalyzeDataPacker recData(ProtectedAppControler pac){
		
		AnalyzeDataPacker backpack = new AnalyzeDataPacker();
		
		byte[] firstbuff = new byte[1];
		
		int bytes = pac.recv(firstbuff, 0, 1, 0);
		
		if(bytes>0){
			
		}else{
			try {
				// Pausing 100 ms before returning null keeps a caller that polls in a loop from
				// spinning when nothing arrived.
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		int first = bytes2Int(firstbuff);
		
		if(first == 0xfa){
			backpack.setfirst(first);
			
			//读取数据长度
			
			int datalen = recInt(pac);
			
			if(datalen == -1){
				return null;
			}else{
				backpack.setdatelen(datalen);
				//读取数据
				byte[] data = recbytes(pac,datalen);
				if(data == null){
					return null;
				}else{
					backpack.setdata(data);
					byte[] lastbuff = new byte[1];
					int lastbytes = pac.recv(lastbuff, 0, 1, 0);
					if(lastbytes>0){
						int last = bytes2Int(lastbuff);
						// The trailing byte is stored as received, without being compared to any
						// value.
						backpack.setlast(last);
					}else{
						return null;
					}
				}
			}
			
		}else if(first == 0xfb){
			backpack.setfirst(first);
		}else{
			return null;
		}
		
		return backpack;
	}
	
	/*
	 * byte数组转32位int
	 */
	public static int bytes2Int(byte[] byteNum) {
		// Masking with 0xFF turns a signed byte such as -6 into 250; only the first element is
		// read.
		int num = byteNum[0] & 0xFF;
		return num;
	}
	
	/*
	 * 读取4个byte并按小端转为int
	 */
	public static int recInt(ProtectedAppControler pac) {
		int remainninglen = 4;
		int position = 0;
		boolean breakflag = false;
		
		byte[] lenbuff = new byte[4];
		
		// recv may return fewer bytes than asked, so the loop advances position until all four
		// bytes have arrived or a recv returns 0 or less.
		while(true){
			
			if (remainninglen <= 0){
				
				break;
				
			}else{
				
				int validnum = pac.recv(lenbuff, position, remainninglen, 0);
				
				if(validnum > 0){
					
					remainninglen -= validnum;
					position += validnum;
					
				}else {
					
					breakflag = true;
					break;
					
				}
			}
			
		}
		
		if(breakflag){
			return -1;
		}else{
			// Little-endian: the bytes 01 02 00 00 give 0x0201, that is 513. A length that decodes
			// to -1 looks the same to recData as a failed read.
			int len = (lenbuff[3] & 0xFF) << 24 | (lenbuff[2] & 0xFF) << 16
					| (lenbuff[1] & 0xFF) << 8 | (lenbuff[0] & 0xFF);
			return len;
		}
	}
	
	/*
	 * 读取datalen个byte
	 */
	public static byte[] recbytes(ProtectedAppControler pac, int datalen) {
		
		if(datalen < 0){
			
			return null;
			
		}
		
		int remainninglen = datalen;
		
		boolean breakflag = false;
		
		ByteArrayOutputStream databuff = new ByteArrayOutputStream(Math.min(datalen, 8192));
		
		byte[] chunk = new byte[Math.min(datalen, 8192)];
		
		while(true){
			
			if (remainninglen <= 0){
				
				break;
				
			}else{
				
				// Reads in chunks of at most 8192 bytes into a growing buffer; a zero length
				// returns an empty array.
				int validnum = pac.recv(chunk, 0, Math.min(remainninglen, chunk.length), 0);
				
				if(validnum > 0){
					
					databuff.write(chunk, 0, validnum);
					remainninglen -= validnum;
					
				}else {
					
					breakflag = true;
					break;
					
				}
			}
			
		}
		
		
		if(breakflag){
			return null;
		}else{
			return databuff.toByteArray();
		}
		
	}

}

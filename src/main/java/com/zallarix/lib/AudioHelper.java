/*
 * Turns a file of raw audio bytes into a WAV file: copyWaveFile measures the input, has
 * CreatWaveFileHeader build a RIFF/WAVE header for 16-bit samples, writes that header first and
 * then appends the input bytes unchanged.
 */
package com.zallarix.lib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioHelper {
	
	/**
	 * bufferSizeInBytes must be positive: with a zero-length buffer, read returns 0 rather than -1
	 * and the copy loop does not end.
	 */
	public static void copyWaveFile(String inFilename,String outFilename, int sampleRateInHz, int bufferSizeInBytes){  
	  long totalAudioLen = 0;  
	  long totalDataLen = totalAudioLen + 36;  
	  long longSampleRate = sampleRateInHz;  
	  int channels = 1;  
	  // For example, 16000 Hz mono gives 16000*16*1/8 = 32000 bytes per second.
	  long byteRate = sampleRateInHz*16*channels/8;  
	    
	  byte[] data = new byte[bufferSizeInBytes];  
	    
	  try (FileInputStream in = new FileInputStream(inFilename);
	   FileOutputStream out = new FileOutputStream(outFilename)) {
	   // Both lengths come from the input file size before anything is written; the RIFF size adds
	   // 36, which is the 44-byte header minus its first 8 bytes.
	   totalAudioLen = in.getChannel().size();  
	   //由于不包括RIFF和WAV  
	   totalDataLen = totalAudioLen + 36;   
	     
	   byte[] head = CreatWaveFileHeader(totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);  
	   out.write(head, 0, head.length);  
	    
	   int size = 0;
	   while((size=in.read(data))!=-1){  
	   out.write(data, 0, size);  
	   }  
	   in.close();  
	   out.close();  
	  }catch(FileNotFoundException e){  
	  e.printStackTrace();  
	   
	  }catch (IOException e) {  
	   e.printStackTrace();  
	  }  
	}  

	/**
	 * Each length is written as four little-endian bytes using shifts and 0xff masks, so only the
	 * low 32 bits are kept; for example, 32000 (0x7D00) becomes 0x00, 0x7D, 0x00, 0x00.
	 */
	public static byte[] CreatWaveFileHeader(long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {  
	  byte bt[] = { 0X52, 0X49, 0X46, 0X46,/* RIFF */
            (byte) (totalDataLen & 0xff),
            (byte) ((totalDataLen >> 8) & 0xff),
            (byte) ((totalDataLen >> 16) & 0xff),
            (byte) ((totalDataLen >> 24) & 0xff),/* total_data_len */
            0X57,
            0X41,
            0X56, 0X45, /* WAVE */
            0X66, 
            0X6D, 0X74, 0X20, /* fmt  */
            0X10, 
            0X00, 0X00, 0X00,/* fmttrunk_size */
            0X01, 0X00,/* encoding */
            (byte) channels, 0X00,/* channel */
            (byte) (longSampleRate & 0xff),
            (byte) ((longSampleRate >> 8) & 0xff),
            (byte)((longSampleRate >> 16) & 0xff), (byte) ((longSampleRate >> 24) & 0xff), /* sample rate */
            (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
            (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff), /* byte rate */
            0X02, 0X00, /* block align */
            0X10, 0X00, /* bits per sample */
            0X64, 0X61, 0X74, 0X61, /* data */
            (byte) (totalAudioLen & 0xff),
            (byte) ((totalAudioLen >> 8) & 0xff),
            (byte) ((totalAudioLen >> 16) & 0xff),
            (byte) ((totalAudioLen >> 24) & 0xff) /* audio data length */
	  };
	  return bt;
	}

}

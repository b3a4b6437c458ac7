/*
 * Turns a raw 16-bit mono PCM file into a WAV file. The input file's size sets the length fields
 * of a 44-byte RIFF header, which is written first, and then the samples are copied through a
 * buffer of the given size.
 */
package com.zallarix.weiyu.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioHelper {
	public static void copyWaveFile(String inFilename,String outFilename,int sampleRateInHz,int bufferSizeInBytes){
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 1;
		// Bytes per second for 16-bit samples, e.g. 8000 Hz mono gives 16*8000*1/8 = 16000.
		long byteRate = 16*sampleRateInHz*channels/8;
		
		byte[] data = new byte[bufferSizeInBytes];
		try{
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			// The RIFF chunk size is the file length minus 8: the data plus the 36 header bytes
			// after the size field.
			totalDataLen = totalAudioLen + 36;
			byte[] header = CreatWaveFileHeader(totalAudioLen,totalDataLen,longSampleRate,channels,byteRate);
			out.write(header,0,header.length);
			int size;
			while((size = in.read(data))!=-1){
				out.write(data,0,size);
			}
			in.close();
			out.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(in != null){
				try{ in.close(); }catch (IOException e) { e.printStackTrace(); }
			}
			if(out != null){
				try{ out.close(); }catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	public static byte[] CreatWaveFileHeader(long totalAudioLen, long totalDataLen,
			long longSampleRate, int channels, long byteRate) throws IOException {
		// All multi-byte fields are little-endian, and only the low 32 bits of each length are
		// kept. The layout is: fmt chunk size 16, format 1 for PCM, channel count, sample rate
		// (8000 is stored as 0x40 0x1F 0 0), byte rate, block align 2, 16 bits per sample, then
		// the data size.
		byte[] header = new byte[44];
		header[0]='R';
		header[1]='I';
		header[2]='F';
		header[3]='F';
		header[4] = (byte)(totalDataLen & 0xff);
		header[5] = (byte)((totalDataLen>>8) & 0xff);
		header[6] = (byte)((totalDataLen>>16) & 0xff);
		header[7] = (byte)((totalDataLen>>24) & 0xff);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		header[24] = (byte)(longSampleRate & 0xff);
		header[25] = (byte)((longSampleRate >> 8)&0xff);
		header[26] = (byte)((longSampleRate >> 16)&0xff);
		header[27] = (byte)((longSampleRate >> 24)&0xff);
		header[28] = (byte)(byteRate&0xff);
		header[29] = (byte)((byteRate >> 8)&0xff);
		header[30] = (byte)((byteRate >> 16)&0xff);
		header[31] = (byte)((byteRate >> 24)&0xff);
		header[32] = 2;
		header[33] = 0;
		header[34] = 16;
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte)(totalAudioLen & 0xff);
		header[41] = (byte)((totalAudioLen >> 8)&0xff);
		header[42] = (byte)((totalAudioLen >> 16)&0xff);
		header[43] = (byte)((totalAudioLen >> 24)&0xff);
		return header;
	}
}

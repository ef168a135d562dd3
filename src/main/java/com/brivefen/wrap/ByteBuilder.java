/*
 * Builds a byte sequence in fixed-size chunks that are allocated as needed, so data is never
 * copied into a larger array. Each chunk is about a tenth of the expected total, rounded up, and
 * there are 100 chunk slots. The three append methods share a cursor: iLastUsed is the chunk being
 * filled and iSpaceInLastChunk is its free space. Each method fills that chunk and then opens the
 * next one. length and write read the same cursor, and write sends the used bytes in order to a
 * DataOutputStream. doUnitTest appends mixed text and bytes, writes them to a file and logs what
 * it reads back.
 */
package com.brivefen.wrap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ByteBuilder {
	private byte[][] chunks;
	private int chunkSize = -1;
	/**
	 * -1 means no chunk yet; with iSpaceInLastChunk at 0, the first append always allocates chunk
	 * 0.
	 */
	private int iLastUsed = -1;
	private int iSpaceInLastChunk = 0;
	
	
	public ByteBuilder(int iMaxTotalBytes) {
		chunkSize = iMaxTotalBytes/10;
		// Rounds up and always adds one unit, even for an exact multiple: 5000 bytes gives 500,
		// then 1024; 50 gives 5, then 1024.
		chunkSize = (chunkSize / 1024 + 1) * 1024;
		
		int iTooBig = 100;
		chunks = new byte[iTooBig][];
		for (int i = 0; i < chunks.length; ++i) {
			chunks[i] = null;
		}
	}
	
	public ByteBuilder(int iMaxTotalBytes, int iRoundTo) {
		chunkSize = iMaxTotalBytes/10;
		// Same rule with a custom unit: (50, 5) gives 5, then (5/5+1)*5 = 10.
		chunkSize = (chunkSize / iRoundTo + 1) * iRoundTo;
		
		int iTooBig = 100;
		chunks = new byte[iTooBig][];
		for (int i = 0; i < chunks.length; ++i) {
			chunks[i] = null;
		}
	}
	
	/** append the string */
	public ByteBuilder append(String s) {
		// Each char becomes one byte through the (byte) cast, which keeps only its low 8 bits.
		int iTotal = s.length();
		for (int iLeft = iTotal; iLeft > 0;) {
			if (iSpaceInLastChunk > 0) {
				int iCopyCnt = iLeft <= iSpaceInLastChunk  ?  iLeft : iSpaceInLastChunk;
				// Write position is the used part of the current chunk: chunkSize 10 with 3 bytes
				// free writes from offset 7.
				int iTarget  = chunkSize - iSpaceInLastChunk;
				int iSource  = iTotal - iLeft;
				CCAPI.i("ByteBuilder", "appendS iCopyCnt="+iCopyCnt+"   iTarget="+iTarget+"   iSource="+iSource+"    iLeft="+iLeft+"    iTotal="+iTotal+"     iLastUsed="+iLastUsed+"     iSpaceInLastChunk="+iSpaceInLastChunk);
				for (int i = 0; i < iCopyCnt; ++i) {
					chunks[iLastUsed][iTarget+i] = (byte)s.charAt(iSource+i);
				}
				iLeft -= iCopyCnt;
				iSpaceInLastChunk -= iCopyCnt;
			}
			if (iLeft <= 0) {
				break;
			}
			
			// Reached only when the current chunk is full and input remains.
			iLastUsed++;
			// With 100 slots, the check allows chunk indices up to 98.
			CCAPI.assert_(iLastUsed < chunks.length-1, "Too many bytes for ByteBuilder("+iLastUsed*chunkSize+"), asking for chunk # "+iLastUsed);
			chunks[iLastUsed] = new byte[chunkSize];
			iSpaceInLastChunk = chunkSize;
		}
		return this;
	}

	/** append the bytes */
	public ByteBuilder append(byte[] b) {
		int iCopyCnt = 0;
		for (int iLeft = b.length; iLeft > 0;) {
			if (iSpaceInLastChunk > 0) {
				iCopyCnt = iLeft <= iSpaceInLastChunk  ?  iLeft : iSpaceInLastChunk;
				CCAPI.i("ByteBuilder", "appendB iCopyCnt="+iCopyCnt+"    iLeft="+iLeft+"    iTotal="+b.length+"     iLastUsed="+iLastUsed+"     iSpaceInLastChunk="+iSpaceInLastChunk);
				// b.length-iLeft is the next unread source byte; the target offset is computed the
				// same way as in append(String).
				System.arraycopy(b, b.length-iLeft, chunks[iLastUsed], chunkSize-iSpaceInLastChunk, iCopyCnt);
				iLeft -= iCopyCnt;
				iSpaceInLastChunk -= iCopyCnt;
			}
			if (iLeft <= 0) {
				break;
			}
			
			iLastUsed++;
			CCAPI.assert_(iLastUsed < chunks.length-1, "Too many bytes for ByteBuilder("+iLastUsed*chunkSize+"), asking for chunk # "+iLastUsed);
			chunks[iLastUsed] = new byte[chunkSize];
			iSpaceInLastChunk = chunkSize;
		}
		return this;
	}

	public ByteBuilder appendFile(String sFile) {
		File f = new File(sFile);
		CCAPI.assert_ (f != null, "Failed to open fail " + sFile);
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(f);
			// The file length is cast to int and used as the byte count to read.
			int iTotal = (int)f.length();
			for (int iLeft = iTotal; iLeft > 0;) {
				// Opens a chunk before reading, so each read has room for at least one byte.
				while (iSpaceInLastChunk <= 0) {
					iLastUsed++;
					CCAPI.assert_(iLastUsed < chunks.length-1, "Too many bytes for ByteBuilder("+iLastUsed*chunkSize+"), asking for chunk # "+iLastUsed);
					chunks[iLastUsed] = new byte[chunkSize];
					iSpaceInLastChunk = chunkSize;
				}
				int iCopyCnt = iLeft <= iSpaceInLastChunk  ?  iLeft : iSpaceInLastChunk;
				CCAPI.i("ByteBuilder", "appendF iCopyCnt="+iCopyCnt+"    iLeft="+iLeft+"    iTotal="+iTotal+"     iLastUsed="+iLastUsed+"     iSpaceInLastChunk="+iSpaceInLastChunk);
				// read may return fewer bytes than asked, so the counters advance by the actual
				// count. A -1 (the file ended early) stops the loop.
				int iRead = fis.read (chunks[iLastUsed], chunkSize-iSpaceInLastChunk, iCopyCnt);
				if (iRead < 0) {
					break;
				}
				iLeft -= iRead;
				iSpaceInLastChunk -= iRead;
			}
			CCAPI.i("addFile", "  added "+sFile+"     size = "+f.length() + ", read="+iTotal);
        } catch (Exception e) {
        	CCAPI.showExceptionStack("E addFile", "  failed adding "+sFile, e);
        } finally {
        	Utility.closeStream(fis);
        }
        return this;
    }

	public int length() {
		// Full chunks plus the used part of the last one: iLastUsed 2, chunkSize 10 and 3 bytes
		// free give 20 + 7 = 27.
		return iLastUsed < 0 ? 0 : ((iLastUsed * chunkSize) + (chunkSize-iSpaceInLastChunk));
	}
	
	public int write(DataOutputStream dos) {
		int iBytesSent = 0;
		try {
			// Every chunk before iLastUsed is full, so each is written whole.
			for (int i = 0; i < iLastUsed; ++i) {
				dos.write(chunks[i]);
				iBytesSent += chunks[i].length;
			}
			if (iSpaceInLastChunk < chunkSize) {
				// Only the used prefix of the last chunk is written; a full last chunk writes all
				// chunkSize bytes.
				for (int i = 0; i < chunkSize-iSpaceInLastChunk; ++i) {
					dos.write(chunks[iLastUsed][i]);
				}
				iBytesSent += (chunkSize-iSpaceInLastChunk);
			}
		} catch (Exception e) {
        	// Write errors are logged; the return value counts only the chunks finished before the
        	// failure.
        	CCAPI.showExceptionStack("E write", "  failed write to outputStream", e);
        }
		return iBytesSent;
	}
	
	public static void doUnitTest(int iMaxTotalBytes, int iRoundTo) {
		ByteBuilder b = new ByteBuilder(iMaxTotalBytes, iRoundTo);
		byte[] ibb = new byte[10];
		for (int i = 0; i < 10; ++i) {
			ibb[i] = (byte)i;
		}
		b.append("Hello[");
		b.append(ibb);
		b.append("] ");
		b.append(ibb);
		b.append(" -abcdefghijklmnopqrstuvwxyz- ");
		b.append(ibb);
		b.append (new byte[] {
				(byte)10,
				(byte)11,
				(byte)12,
				(byte)13,
				(byte)14,
				(byte)15,
				(byte)16,
				(byte)17,
				(byte)18,
				(byte)19,
				(byte)20,
				(byte)21
		});

		b.append (new byte[] {
				(byte)22,
				(byte)23,
				(byte)24,
				(byte)25,
				(byte)9,
				(byte)8,
				(byte)7,
				(byte)6,
				(byte)5,
				(byte)4,
				(byte)3,
				(byte)2,
				(byte)1,
				(byte)0,
		});
		b.append(ibb);
		b.append(" -abcdefghijklmnopqrstuvwxyz- ");
		b.append (new byte[] {(byte)10, (byte)11, (byte)12, (byte)13, (byte)14, (byte)15, (byte)16});

		DataOutputStream dos			= null;
		FileOutputStream foutputStream	= null;
		FileInputStream fis				= null;
		try {
			foutputStream = new FileOutputStream ("foo.dat");
			dos = new DataOutputStream (foutputStream);
			b.write(dos);
			// The 500-byte buffer holds the 141 bytes doUnitTest appends, so one read takes in the
			// whole file.
			byte[] read = new byte[500];
			String sAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			fis = new FileInputStream ("foo.dat");
			int iReadCnt = fis.read(read, 0, read.length);
			char[] cRes = new char[read.length];
			for (int i = 0; i < iReadCnt; ++i) {
				char c =  (char)read[i];
				if (c >= 32  &&  c < 127) {
					cRes[i] = c;
				} else if (c < 32) {
					// Bytes below 32 are shown as the letter at that index, so the test bytes 0 to
					// 25 print as A to Z.
					cRes[i] = sAlphabet.charAt(c);
				} else {
					// Negative bytes become chars of 127 or more and are shown as '?'.
					cRes[i] = '?';
				}
			}
			cRes[iReadCnt] = 0;
			CCAPI.i("ByteBuilderSFZ", new String(cRes));
		} catch (Exception e) {
        	CCAPI.showExceptionStack("E doUnitTest", "  failed ", e);
        } finally {
        	Utility.closeStream(foutputStream, dos, fis);
		}
			
	}
	
	public static void unitTest() {
		// Chunk sizes come out as 10, 10 and 4, so the 141 bytes cross many chunk boundaries: 15
		// chunks, 15 and 36.
		doUnitTest(50, 5);
		doUnitTest(80, 5);
		doUnitTest(30, 2);
	}
}

/*
 * Reads a file backwards one line at a time: read() returns the bytes of the current line in
 * forward order, and when that line is used up it moves to the line before it, so the last line
 * comes out first. The newline byte stays at the end of the line it ends, so "ab\ncd\n" yields
 * "cd\n" and then "ab\n". Each byte costs one seek and one single-byte read on the
 * RandomAccessFile.
 */
package com.wellelio.nutapp.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 从文件末尾开始逐行向前读取的输入流。
 */
public class ReverseLineInputStream extends InputStream {
    /**
     * currentLineStart up to but not including currentLineEnd is the current line, and currentPos
     * is the next byte to return; all three become -1 once the start of the file has been passed.
     */
    long currentLineStart = -1, currentLineEnd = -1, currentPos = -1,
            lastPosInFile = -1;   // 文件最后一个字节的位置，该处的换行符不作为行分隔

    RandomAccessFile in;

    public ReverseLineInputStream(File file) throws FileNotFoundException {
        in = new RandomAccessFile(file, "r");
        // Starting with an empty range at the end of the file makes the first read() call
        // findPrevLine; for an empty file that call ends the stream at once.
        currentLineStart = file.length();
        currentLineEnd = file.length();
        lastPosInFile = file.length() - 1;
        currentPos = currentLineEnd;
    }

    public void findPrevLine() throws IOException {
        currentLineEnd = currentLineStart;

        // There are no more lines, since we are at the beginning of the file and no lines.
        if (currentLineEnd == 0) {
            currentLineEnd = -1;
            currentLineStart = -1;
            currentPos = -1;
            return;
        }

        // Scans back until the byte just before filePointer is a newline or the start of the file
        // is reached; filePointer is then the first byte of the previous line.
        long filePointer = currentLineStart - 1;

        while (true) {
            long prevPointer = filePointer - 1;

            // we are at start of file so this is the first line in the file.
            if (prevPointer < 0) {
                break;
            }
            in.seek(prevPointer);
            // 找到上一行的换行符，当前行从其后一个字节开始
            if (in.readByte() == '\n' && prevPointer != lastPosInFile) {
                break;
            }
            filePointer = prevPointer;
        }

        currentLineStart = filePointer;
        currentPos = currentLineStart;
    }

    @Override
    public int read() throws IOException {
        if (currentPos < currentLineEnd) {
            in.seek(currentPos++);
            // Masking gives 0..255, as InputStream requires, so a 0xFF byte is not mistaken for
            // -1, the end-of-stream value.
            return in.readByte() & 0xFF;
        } else if (currentPos < 0) {
            return -1;
        } else {
            // After moving to the previous line, the retry either returns its first byte or -1
            // once the file start has been passed.
            findPrevLine();
            return read();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

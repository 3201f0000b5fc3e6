/*
 * Computes MD5 digests of strings and files and turns them into uppercase hexadecimal text. String
 * hashes are returned as hex, and file hashes as raw bytes or hex. Files are streamed through a
 * DigestInputStream, so the digest builds up while the bytes are read. Null, blank-path and
 * I/O-failure cases all return null instead of throwing.
 */
package com.cocos.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F'};

    /**
     * Writes two characters per byte, high nibble first, e.g. {0x3F, 0x0A} becomes "3F0A"; null or
     * empty input gives null.
     */
    private static String bytes2HexString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        int len = bytes.length;
        char[] chars = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            // The byte is sign-extended to an int before the shift, so the mask is needed: -1
            // (0xFF) gives 0x0FFFFFFF after >>> 4, and & 0x0f then leaves 15, which is 'F'.
            chars[j++] = HEX_DIGITS[bytes[i] >>> 4 & 0x0f];
            chars[j++] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 摘要加密
     * 不可逆算法
     */
    public static String encodeByMD5(String str) {
        if (str != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes() with no argument uses the platform default charset, so the hash
                // depends on that encoding.
                byte[] bytes = md5.digest(str.getBytes());
                return bytes2HexString(bytes).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取获取文件MD5值
     */
    public static byte[] getFileMD5(final File file) {
        if (file == null) return null;
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[1024 * 256];
            // The read data is thrown away; each read only feeds the digest, and the loop ends at
            // end of stream (-1).
            while (true) {
                if (!(dis.read(buffer) > 0)) break;
            }
            md = dis.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the digest stream also closes the file stream it wraps.
            CloseUtils.closeIO(dis);
        }
        return null;
    }

    /**
     * 获取获取文件MD5值
     */
    public static byte[] getFileMD5(final String filePath) {
        // A blank or null path becomes a null File, which the overload turns into a null result.
        return getFileMD5(FileUtil.isSpace(filePath) ? null : new File(filePath));
    }

    /**
     * 获取获取文件MD5值
     */
    public static String getFileMD5ToString(final File file) {
        return bytes2HexString(getFileMD5(file));
    }

    /**
     * 获取获取文件MD5值
     */
    public static String getFileMD5ToString(final String filePath) {
        return getFileMD5ToString(FileUtil.isSpace(filePath) ? null : new File(filePath));
    }
}

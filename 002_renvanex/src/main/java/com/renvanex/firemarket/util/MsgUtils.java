/*
 * Converts numbers to and from little-endian byte arrays, builds and reads framed packets, and
 * turns images into Base64 or hex text. The insert methods write at a position and return the next
 * free one, so the packet builders can chain them. sendPackage and sendApPackage write a text
 * prefix, then a 2-byte command id, then a 4-byte content length, then the UTF-8 content. The get
 * methods read fields back at a given offset in the same byte order. The image helpers decode,
 * scale and compress bitmaps with Android graphics classes.
 */
package com.renvanex.firemarket.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MsgUtils {

    /**
     * Writes the lowest byte first, so 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     */
    public static byte[] intToBytes(int num) {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (num >>> (i * 8));
        }
        return b;
    }

    /**
     * Reverses intToBytes by walking from index 3 down to 0 and shifting each earlier byte in
     * below it. Masking with 0xFF stops negative bytes from sign-extending. The array needs at
     * least 4 elements.
     */
    public static int bytesToInt(byte[] b) {
        int res = 0;
        for (int i = 3; i >= 0; i--) {
            res <<= 8;
            int temp = (int) (b[i]) & 0xFF;
            res |= temp;
        }
        return res;
    }

    /**
     * Uses the same lowest-byte-first layout as intToBytes, over 8 bytes.
     */
    public static byte[] LongToBytes(long num) {
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (num >>> (i * 8));
        }
        return b;
    }

    /**
     * Reads 8 bytes lowest-first, the inverse of LongToBytes; the mask keeps bytes above 0x7F from
     * turning the value negative.
     */
    public static long BytesToLong(byte[] b) {
        long res = 0;
        for (int i = 7; i >= 0; i--) {
            res <<= 8;
            long temp = b[i] & 0xFF;
            res |= temp;
        }
        return res;
    }

    /**
     * Keeps only the low len bytes of num. Java takes int shift distances modulo 32, so with len
     * above 4 the bytes repeat from index 4 onward.
     */
    public static byte[] intToBytes(int num, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (num >>> (i * 8));
        }
        return b;
    }

    /**
     * Reads the first len bytes lowest-first; with len above 4 the highest-index bytes are shifted
     * out of the int.
     */
    public static int bytesToInt(byte[] b, int len) {
        int res = 0;
        for (int i = len - 1; i >= 0; i--) {
            res <<= 8;
            int temp = b[i] & 0xFF;
            res |= temp;
        }
        return res;
    }

    /**
     * Writes two bytes, low byte first, so (short) 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToBytes(short num) {

        byte[] b = new byte[2];
        for (short i = 0; i < b.length; i++) {
            b[i] = (byte) (num >>> (i * 8));
        }
        return b;
    }

    /**
     * Inverse of shortToBytes: index 1 is read as the high byte and index 0 as the low byte.
     */
    public static short bytesToShort(byte[] b) {

        short res = 0;
        short mask = 0xFF;
        for (int i = 1; i >= 0; i--) {
            res <<= 8;
            short temp = (short) (b[i] & mask);
            res |= temp;
        }
        return res;
    }

    /**
     * Writes val at pack[pos..pos+3] and returns pos + 4, the next write position; pack must have
     * 4 bytes free there or arraycopy throws.
     */
    public static int insertIntToPack(int val, byte[] pack, int pos) {
        byte[] tem = MsgUtils.intToBytes(val);
        System.arraycopy(tem, 0, pack, pos, 4);
        return pos + 4;
    }

    public static int insertShortToPack(short val, byte[] pack, int pos) {
        byte[] tem = MsgUtils.shortToBytes(val);
        System.arraycopy(tem, 0, pack, pos, 2);
        return pos + 2;
    }

    /**
     * val is unboxed, so a null Long throws before anything is written.
     */
    public static int insertLongToPack(Long val, byte[] pack, int pos) {
        byte[] tem = MsgUtils.LongToBytes(val);
        System.arraycopy(tem, 0, pack, pos, 8);
        return pos + 8;
    }

    /**
     * Copies all of p and advances the position by p.length.
     */
    public static int insertByteArray(byte[] p, byte[] pack, int pos) {
        System.arraycopy(p, 0, pack, pos, p.length);
        return p.length + pos;
    }

    /**
     * Reads the same low-byte-first order as bytesToShort, straight from data without a temporary
     * copy.
     */
    public static short getShortFromPack(byte[] data, int pos) {
        return (short) (((data[pos + 1] & 0xff) << 8) | ((data[pos] & 0xff)));
    }

    /**
     * Copies 4 bytes from pos so bytesToInt can read them from index 0; if fewer than 4 bytes are
     * left after pos, arraycopy throws.
     */
    public static int getIntFromPack(byte[] data, int pos) {
        byte[] tmp = new byte[4];
        System.arraycopy(data, pos, tmp, 0, 4);
        return bytesToInt(tmp);
    }

    /**
     * BitmapFactory returns null when the decoded bytes are not an image it can read.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Applies the smaller of the two scale factors to both axes, so the result keeps its aspect
     * ratio and fits inside w by h. Example: scaling 108x54 into 54x54 gives factors 0.5 and 1.0;
     * both become 0.5 and the result is 54x27. The last createBitmap argument turns on filtering.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        if (scaleWidht <= scaleHeight) {
            scaleHeight = scaleWidht;
        } else {
            scaleWidht = scaleHeight;
        }

        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }

    /**
     * Renders the drawable at its intrinsic size, scales it to fit 54x54, compresses it to PNG and
     * returns two lowercase hex digits per byte. A null drawable returns null. The drawable needs
     * a positive intrinsic width and height, because createBitmap rejects sizes of zero or less.
     * Being static synchronized, calls from different threads run one at a time.
     */
    public synchronized static String drawableToByte(Drawable drawable) {
        if (drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            bitmap = zoomBitmap(bitmap,54, 54);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imagedata = baos.toByteArray();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < imagedata.length; i++) {
                // Masking with 0xff gives 0..255, so negative bytes do not produce eight-digit
                // hex. A single digit gets a leading 0, so 0x0A becomes 0a.
                String hex = Integer.toHexString(imagedata[i] & 0xff);
                if (hex.length() == 1) {
                    sb.append("0").append(hex);
                } else {
                    sb.append(hex);
                }
            }
            // The bitmap is freed only after its bytes have been encoded.
            bitmap.recycle();
            return sb.toString();
        }
        return null;
    }

    /**
     * 用户发包格式: "FH" + cmdId(2字节) + 内容长度(4字节) + 内容
     */
    public static byte[] sendPackage(String json, short cmdId) {
        byte[] hpack = null;
        try {
            LogManager.d("cmdId:" + cmdId + ",json:" + json);
            // The length field counts UTF-8 bytes, not characters.
            byte[] content = json.getBytes("UTF-8");
            // The 8 header bytes are 2 for the prefix, 2 for cmdId and 4 for the length. Example:
            // json {} with cmdId 5 gives 10 bytes: F, H, 05 00, 02 00 00 00, {, }.
            hpack = new byte[content.length + 8];
            int pos = MsgUtils.insertByteArray("FH".getBytes("UTF-8"), hpack, 0);
            pos = MsgUtils.insertShortToPack(cmdId, hpack, pos);
            pos = MsgUtils.insertIntToPack(content.length, hpack, pos);
            pos = MsgUtils.insertByteArray(content, hpack, pos);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // A null return means the packet could not be encoded.
            hpack = null;
        }
        return hpack;
    }

    /**
     * Same layout as sendPackage but with the 3-byte prefix yyb, so the header is 9 bytes.
     */
    public static byte[] sendApPackage(String json, short cmdId) {
        byte[] hpack = null;
        try {
            LogManager.d("cmdId:" + cmdId + ",json:" + json);
            byte[] content = json.getBytes("UTF-8");
            hpack = new byte[content.length + 9];
            int pos = MsgUtils.insertByteArray("yyb".getBytes("UTF-8"), hpack, 0);
            pos = MsgUtils.insertShortToPack(cmdId, hpack, pos);
            pos = MsgUtils.insertIntToPack(content.length, hpack, pos);
            pos = MsgUtils.insertByteArray(content, hpack, pos);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hpack = null;
        }
        return hpack;
    }

    public static void dealMsg() {

    }

    /**
     * Copies length bytes from pos, decodes them as UTF-8 and cuts at the first NUL, so ab
     * followed by two NUL bytes yields ab. Without a NUL, the whole text is trimmed of surrounding
     * whitespace; the platform-charset fallback does not trim.
     */
    public static String getStringFromPack(byte[] data, int length, int pos) {
        byte[] tmp = new byte[length];
        System.arraycopy(data, pos, tmp, 0, length);
        String ret;
        try {
            String tmpstr = new String(tmp, "utf-8");
            int n = tmpstr.indexOf("\0");
            if (n == -1)
                ret = tmpstr.trim();
            else
                ret = tmpstr.substring(0, n);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            String tmpstr = new String(tmp);
            int n = tmpstr.indexOf("\0");

            if (n == -1) {
                ret = tmpstr;
            } else {
                ret = tmpstr.substring(0, n);
            }
        }
        return ret;
    }

    /**
     * Returns null for a null bitmap. Quality 50 applies to lossy formats such as JPEG and is
     * ignored for PNG. Base64.DEFAULT inserts line breaks into long output.
     */
    public static String bitmapToBase64(Bitmap bitmap,
                                        Bitmap.CompressFormat format) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(format, 50, baos);
                baos.flush();
                baos.close();

                // toByteArray still works after close, because closing a ByteArrayOutputStream has
                // no effect on its data.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 从包中指定位置读取8字节long
     */
    public static long getLongFromPack(byte[] data, int pos) {
        // Reads little-endian, like BytesToLong, and needs 8 bytes from pos.
        byte[] tmp = new byte[8];
        System.arraycopy(data, pos, tmp, 0, 8);
        return MsgUtils.BytesToLong(tmp);
    }
}

/*
 * writeTag is called by the recorder before the audio. readTag splits a file's tag into raw frame
 * bodies, which textFrame and readCover then decode. Sizes in the tag header and in version 4
 * frames use 7 bits per byte (synchsafe), while version 3 frame sizes are plain big-endian.
 * getRecordsList builds a MediaData for each matching file, and each MediaData reads its tag
 * through readTag.
 */
package com.obdario.radioengine.utils;

import com.obdario.radioengine.models.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds recordings in folders, and writes and reads the ID3v2.4 tag that carries a recording's
 * author, title, station and cover.
 */
public class RecordsUtils {
    public static final String RECORD_EXTENSION = ".mp3";
    public static final String FRAME_AUTHOR = "TPE1";
    public static final String FRAME_TITLE = "TIT2";
    public static final String FRAME_SOURCE = "TALB";
    public static final String FRAME_COVER = "APIC";

    /**
     * The ID3v2.4 text-encoding byte for UTF-8.
     */
    private static final byte ENCODING_UTF_8 = 3;
    /**
     * The ID3 picture-type byte for a front cover.
     */
    private static final byte PICTURE_FRONT_COVER = 3;

    /**
     * The recordings in the given folders, in no particular order. A missing folder adds nothing,
     * so the result is empty, never null, when there are none.
     */
    public static List<MediaData> getRecordsList(String[] folders) {
        List<MediaData> records = new ArrayList<>();
        for (String folder : folders) {
            File[] files = new File(folder).listFiles();
            // listFiles returns null for a missing folder or for a path that is not a directory.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // The extension is matched ignoring case, so ".MP3" counts too.
                if (file.isFile() && file.getName().toLowerCase().endsWith(RECORD_EXTENSION)) {
                    records.add(new MediaData(file));
                }
            }
        }
        return records;
    }

    /**
     * Writes a tag with the non-empty texts and, when cover is not null, the cover picture.
     */
    public static void writeTag(OutputStream out, String author, String title, String source,
                                byte[] cover) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        writeTextFrame(frames, FRAME_AUTHOR, author);
        writeTextFrame(frames, FRAME_TITLE, title);
        writeTextFrame(frames, FRAME_SOURCE, source);
        if (cover != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Body layout: encoding byte, zero-terminated mime type, picture type, zero-terminated
            // description, then the picture bytes.
            body.write(ENCODING_UTF_8);
            body.write(pictureMimeType(cover).getBytes(StandardCharsets.ISO_8859_1));
            body.write(0);
            body.write(PICTURE_FRONT_COVER);
            body.write(0); // empty description
            body.write(cover);
            writeFrame(frames, FRAME_COVER, body.toByteArray());
        }
        // Header: "ID3", major version 4, revision 0 and no flags, followed by the total size of
        // the frames.
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        // Synchsafe, so the frames can total at most 2^28 - 1 bytes.
        out.write(synchsafe(frames.size()));
        frames.writeTo(out);
    }

    /**
     * The tag's frames by id, each with its raw body; empty when the file has no tag or can't be
     * read.
     */
    public static Map<String, byte[]> readTag(File file) {
        Map<String, byte[]> frames = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[10];
            // A file shorter than 10 bytes throws EOFException here, which gives an empty map.
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return frames;
            }
            int version = header[3];
            // Header bytes 6 to 9 hold the synchsafe size of the tag that follows.
            byte[] tag = new byte[unsynchsafe(header, 6)];
            in.readFully(tag);
            int position = 0;
            // Stops at padding, which starts with a zero byte, or when no full 10-byte frame
            // header is left.
            while (position + 10 <= tag.length && tag[position] != 0) {
                String id = new String(tag, position, 4, StandardCharsets.ISO_8859_1);
                // Version 4 frame sizes are synchsafe; older versions store plain big-endian
                // sizes.
                int size = version >= 4 ? unsynchsafe(tag, position + 4) : bigEndian(tag, position + 4);
                int start = position + 10;
                // A size that runs past the tag ends the parse and keeps the frames read so far.
                if (size < 0 || start + size > tag.length) {
                    break;
                }
                // If an id repeats, the last frame with that id wins.
                frames.put(id, Arrays.copyOfRange(tag, start, start + size));
                position = start + size;
            }
        } catch (IOException e) {
            // no tag
        }
        return frames;
    }

    /**
     * The text of a text frame's body, in its own encoding; null for a missing frame.
     */
    public static String textFrame(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        String text = new String(body, 1, body.length - 1, charset(body[0]));
        // Cut at the first NUL character, so the body {3,'A','B',0,'C'} gives "AB".
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    /**
     * The picture bytes of the file's cover frame, or null when it has none.
     */
    public static byte[] readCover(File file) {
        byte[] body = readTag(file).get(FRAME_COVER);
        if (body == null) {
            return null;
        }
        // The mime type is always single-byte; + 2 skips its terminator and the picture-type byte.
        // For [3,'image/png',0,3,0,picture...] the terminator is at 10, the description starts at
        // 12, and it ends there, so the picture starts at 13.
        int position = indexOfZero(body, 1, 1) + 2; // mime type, then the picture type
        // Encodings 1 and 2 are UTF-16, where the description ends with two zero bytes.
        boolean wide = body[0] == 1 || body[0] == 2;
        position = indexOfZero(body, position, wide ? 2 : 1) + (wide ? 2 : 1);
        // With no terminator, position runs past the end and the result is null; a terminator in
        // the last byte gives an empty array.
        return position <= body.length ? Arrays.copyOfRange(body, position, body.length) : null;
    }

    private static int indexOfZero(byte[] data, int from, int width) {
        // Steps by width from the start position, so a two-byte terminator is only found at an
        // even distance from it.
        for (int i = from; i + width <= data.length; i += width) {
            if (data[i] == 0 && (width == 1 || data[i + 1] == 0)) {
                return i;
            }
        }
        return data.length;
    }

    private static Charset charset(byte encoding) {
        switch (encoding) {
            case 1:
                // Encoding 1 is UTF-16 with a byte-order mark, which decides the byte order;
                // encoding 2 is big-endian without one.
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    private static String pictureMimeType(byte[] picture) {
        // PNG data starts with 0x89 and then 'P'; anything else is labelled as JPEG.
        return picture.length > 1 && (picture[0] & 0xff) == 0x89 && picture[1] == 'P' ? "image/png" : "image/jpeg";
    }

    private static void writeTextFrame(ByteArrayOutputStream frames, String id, String text) throws IOException {
        if (text != null && !text.isEmpty()) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // No terminator is written, since textFrame reads to the end of the body.
            byte[] body = new byte[bytes.length + 1];
            body[0] = ENCODING_UTF_8;
            System.arraycopy(bytes, 0, body, 1, bytes.length);
            writeFrame(frames, id, body);
        }
    }

    private static void writeFrame(ByteArrayOutputStream frames, String id, byte[] body) throws IOException {
        frames.write(id.getBytes(StandardCharsets.ISO_8859_1));
        frames.write(synchsafe(body.length));
        // Two zero flag bytes complete the 10-byte frame header.
        frames.write(new byte[2]);
        frames.write(body);
    }

    private static byte[] synchsafe(int value) {
        // 7 bits per byte, highest first, so 200 gives 0, 0, 1, 72.
        return new byte[]{(byte) (value >> 21 & 0x7f), (byte) (value >> 14 & 0x7f),
                (byte) (value >> 7 & 0x7f), (byte) (value & 0x7f)};
    }

    private static int unsynchsafe(byte[] data, int offset) {
        // Reverses synchsafe, so 0, 0, 1, 72 gives 1 * 128 + 72 = 200.
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
                | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }

    private static int bigEndian(byte[] data, int offset) {
        // Used for frame sizes in tags older than version 4.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
}

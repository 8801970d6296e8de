package com.obdario.radioengine.models;

import com.obdario.radioengine.utils.RecordsUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * A recording on disk. Author, title, source (the station) and the cover flag are read from the
 * file's own ID3 tag, as the recorder wrote it.
 */
public class MediaData implements Serializable {
    public String path;
    public String author;
    public String title;
    public String source;
    public long creationTime;
    public boolean hasCover;

    public MediaData(File file) {
        path = file.getAbsolutePath();
        creationTime = file.lastModified();
        Map<String, byte[]> tag = RecordsUtils.readTag(file);
        author = RecordsUtils.textFrame(tag.get(RecordsUtils.FRAME_AUTHOR));
        title = RecordsUtils.textFrame(tag.get(RecordsUtils.FRAME_TITLE));
        source = RecordsUtils.textFrame(tag.get(RecordsUtils.FRAME_SOURCE));
        hasCover = tag.containsKey(RecordsUtils.FRAME_COVER);
    }

    /**
     * "author - title", the title alone without an author, and the file name without a title.
     */
    public String getAuthorTrackString() {
        if (title == null || title.isEmpty()) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
        if (author == null || author.isEmpty()) {
            return title;
        }
        return author + " - " + title;
    }
}

/*
 * Fixed data about a chosen photo: the file to upload, a display name, a thumbnail path for
 * BitmapFactory.decodeFile, and a size already in text form.
 */
package chat.adultos.model;

import java.io.File;

public class PhotoData {

    private final File file;
    private final String name;
    private final String thumb;
    private final String size;

    public PhotoData(File file, String name, String thumb, String extension, String size) {
        this.file = file;
        this.name = name;
        this.thumb = thumb;
        this.size = size;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }

    public String getSize() {
        return size;
    }
}

package com.aldenor.orpheodroidmodel;

import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.File;

/**
 * A downloaded source and the local file that holds it.
 */
public class SourceDB extends Source {

    private String filePath;

    /**
     * The path is the destination dir plus the uri's last component, e.g. "dir" and
     * ".../media/b.mp3" give "dir/b.mp3". Needs a non-null uri.
     */
    public SourceDB(Source source, String destinationDir) {
        uri = source.getUri();
        filesize = source.getFilesize();
        propertySet = source.getPropertySet();
        filePath = new File(destinationDir, getFileName()).getPath();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The last path component of the uri, the name the file is stored under.
     */
    public String getFileName() {
        // A uri without '/' is used whole, since lastIndexOf gives -1.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}

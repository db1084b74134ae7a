package com.torleno.commonandroid.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Copies app assets to files and unpacks single-file zips.
 */
public class FileUtil {

    Context context;

    public FileUtil setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Copies the asset to dir/file when the file is missing or replace is set; an asset ending in
     * ".zip" is unpacked (its first entry becomes the file). A missing asset throws only when
     * assetRequired is set, and otherwise nothing is copied. Returns true when the file was
     * written.
     */
    public boolean copyAssetIfNeeded(String asset, String dir, String file, boolean replace,
            boolean assetRequired) throws IOException {
        File target = new File(dir, file);
        if (target.exists() && !replace) {
            return false;
        }

        InputStream in;
        try {
            in = context.getAssets().open(asset);
        } catch (FileNotFoundException e) {
            if (assetRequired) {
                throw e;
            }
            return false;
        }

        new File(dir).mkdirs();
        if (asset.toLowerCase().endsWith(".zip")) {
            in = firstEntry(new ZipInputStream(in), asset);
        }
        new StreamToFileWriter().write(in, new FileOutputStream(target));
        return true;
    }

    /**
     * Writes the zip's single (first) entry to outPath.
     */
    public void unzipFile(String zipPath, String outPath) throws IOException {
        InputStream in = firstEntry(new ZipInputStream(new FileInputStream(zipPath)), zipPath);
        new StreamToFileWriter().write(in, new FileOutputStream(outPath));
    }

    /**
     * Positions the zip stream at its first entry; an empty zip throws.
     */
    static InputStream firstEntry(ZipInputStream zip, String name) throws IOException {
        if (zip.getNextEntry() == null) {
            zip.close();
            throw new IOException("no entry in zip " + name);
        }
        return zip;
    }
}

/*
 * Stores Java-serialized objects as single files in the app's cache directory, each named
 * ptocache_<id>_-_<expiry in milliseconds>, so both id and expiry can be recovered from the
 * filename. Writes go through buildCacheFile; reads and deletions find files by comparing the part
 * before the first _-_ with ptocache_ plus the id. Reading does not check expiry, so stale files
 * stay readable until clearCacheOfAllItemsExpiringBefore or clearCacheOfAllItems removes them. The
 * context must be set before any call, since every method asks it for the cache directory.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.utils.OffersLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class Cache
{
    /**
     * Source of getCacheDir for every method; must be non-null before use.
     */
    @RootContext
    Context context;

    /**
     * Returns the deserialized object, or null when no file matches, it cannot be read or
     * deserialization fails; such errors are logged, not thrown. Only a null or empty id throws.
     */
    public Object getCacheItemForId(String id)
    {
        if (id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("Bad ID");
        }

        Object item = null;

        File file = findCacheFileForId(id);
        if (file != null && file.canRead())
        {
            FileInputStream fis = null;

            try
            {
                // Only the file stream is closed in finally; the object stream wraps it and holds
                // no other resource.
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                item = ois.readObject();
            }
            catch (Throwable e)
            {
                OffersLog.e("Offers", "Failed to get item " + id + " from cache: " + e);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Throwable e)
                    {
                        OffersLog.e("Offers", "Failed to close cache: " + e);
                    }
                }
            }
        }

        return item;
    }

    /**
     * The delete runs first so an older file with a different expiry cannot remain and be found
     * instead.
     */
    public void replaceCacheItemForId(String id, Serializable object, Date expiry)
    {
        deleteCacheItemsForId(id);
        putCacheItemForId(id, object, expiry);
    }

    /**
     * Writes without removing earlier files for the id, so different expiries can leave several
     * matching files; replaceCacheItemForId avoids that. Write failures are logged, not thrown.
     */
    public void putCacheItemForId(String id, Serializable object, Date expiry)
    {
        if (id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("Bad ID");
        }

        if (object == null)
        {
            throw new IllegalArgumentException("Null object");
        }

        File file = buildCacheFile(id, expiry);

        ObjectOutputStream oout = null;
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(file);
            oout = new ObjectOutputStream(out);

            oout.writeObject(object);
            out.getFD().sync();
        }
        catch (Throwable e)
        {
            OffersLog.e("Offers", "Failed to store item " + id + " in cache: " + e);
        }
        finally
        {
            if (oout != null || out != null)
            {
                try
                {
                    // The file stream alone is open when the object stream header failed.
                    (oout != null ? oout : out).close();
                }
                catch (Throwable e)
                {
                    OffersLog.e("Offers", "Failed to close cache " + e);
                }
            }
        }
    }

    /**
     * Deletes every file whose name contains ptocache_, whatever its expiry; a failed delete is
     * logged and the loop continues.
     */
    public void clearCacheOfAllItems()
    {
        File dir = context.getCacheDir();

        String[] children = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.contains("ptocache_");
            }
        });

        for (String filename : children)
        {
            File file = new File(dir + "/" + filename);
            if (!file.delete())
            {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    public void clearCacheOfAllItemsExpiringBefore(final Date expiry)
    {
        File dir = context.getCacheDir();

        String[] children = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                boolean discard = false;

                if (filename.contains("ptocache_"))
                {
                    // Reads the digits after the first _-_ as the expiry. Example:
                    // ptocache_abc_-_1000 checked against a date of 1500 ms is discarded, as is
                    // one ending 1500; one ending 2000 is kept.
                    String expiryStr = "_-_";
                    int filenameOffset = filename.indexOf(expiryStr);
                    if (filenameOffset != -1)
                    {
                        filenameOffset += expiryStr.length();
                        expiryStr = filename.substring(filenameOffset, filename.length());

                        try
                        {
                            // A suffix that does not parse as a number keeps the file.
                            Long expiryLong = Long.valueOf(expiryStr);
                            Date date = expiry;
                            Long lexpiry = date.getTime();
                            discard = expiryLong <= lexpiry;
                        }
                        catch (NumberFormatException e)
                        {
                            // Do nothing, just return
                            return discard;
                        }
                    }
                }

                return discard;
            }
        });


        for (String filename : children)
        {
            File file = new File(dir + "/" + filename);
            if (!file.delete())
            {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    /**
     * Exact match: "test" does not remove "test-this".
     */
    private void deleteCacheItemsForId(final String id)
    {
        File dir = context.getCacheDir();

        String[] children = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                boolean purge = false;

                if (filename.contains("ptocache_"))
                {
                    String expiryStr = "_-_";
                    int filenameOffset = filename.indexOf(expiryStr);
                    if (filenameOffset != -1)
                    {
                        expiryStr = filename.substring(0, filenameOffset);
                        purge = expiryStr.equals("ptocache_" + id);
                    }
                }

                return purge;
            }
        });


        for (String filename : children)
        {
            File file = new File(dir + "/" + filename);
            if (!file.delete())
            {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    /**
     * Returns the first match in the directory listing, or null when nothing matches or the
     * listing fails. Unlike the other filters it does not check for ptocache_ separately, but the
     * prefix comparison requires it at the start.
     */
    private File findCacheFileForId(final String id)
    {
        File dir = context.getCacheDir();

        String[] children = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                boolean matched = false;
                String expiryStr = "_-_";
                int filenameOffset = filename.indexOf(expiryStr);
                if (filenameOffset != -1)
                {
                    expiryStr = filename.substring(0, filenameOffset);

                    // Exact match: looking for "test" does not return "test-this"
                    matched = expiryStr.equals("ptocache_" + id);
                }

                return matched;
            }
        });
        // children is null if the directory cannot be listed.
        if (children != null && children.length > 0)
        {
            return new File(dir + "/" + children[0]);
        }
        return null;
    }

    /**
     * Only builds the path; the file is created when putCacheItemForId opens it. Expiry is written
     * as getTime milliseconds, the value clearCacheOfAllItemsExpiringBefore compares.
     */
    private File buildCacheFile(String id, Date expiry)
    {
        if (expiry == null)
        {
            throw new IllegalArgumentException("No expiry set");
        }

        if (id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("No ID set");
        }

        File dir = context.getCacheDir();
        return new File(dir.getPath() + "/ptocache_" + id + "_-_" + expiry.getTime());
    }
}

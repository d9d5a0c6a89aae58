/*
 * Makes sure a file exists on disk, creating the file and one level of parent directory when
 * needed.
 */
package com.to.auralismdm.util;

import java.io.File;
import java.io.IOException;

public class FileUtil
{

    public static boolean createFile(File sourceFile)
    {

        File directory = sourceFile.getParentFile();
        try
        {
            // make a directory if its not exists
            if (!directory.exists())
            {
                directory.mkdir();
            }
            else if (directory.isFile())
            {
                // A regular file that occupies the parent path is deleted and replaced with a
                // directory.
                directory.delete();
                directory.mkdir();
            }
            // The result is true if the file already existed or was just created. It is false if
            // creation fails or throws an IOException.
            if (!sourceFile.exists() && !sourceFile.createNewFile())
            {
                return false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;

    }

}

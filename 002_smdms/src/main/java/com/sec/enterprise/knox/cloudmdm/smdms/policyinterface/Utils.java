package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.net.Uri;
import android.os.UserHandle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Utils {

	/**
	 * The prefix carries the Android user id and process suffix so log lines from different users
	 * and processes can be told apart.
	 */
	private static final String TAG = "[" + UserHandle.myUserId() + "][" +UMCJSAgentApp.getProcessSuffix()
		 + "]" + "UMCJSAgent:" + "Utils";

    /**
     * Higher value means higher priority; file selection compares these numerically, so the order
     * 2 > 1 > 0 must be kept.
     */
    final static int HIGH_PRIO_INT = 2;
    final static int NORMAL_PRIO_INT = 1;
    final static int LOW_PRIO_INT = 0;

    /**
     * Indexes into a file name split on '-', for names of the form prio-timestamp, e.g.
     * "highprio-1700000000000".
     */
    final static int FILENAME_PRIORITY_POS = 0;
    final static int FILENAME_TIMESTAMP_POS = 1;

    /**
     * Access method to read a file as a string.
     *
     * @param fileInput
     *            The InputStream from which the file will be read.
     * @return A String containing the content of the file.
     */
    public static String readFile(final InputStream fileInput) {
        // Lines are joined with no separator, so line breaks in the input are lost. Null input, an
        // empty stream and a read error all give "".
        String ret;
        if (fileInput == null) {
            return "";
        }
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(
                    fileInput));
            final StringBuilder result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            // Closing the reader also closes the caller's stream after a full read.
            br.close();
            ret = result.toString();
        } catch (final Exception e) {
            Logger.error(TAG, "Exception = " + e);
            ret = "";
            try {
                fileInput.close();
            } catch (final Exception closeError) {
                Logger.error(TAG, "Exception = " + closeError);
            }
        }
        return ret;
    }

    /**
     * Access method to read a file as a string.
     *
     * @param file
     *            The file to be read.
     * @return A String containing the content of the file.
     */
    public static String readFile(final File file) {
        String ret;
        // A missing file, an unreadable file and an empty file all yield "", so callers cannot
        // tell them apart.
        if (file == null || !file.exists()) {
            ret = "";
        } else {
            try {
                ret = Utils.readFile(new FileInputStream(file));
            } catch (final Exception e) {
                Logger.error(TAG, "Exception = " + e);
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Access method to read a file specified by it's absolute path as a string.
     *
     * @param file
     *            The path to the file.
     * @return A String containing the content of the file.
     */
    public static String readFile(final String file) {
        return Utils.readFile(new File(file));
    }

    /**
     * Access method to write a file.
     *
     * @param file
     *            The file to write to.
     * @param content
     *            The content of the file.
     */
    public static void writeFile(final File file, final String content) {
        BufferedWriter bw = null;
        try {
            // FileWriter truncates any existing content, so this replaces the file rather than
            // appending.
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(content);
        } catch (final Exception e) {
            Logger.error(TAG, "Exception = " + e);
        } finally {
            try {
                bw.close();
            } catch (final Exception e) {
                Logger.error(TAG, "Exception = " + e);
            }
        }
    }

    /**
     * Access method to write a file specified by it's absolute path.
     *
     * @param file
     *            The path to the file.
     * @param content
     *            The content of the file.
     */
    public static void writeFile(final String file, final String content) {
        Utils.writeFile(new File(file), content);
    }

    /**
     * Method to remove a file.
     *
     * @param file
     *            The file to remove.
     */
    public static void removeFile(final File file) {
        file.delete();
    }

    /**
     * Method to rename a file.
     *
     * @param srcFile
     *            The file to be renamed.
     * @param destFile
     *            The destination file.
     */
    public static void moveFile(final File srcFile, final File destFile) {
        // The boolean result of renameTo is ignored, so a failed move is silent.
        srcFile.renameTo(destFile);
    }

    /**
     * Method to rename a file.
     *
     * @param srcFile
     *            The path to the file to be renamed.
     * @param destFile
     *            The path to the destination file.
     */
    public static void moveFile(final String srcFile, final String destFile) {
        Utils.moveFile(new File(srcFile), new File(destFile));
    }

    /**
     * Method to remove a file specified by it's absolute path.
     *
     * @param file
     *            The path to the file.
     */
    public static void removeFile(final String file) {
    	Logger.debug(TAG, "utils remove file " + file);
        File f = new File(file);
        if (f.exists()) {
            Utils.removeFile(f);
        } else {
        	Logger.debug(TAG, "file does not exist !");
        }
    }

    /**
     * Method to select a file from a directory based on priority and timestamp.
     * While the syntax of the file must be [prio]-[timestamp]
     *
     * @param directory
     *            The absolute path to the directory where to search
     * @param matching
     *            The suffix the file names must end with
     * @param minimumPrio
     *            The lowest priority a selected file may have
     * @return The file with the highest priority not below the given one and,
     *         among those, the earliest timestamp. Will return null if no
     *         appropriate file is found or a priority is undefined.
     */
    public static File selectFileWithPrioAndTimestampAboveGivenPrio(
            final String directory, final String matching, final String minimumPrio) {
        Date nextExec = null;
        File nextExecFile = null;

        // listFiles() returns null if the path is not a directory or cannot be read; that case
        // yields no file.
        final File[] files = new File(directory).listFiles();
        if (files == null) {
            return nextExecFile;
        }
        // An unknown minimumPrio gives -1, so the first matching file triggers the undefined
        // branch below and null is returned.
        int execPrio = getPriorityLevel(minimumPrio);
        for (final File f : files) {
            if (!f.isDirectory() && f.getName().endsWith(matching)) {
                // Extract the timestamp and priority from the file name
                final String[] filenameParts = dashSeparatedToArray(f.getName());
                final int filePriority = getPriorityLevel(filenameParts[FILENAME_PRIORITY_POS]);

                // Any matching file with an unknown priority aborts the whole search and returns
                // null, even if a valid candidate was already found.
                if (filePriority < 0 || execPrio < 0) {
                    // undefined priority, SAFETY FIRST
                    nextExecFile = null;
                    break;
                }
                // A strictly higher priority always wins, whatever its timestamp, and raises the
                // bar for later files. For example, with minimumPrio "normalprio", "lowprio-5" is
                // skipped, "normalprio-50" is taken, then "highprio-900" replaces it.
                if (filePriority > execPrio) {
                    // The second dash-separated part must parse as a long (epoch milliseconds);
                    // otherwise NumberFormatException propagates to the caller.
                    nextExec = new Date(Long.parseLong(filenameParts[FILENAME_TIMESTAMP_POS]));
                    execPrio = filePriority;
                    nextExecFile = f;
	} else if (filePriority == execPrio) {
                    final Date fileTime = new Date(Long.parseLong(filenameParts[FILENAME_TIMESTAMP_POS]));
                    // Among equal priorities the earliest timestamp wins; on a tie the file listed
                    // first is kept.
                    if (nextExec == null || fileTime.before(nextExec)) {
                        nextExec = fileTime;
                        nextExecFile = f;
                    }
                }
            }
        }
        return nextExecFile;
    }

    /**
     * Names are matched exactly and case-sensitively; anything else gives -1, which callers treat
     * as undefined. priority must not be null.
     */
    public static int getPriorityLevel(final String priority) {

        if (priority.equals("highprio")) {
            return HIGH_PRIO_INT;
        } else
        if (priority.equals("normalprio")) {
            return NORMAL_PRIO_INT;
        } else
        if (priority.equals("lowprio")) {
            return LOW_PRIO_INT;
        } else {
            return -1;
        }
    }

    /**
     * Method to select a file from a directory according to the matching string
     * in its filename.
     *
     * @param directory
     *            The absolute path to the directory where to search
     * @return the first file found in the given directory
     */
    public static File getNextFile(final String directory, final String matching) {
        File nextExecFile = null;
        final File[] files = new File(directory).listFiles();
        if (files == null) {
            return nextExecFile;
        }
        // listFiles() gives no guaranteed order, so "first" is whichever match the file system
        // lists first.
        for (final File f : files) {
            if (!f.isDirectory() && f.getName().endsWith(matching)) {
                nextExecFile = f;
                break;
            }
        }
        return nextExecFile;
    }

    /**
     * Method to get all files with specified extension under a directory,
     * except those under sub directory(ies).
     *
     * @param directory
     *            The directory path to get the files from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of files found.
     */
    public static List<File> getAllFiles(final String directory,
            final String extension) {
        return getAllFiles(new File(directory), extension);
    }

    /**
     * Method to get all files with specified extension under a directory except
     * those under sub directory(ies).
     *
     * @param directory
     *            The directory to get the files from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of files found.
     */
    public static List<File> getAllFiles(final File directory,
            final String extension) {
        final List<File> pFiles = new ArrayList<File>();
        final File[] files = directory.listFiles();
        if (files == null) {
            return pFiles;
        }

        for (final File file : files) {
            if (!file.isDirectory() && file.getName().endsWith(extension)) {
                pFiles.add(file);
            }
        }
        return pFiles;
    }

    /**
     * Method to get all files with specified extension under a directory, by
     * recursively diving into the sub-directories.
     *
     * @param directory
     *            The directory path to get the files from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of files found.
     */
    public static List<File> getAllFilesRecursively(final String directory,
            final String extension) {
        return getAllFilesRecursively(new File(directory), extension);
    }

    /**
     * Method to get all file names with specified extension under a directory,
     * by recursively diving into the sub-directories.
     *
     * @param directory
     *            The directory path to get the files' name from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of file names found.
     */
    public static List<String> getAllFileNamesRecursively(
            final String directory, final String extension) {
        return getAllFileNamesRecursively(new File(directory), extension);
    }

    /**
     * Method to get all files with specified extension under a directory, by
     * recursively diving into the sub-directories.
     *
     * @param directory
     *            The directory to get the files from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of files found.
     */
    private static List<File> getAllFilesRecursively(final File directory,
            final String extension) {
        final List<File> pFiles = new ArrayList<File>();
        final File[] files = directory.listFiles();
        if (files == null) {
            return pFiles;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are searched depth-first whatever their own names; only regular
                // files are filtered by extension.
                pFiles.addAll(getAllFilesRecursively(file, extension));
            } else {
                if (file.getName().endsWith(extension)) {
                    pFiles.add(file);
                }
            }
        }
        return pFiles;
    }

    /**
     * Method to get the name of all files with specified extension under a
     * directory, by recursively diving into the sub-directories.
     *
     * @param directory
     *            The directory to get the files's name from.
     * @param extension
     *            The extension the files will be filtered upon.
     *
     * @return The list of file names found.
     */
    private static List<String> getAllFileNamesRecursively(
            final File directory, final String extension) {
        final List<String> pFileNames = new ArrayList<String>();
        final File[] files = directory.listFiles();
        if (files == null) {
            return pFileNames;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                pFileNames.addAll(getAllFileNamesRecursively(file, extension));
            } else {
                if (file.getName().endsWith(extension)) {
                    // Absolute paths are collected, not bare names.
                    pFileNames.add(file.getAbsolutePath());
                }
            }
        }
        return pFileNames;
    }

    /**
     * Method to split the a string of : separated values into an array.
     *
     * @return The array which contains the string parts.
     */
    static String[] collanSeparatedToArray(final String text) {
        if (text != null) {
            // String.split drops trailing empty parts, so "a:b:" gives two elements, while "a::b"
            // keeps an empty middle one.
            final String[] list = text.trim().split(":");
            for (int i = 0; i < list.length; i++) {
                list[i] = list[i].trim();
            }
            return list;
        }
        return null;
    }

    public static String[] dotSeparatedToArray(final String text) {
        if (text != null) {
            final String[] list = text.trim().split("\\.");
            for (int i = 0; i < list.length; i++) {
                list[i] = list[i].trim();
            }
            return list;
        }
        return null;
    }

    static String[] dashSeparatedToArray(final String text) {
        if (text != null) {
            // Hyphens inside a part cannot be escaped; "highprio-100-x" gives three parts.
            final String[] list = text.trim().split("-");
            for (int i = 0; i < list.length; i++) {
                list[i] = list[i].trim();
            }
            return list;
        }
        return null;
    }

    /**
     * Children are deleted before the folder itself because File.delete fails on a non-empty
     * directory. The result reflects only the top folder's deletion.
     */
    public static boolean removeFolder(final File folder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // listFiles() returns null for plain files and on I/O errors
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        removeFolder(files[i]);
                    } else {
                        removeFile(files[i]);
                    }
                }
            }
        }
        return folder.delete();
    }

    /**
     * Empties the folder but leaves the folder itself in place.
     */
    public static void removeFilesInFolder(final File folder) {
        if (folder.exists()) {
            final File[] files = folder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        removeFolder(files[i]);
                    } else {
                        removeFile(files[i]);
                    }
                }
            }
        }
    }

    public static boolean removeFolder(String folder) {
        return removeFolder(new File(folder));
    }

    public static String getHostName(String designationUrl) {
        return Uri.parse(designationUrl).getHost();
    }

    /**
     * Method to return a Web Runtime package name from a URL (packaging URL for
     * example).
     *
     * @param url
     *            The URL to derive the package name from.
     *
     * @return The derived package name from the given URL.
     */
    public static String formPackageNameFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        String domain = "";
        // Each pass moves the last host label to the front, reversing the label order.
        for (int s = host.lastIndexOf('.'); s != -1; s = host.lastIndexOf('.')) {
            domain = domain + host.substring(s + 1) + ".";
            host = host.substring(0, s);
        }
        domain = domain + host;
        // The leading '/' of the path becomes the '.' that joins it to the reversed host; a
        // trailing '/' leaves a trailing dot.
        domain = domain + path.replace("/", ".");
        return domain;
    }

    public static String getMD5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes differently
            // if that charset changes.
            md.update(input.getBytes());
            byte[] hash = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                // Bytes below 0x10 are zero-padded so the result is always 32 hex characters; ""
                // is returned only on failure.
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return "";
    }

    /**
     * Matches simple names of the boxed wrapper types, case-sensitively; String is not included.
     */
    public static boolean isPrimitiveType(String type) {
        return (type.equals("Boolean") || type.equals("Integer")
                || type.equals("Long") || type.equals("Byte")
                || type.equals("Short") || type.equals("Character")
                || type.equals("Float") || type.equals("Double"));
    }

    /**
     * Method to translate an object into a specified type.
     *
     * @param object
     *            The object to translate.
     *
     * @param type
     *            The type of the translated object.
     *
     * @return The object in the specified type.
     */
    public static Object translateObject(Object object, Type type) {
        if (object == null) {
            return null;
        }

        // Objects are converted by a round trip through JSON, so only what Gson serializes
        // survives into the target type.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().disableHtmlEscaping().create();
        String json = gson.toJson(object);
        return gson.fromJson(json, type);
    }

    /**
     * Method to translate an object to a Map.
     *
     * @param object
     *            The object to translate.
     *
     * @return The object in the Map format.
     */
    public static Map<String, Object> createMapObject(Object object) {
        if (object == null) {
            return null;
        }

        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        return (Map<String, Object>) Utils.translateObject(object, type);
    }

    /**
     * Method to translate an object to a List.
     *
     * @param object
     *            The object to translate.
     *
     * @return The object in the List format.
     */
    public static List<Object> createListObject(Object object) {
        if (object == null) {
            return null;
        }

        Type type = new TypeToken<List<Object>>() {
        }.getType();
        return (List<Object>) Utils.translateObject(object, type);
    }

    public static byte[] getTheByteArrayFromFile(String path) {
        File file = new File(path);
        // The second argument true limits each permission change to the owner. The results are
        // ignored, so reading proceeds even if a change fails.
        file.setReadable(true, true);
        file.setExecutable(true, true);
        file.setWritable(true, true);
        return getByteArray(file);
    }

    public static byte[] getByteArray(File file) {
        // Returns null only if the file cannot be opened. A read error midway returns the bytes
        // read so far, and an empty file gives an empty array.
        byte[] byteArray = null;
        ByteArrayOutputStream baos = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (baos != null) {
            byteArray = baos.toByteArray();
        }
        return byteArray;
    }

    /**
     * A superset of isPrimitiveType that adds String, Date, JsonObject and the listed array forms,
     * matched by exact name.
     */
    public static boolean isBasicType(String type) {
        return (type.equals("Boolean") || type.equals("Integer")
                || type.equals("Long") || type.equals("Byte")
                || type.equals("Short") || type.equals("Character")
                || type.equals("Float") || type.equals("Double")
                || type.equals("String") || type.equals("Date") || type.equals("JsonObject")
                || type.equals("Integer[]") || type.equals("Long[]")
                || type.equals("Byte[]") || type.equals("Short[]")
                || type.equals("Character[]") || type.equals("Float[]")
                || type.equals("Double[]") || type.equals("String[]")
                || type.equals("Date[]") || type.equals("JsonObject[]"));
    }

    public static class InRange {

        /**
         * Two elements form an inclusive range, so {1, 5} accepts 1 through 5, and a null bound
         * gives false. One element means an exact match, and any other length gives false. value
         * must not be null.
         */
        public static <T extends Comparable<T>> boolean check(T[] range, T value) {

            boolean isInRange = false;
            if (range.length == 2) {
                isInRange = range[0] != null && range[1] != null
                        && value.compareTo(range[0]) >= 0
                        && value.compareTo(range[1]) <= 0;
            } else if (range.length == 1) {
                isInRange = value.compareTo(range[0]) == 0;
            }
            return isInRange;
        }
    }
}

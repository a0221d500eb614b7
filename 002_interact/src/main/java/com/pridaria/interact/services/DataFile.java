package com.pridaria.interact.services;

import com.pridaria.interact.logging.InteractLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataFile class is to write the data into a flat file.
 */
public class DataFile {

    /** The Constant DEFAULT_UNICODE_ENCODING. */
    public static final String DEFAULT_UNICODE_ENCODING = "UTF-8";

    /** The Constant DEFAULT_UNICODE_ENCODING_FOR_SQLSVR. */
    public static final String DEFAULT_UNICODE_ENCODING_FOR_SQLSVR = "UTF-16LE";

    /** The logger. */
    private static InteractLogger logger = InteractLogger.getLogger(DataFile.class);

    /** The file path. */
    private String filePath;

    /** The file name. */
    private String fileName;

    /** The file channel. */
    private FileChannel fileChannel;

    /** The number of rows. */
    private AtomicInteger numberOfRows;

    /**
     * Instantiates a new data file.
     * 
     * @param filePath
     *            file path
     * @param fileName
     *            file name
     * @param alreadyExist
     *            already exist
     * @throws IOException
     *             IO exception
     */
    public DataFile(String filePath, String fileName, boolean alreadyExist) throws IOException {

        this.filePath = filePath;
        this.fileName = fileName;

        // An existing file only gets its line count restored. No channel is opened, so addRow and
        // closeChannel would fail on a null channel.
        if (alreadyExist) {
            this.numberOfRows = new AtomicInteger(FileSystemUtil.countNumberOfLines(filePath, fileName));
        }
        else {
            // A new file is created and opened for writing, and its row count starts at 0.
            FileOutputStream fileOutputStream = new FileOutputStream(
                    FileSystemUtil.createNewFile(filePath, fileName));
            fileChannel = fileOutputStream.getChannel();
            this.numberOfRows = new AtomicInteger(0);
        }
    }

    /**
     * Instantiates a new data file.
     * 
     * @param file
     *            file
     * @param alreadyExist
     *            already exist
     * @throws IOException
     *             IO exception
     */
    public DataFile(File file, boolean alreadyExist) throws IOException {
        this(file.getParent(), file.getName(), alreadyExist);
    }

    /**
     * Gets the file path.
     * 
     * @return the file path
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Gets the full file path.
     * 
     * @return the full file path
     */
    private String getFullFilePath() {
        return filePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + fileName;
    }

    /**
     * Gets the file name.
     * 
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets the file channel.
     * 
     * @return the file channel
     */
    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /**
     * Close channel.
     * 
     * @throws IOException
     *             IO exception
     */
    public void closeChannel() throws IOException {
        fileChannel.close();
    }

    /**
     * Adds the row.
     * 
     * @param data
     *            data
     * @param encoding
     *            encoding
     * @return the number of rows before this row was added
     * @throws IOException
     *             IO exception
     */
    public int addRow(String data, String encoding) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Write Data: [" + data + "] to file:" + getFullFilePath());
        }
        // Bytes are written exactly as encoded. No line separator is added, so data must carry its
        // own.
        byte[] contents = data.getBytes(encoding);
        ByteBuffer byteBuffer = ByteBuffer.allocate(contents.length);
        byteBuffer.put(contents).flip();
        // A single write call. The code does not loop over a partial write.
        fileChannel.write(byteBuffer);
        // Returns the count before this row, so the first row added returns 0.
        return numberOfRows.getAndIncrement();
    }

    /**
     * Gets the number of rows.
     * 
     * @return the number of rows
     */
    public int getNumberOfRows() {
        return numberOfRows.intValue();
    }
}

/*
 * Downloads one HTTP resource into a file in chunks, resumes from whatever is already on disk, and
 * reports progress to one listener that all tasks share. The constructor splits the address into
 * host and path and derives the file name. startDownload runs the task on its own thread: run()
 * opens the file and checks free space, then downloadLoop() requests one byte range per pass. A
 * static flag lets startDownload start a thread only while no other task's thread is active; run()
 * clears it and calls TaskManager.startNext() when it ends. Both loops read the state byte, so any
 * state other than 1 stops the transfer after the current read.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class DownloadTask implements Runnable
{
	private OutputStream output;
	private FileConnection file;
	private HttpConnection connection;
	
	/**
	 * Bytes requested per pass: 1024*300 = 307200, so the first range is bytes=0-307199.
	 */
	private long chunkSize = 1024*300 ;
	
	private String host;
	private String path;
	
	private byte[] buffer;
	/**
	 * Status code: 0 waiting, 1 running, -1 suspended, 2 complete, -2 error, matching getStateName
	 * and the values setState accepts.
	 */
	private byte state;
	/**
	 * Bytes held in the target file; run() seeds it from the existing file size to resume, and
	 * each pass resets it to the file size after flushing.
	 */
	private long downloaded;
	/**
	 * Stays -1 until the first response supplies its Content-Range total or its content length.
	 */
	private long totalSize;
	/**
	 * Rate of the current pass in hundredths of a kilobyte per second; it is reset to 0 at the
	 * start of each pass and when run() ends.
	 */
	private int speed;
	private String dir;
	private String fileName;
	private String address;
	private String idKey;
	private byte priority;
	private byte kind;
	private String taskId;
	private long startTime;
	private long checkpoint;
	Thread thread;
	/**
	 * Shared by every task; each callback is skipped while it is null.
	 */
	private static DownloadListener listener;
	/**
	 * True while a thread started by startDownload is inside run(); shared by all tasks.
	 */
	private static boolean started;
	/**
	 * Free bytes on the target volume minus a 1 MB reserve, measured once per run.
	 */
	private long availableSpace;
	/**
	 * Consecutive failed passes after which downloadLoop gives up and marks the task as an error.
	 */
	private static int maxRetries = 5;
	/**
	 * Milliseconds slept after each failed pass before the next attempt.
	 */
	private long retryDelay;
	/**
	 * Size of each read from the response stream.
	 */
	private int bufferSize;

	public DownloadTask(String url, String dir, final String filename, final String idKey, final byte kind, final String taskId) {
        this.thread = null;
        this.idKey = "TTPOD_ID";
        this.priority = 0;
        this.kind = 0;
        this.taskId = "TTPOD_TaskID";
        this.startTime = 0L;
        this.checkpoint = 0L;
        this.retryDelay = 5000L;
        this.bufferSize = 10240;
        this.speed = 0;
        this.totalSize = -1L;
        if (idKey != null) {
            this.idKey = idKey;
        }
        if (taskId != null) {
            this.taskId = taskId;
        }
        this.kind = kind;
        url = url.trim();
        if (dir == null) {
            dir = new StringBuffer(String.valueOf(Settings.rootPath)).append("music/").toString();
        }
        final String dirPath = dir.trim();
        if (url.startsWith("http://")) {
            url = url.substring(7);
            this.address = url;
            // For example host.example/a/song.mp3 gives host host.example and path a/song.mp3, the
            // path without its leading slash.
            final int index = url.indexOf('/');
            if (index >= 0) {
                this.host = url.substring(0, index);
                this.path = url.substring(index + 1);
            }
        }
        else {
            this.address = url;
            final int index = url.indexOf('/');
            if (index >= 0) {
                this.host = url.substring(0, index);
                this.path = url.substring(index + 1);
            }
        }
        this.dir = dirPath;
        // The extension starts at the last dot of the whole address and is cut to four characters,
        // so .mp3?id=7 becomes .mp3; it is used only when a file name is given.
        String extension = url.substring(url.lastIndexOf('.'));
        if (extension != null && extension.length() > 4) {
            extension = extension.substring(0, 4);
        }
        if (filename != null) {
            this.fileName = new StringBuffer(String.valueOf(filename.trim())).append(extension).toString();
        }
        else {
            // Without a given name the file takes the last path segment as it stands, query
            // included.
            this.fileName = url.substring(url.lastIndexOf('/') + 1);
        }
        this.state = 0;
        this.totalSize = -1L;
        this.downloaded = 0L;
    }

	public final DownloadRecord createRecord(){
	      return new DownloadRecord(this);
	}
	public static void setListener(final DownloadListener listener) {
        DownloadTask.listener = listener;
    }

	public final byte getKind() {
        return this.kind;
    }
	public final long getStartTime() {
        return this.startTime;
    }
	public final String getIdKey() {
        return this.idKey;
    }
	public final byte getPriority() {
        return this.priority;
    }
	public final void setPriority(final byte priority) {
        this.priority = priority;
    }
	public final String getTaskId() {
        return this.taskId;
    }
    public final long getDownloaded() {
        return this.downloaded;
    }
    
	/**
	 * Appends the same four-character extension the constructor derives, so a name passed with its
	 * own extension ends up with two.
	 */
	public final void setFileName(final String name) {
        String extension;
        if ((extension = this.address.substring(this.address.lastIndexOf('.'))) != null && extension.length() > 4) {
            extension = extension.substring(0, 4);
        }
        this.fileName = new StringBuffer(String.valueOf(name)).append(extension).toString();
    }
	
	public final String getAddress() {
        return this.address;
    }
	
	public final long getTotalSize() {
        return this.totalSize;
    }
	public final byte getState() {
        return this.state;
    }
    /**
     * Returns null for a state outside the five known codes.
     */
    public final String getStateName() {
        String text = null;
        switch (this.state) {
            case 0: {
                text = "Wait";
                break;
            }
            case 1: {
                text = "Run";
                break;
            }
            case -1: {
                text = "Suspended";
                break;
            }
            case 2: {
                text = "Complete";
                break;
            }
            case -2: {
                text = "Error";
                break;
            }
        }
        return text;
    }
    public final String getDir() {
        return this.dir;
    }
	
	public final String getFileName() {
        return this.fileName;
    }
	
	/**
	 * A task whose taskId is blank or the default marker is matched by address, any other by
	 * taskId; the choice follows this task's id only, and o must be a DownloadTask because it is
	 * cast directly.
	 */
	public final boolean equals(Object o) {
	    if (this.matchesByAddress()) {
	         if (this.address.equals(((DownloadTask)o).address)) {
	            return true;
	          }
	         else {
	             return false;
	         }
	    }
	    else if (this.taskId.equals(((DownloadTask) o).taskId)) {
            return true;
          }
        else {
            return false;
        }
    }
    
    /**
     * Prints speed as kilobytes with one decimal: 1234 gives 12.3k/s, 45 gives 0.4k/s, and
     * anything below 10 gives 0k/s.
     */
    public final String getSpeedText() {
        if (this.speed / 100 > 0) {
            return new StringBuffer(String.valueOf(this.speed / 100)).append(".").append(this.speed % 100 / 10).append("k/s").toString();
        }
        if (this.speed / 100 == 0 && this.speed % 100 / 10 > 0) {
            return new StringBuffer("0.").append(this.speed % 100 / 10).append("k/s").toString();
        }
        return "0k/s";
    }
    
	/**
	 * True when taskId carries no real id: null, blank, or still the constructor's default marker.
	 */
	private boolean matchesByAddress() {
	    return this.taskId == null || this.taskId.trim().length() <= 0 || this.taskId.equals("TTPOD_TaskID");
	}

	public final int hashCode() {
        // Hashes what equals compares.
        if (this.matchesByAddress()) {
            return this.address.hashCode();
        }
        return this.taskId.hashCode();
    }
	final void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }
	/**
	 * Rejects any code outside 1, 2, 0, -1 and -2 with an IllegalArgumentException.
	 */
	final void setState(final byte state) {
        if (state != 1 && state != 2 && state != 0 && state != -1 && state != -2) {
            throw new IllegalArgumentException("Error state!");
        }
        this.state = state;
    }
	final long getCheckpoint() {
        return this.checkpoint;
    }
	final void setCheckpoint(final long checkpoint) {
        this.checkpoint = checkpoint;
    }
	final void setDownloaded(final long downloaded) {
        this.downloaded = downloaded;
    }
	
	/**
	 * Starts a thread only for a running task and only when no other task's thread is active;
	 * otherwise the call does nothing.
	 */
	final void startDownload() {
        if (!DownloadTask.started && this.state == 1) {
            DownloadTask.started = true;
            (this.thread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
            this.thread.start();
        }
    }

	
	/**
	 * Prepares the file, then transfers until the state leaves 1; even when the task was not
	 * running it releases the shared start flag and hands over to TaskManager.startNext().
	 */
	public final synchronized void run() {
        if (this.state == 1)
        {
        	// startTime is kept from the first run, so a resumed task keeps its original start.
        	if (startTime == 0L)
        	{
        		startTime = System.currentTimeMillis();
        	}
        	speed = 0;
            // Every failure and early outcome in this block moves state away from 1, so
            // downloadLoop then returns at once.
            prepare: {
                try {
                    FileManager.makeDirs(this.dir);
                    final FileConnection fileConnection = (FileConnection)Connector.open(this.dir);
                    this.file = (FileConnection)Connector.open(new StringBuffer(String.valueOf(this.dir)).append(this.fileName).toString());
                    // An existing file is resumed: its size becomes the downloaded count and new
                    // bytes are appended from that offset.
                    if (this.file.exists()) {
                        this.downloaded = this.file.fileSize();
                        this.output = this.file.openOutputStream(this.downloaded);
                    }
                    else {
                        this.file.create();
                        this.downloaded = 0L;
                        this.output = this.file.openOutputStream();
                    }
                    // free space on the target volume, keeping 1 MB in reserve
                    this.availableSpace = fileConnection.totalSize() - fileConnection.usedSize() - 1048576L;
                    if (fileConnection != null) {
                        fileConnection.close();
                    }
                }
                catch (Exception e) {
                    // A failure to create the directories or open the file marks the task as an
                    // error and closes whatever was opened; break prepare skips the size checks
                    // below.
                    this.createRecord().onError();
                    this.state = -2;
                    if (DownloadTask.listener != null) {
                        DownloadTask.listener.onError(this);
                    }
                    if (this.output != null) {
                        try {
                            this.output.close();
                            this.output = null;
                        }
                        catch (Exception ignored) {}
                    }
                    if (this.file != null) {
                        try {
                            this.file.close();
                            this.file = null;
                        }
                        catch (Exception ignored) {}
                    }
                    break prepare;
                }
                // A known size already reached on disk means the file is complete without any
                // request.
                if (this.totalSize > 0L && this.downloaded > 0L && this.totalSize <= this.downloaded) {
                    this.state = 2;
                    this.createRecord().onComplete(false);
                    if (DownloadTask.listener != null) {
                        DownloadTask.listener.onEvent(5, this);
                    }
                    try {
                        if (this.output != null) {
                            this.output.close();
                            this.output = null;
                        }
                        if (this.file != null) {
                            this.file.close();
                            this.file = null;
                        }
                    }
                    catch (Exception ignored) {}
                }
                // Otherwise the remaining bytes must fit in the free space, which already excludes
                // the 1 MB reserve.
                else if (this.totalSize > 0L && this.totalSize - this.downloaded >= this.availableSpace) {
                    // For example a total of 5000000 with 1000000 on disk needs 4000000 more
                    // bytes, so with 3000000 free after the reserve the task fails here.
                    this.createRecord().onError();
                    this.state = -2;
                    if (DownloadTask.listener != null) {
                        DownloadTask.listener.onError(this);
                    }
                    try {
                        if (this.output != null) {
                            this.output.close();
                            this.output = null;
                        }
                        if (this.file != null) {
                            this.file.close();
                            this.file = null;
                        }
                    }
                    catch (Exception ignored) {}
                }
            }
            // Runs only while state is still 1; afterwards the stream and file are closed whatever
            // state the loop left.
            downloadLoop();
            try {
                if (this.output != null) {
                    this.output.close();
                    this.output = null;
                }
            }
            catch (Exception ignored) {}
            try {
                if (this.file != null) {
                    this.file.close();
                    this.file = null;
                }
            }
            catch (Exception ignored) {}
        }
        // Cleared here so the next task's startDownload can start a thread.
        started = false;
        speed = 0;
        TaskManager.startNext();
    }

	/**
	 * Each pass requests one byte range, appends the response to the file and updates counts,
	 * speed and listeners; a pass that leaves the file at least totalSize long marks completion. A
	 * failed pass is retried after retryDelay, and maxRetries failures in a row end the task with
	 * an error.
	 */
	private void downloadLoop() {
		int tryCount = 0;
        while (this.state == 1) {
            try {
                // request the next chunk of the file
                String range;
                // While the size is unknown the range starts from zero; the response then supplies
                // the total.
                if (this.totalSize <= 0L) {
                    range = new StringBuffer("bytes=0-").append(this.chunkSize - 1L).toString();
                }
                else if (this.downloaded + this.chunkSize <= this.totalSize) {
                    range = new StringBuffer("bytes=").append(this.downloaded).append("-").append(this.downloaded + this.chunkSize - 1L).toString();
                }
                else {
                    range = new StringBuffer("bytes=").append(this.downloaded).append("-").toString();
                }
                speed = 0;
                final long passStart = System.currentTimeMillis();
                int bytes = 0;
                // If no connection is returned, the server answered with an error, and the pass
                // fails as any other does.
                this.connection = HttpUtil.openConnection(this.path, this.host, null, range);
                if (this.connection != null) {
                    int length = 0;
                    if (this.totalSize <= 0L) {
                    	final String contentRange = this.connection.getHeaderField("Content-Range");
                        if (contentRange != null) {
                            final int index = contentRange.indexOf('/');
                            // Takes the total after the slash, so bytes 0-307199/4500000 gives
                            // 4500000.
                            this.totalSize = Long.parseLong(contentRange.substring(index + 1));
                        }
                        else {
                            // Without Content-Range the response length becomes the total.
                            this.totalSize = this.connection.getLength();
                        }
                    }
                    final InputStream inputStream = this.connection.openInputStream();
                    // A fresh buffer per pass; each full read swaps in a new one after writing.
                    this.buffer = new byte[this.bufferSize];
                    // The state check lets a suspend or error end the pass after the current read.
                    while (this.state == 1 && (length = inputStream.read(this.buffer)) > 0) {
                    	if (length < buffer.length)
                    	{
                            output.write(buffer, 0, length);
                            this.downloaded += length;
                            bytes += length;
                            // Seconds since the pass began, raised to 1 so a pass in its first
                            // second does not divide by zero.
                            int seconds = (int)((System.currentTimeMillis() - passStart) / 1000L);
                            if (seconds == 0) {
                                seconds = 1;
                            }
                            // Hundredths of a kilobyte per second: 51200 bytes over 2 seconds give
                            // 51200*100/1024/2 = 2500, shown as 25.0k/s.
                            this.speed = bytes * 100 / 1024 / seconds;
                            // Event 1 reports progress after every read.
                            if (listener != null) {
                                listener.onEvent(1, this);
                            }
                    	}
                    	else 
                    	{
                    		// A full read writes the whole buffer and replaces it before the next
                    		// read.
                    		this.output.write(buffer);
                            this.downloaded += length;
                            buffer = null;
                            buffer = new byte[this.bufferSize];
                           bytes += length;
                           int seconds = (int)((System.currentTimeMillis() - passStart) / 1000L);
                           if (seconds == 0) {
                                seconds = 1;
                            }
                             this.speed = bytes * 100 / 1024 / seconds;
                             if (DownloadTask.listener != null) {
                                  DownloadTask.listener.onEvent(1, this);
                            }
                    	}
                    }
                    // Re-reading the file size, once the written bytes are flushed, keeps the count
                    // matched to what is actually on disk.
                    this.output.flush();
                    this.downloaded = this.file.fileSize();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (Exception ignored) {}
                    }
                    // Completion is judged on the size on disk; setting state 2 also ends the
                    // outer loop.
                    if (this.downloaded >= this.totalSize) {
                        this.state = 2;
                        this.createRecord().onComplete(false);
                        if (DownloadTask.listener != null) {
                            DownloadTask.listener.onEvent(5, this);
                        }
                    }
                    // Only failures in a row count toward maxRetries, since any successful pass
                    // resets the count.
                    tryCount = 0;
                }
                else {
                    throw new Exception(new StringBuffer("no connection for ").append(range).toString());
                }
            }
            catch (Exception e) {
            	e.printStackTrace();
                Logger.log(new StringBuffer("download--->getwebmessage:").append(e.getMessage()).toString(), false);
                // A pass cut short by a state change is neither retried nor counted.
                if (this.state == 1) {
                    try {
                    	// Each failure waits retryDelay before counting, so with 5000 ms and five
                    	// retries the fifth failure in a row, after about 25 seconds of waiting,
                    	// sends message 23 and sets state -2.
                    	Thread.sleep(retryDelay);
                        if (++tryCount >= DownloadTask.maxRetries) {
                            tryCount = 0;
                            if (DownloadTask.listener != null) {
                                DownloadTask.listener.onMessage(23, this);
                            }
                            this.createRecord().onError();
                            this.state = -2;
                        }
                    }
                    catch (InterruptedException ignored) {}
                }
             }
            finally {
                try {
                    // The connection is closed after every pass, successful or not, so each range
                    // opens a new one.
                    if (this.connection != null) {
                        this.connection.close();
                        this.connection = null;
                    }
                }
                catch (Exception ignored) {}
                try {
                	// A one-millisecond pause between passes.
                	Thread.sleep(1L);
                }
                catch (Exception ignored) {}
            }
        }
    }
}

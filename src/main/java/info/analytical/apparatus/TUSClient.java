/*
 * Uploads a local file to a server in resumable chunks over HTTP, using Offset and Final-Length
 * headers. create POSTs the file's final length and type metadata to the create URL and returns
 * the Location the server assigns. upload asks the server with a HEAD request how many bytes it
 * already holds, then calls uploadChunk repeatedly, each call PUTting up to one MiB read from the
 * file at the current offset. Each request builds its own DefaultHttpClient and shuts it down once
 * the response arrives, so no connection state is shared between calls.
 */
package info.analytical.apparatus;

import android.util.Log;

import java.io.EOFException;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class TUSClient {
    private TUSClient() {}

    /**
     * Upper bound on one PUT body; for example, a 2,500,000-byte file goes up as chunks of
     * 1,048,576, 1,048,576 and 402,848 bytes.
     */
    private static final int MAX_BUFFER_SIZE	= 1024*1024;  // max chunk size

    static final String TAG = "TUSClient";

    /**
     * Returns the Location header of a 201 response, or "err" for any other status or any
     * exception, including a 201 that has no Location header.
     */
    public static String create(ApparatusService.QueuedFile qf) {
        int size = (int) qf.getFileLength();
        Log.v(TAG, "create file-length:" + size);
        Log.v(TAG, "create url: " + qf.getCreateURL());

        String value = "err";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost (qf.getCreateURL() + "/files/");
            httppost.addHeader("Final-Length",""+size);            
            httppost.addHeader("Auth-Token",qf.getAuthToken());
            httppost.addHeader("X-File-Type",qf.getFileType());
            httppost.addHeader("X-File-Format",qf.getFileFormat());

            HttpResponse response = httpclient.execute(httppost);
            httpclient.getConnectionManager().shutdown();

            if (response.getStatusLine().getStatusCode()==201) {
                Header loc = response.getFirstHeader("Location");
                value = loc.getValue();
                Log.d(TAG, "got location:" + value);
            }
        } catch (Exception e) {
            Log.e(TAG, "caught: " + e + "in create(" + qf.getFilePath() + ")");
        }
        return value;
    }

    /**
     * Sends a HEAD to the file URL and parses its Offset header as a decimal int. It returns -1
     * for a status other than 200 or 201, or when the header is missing or not a number, since
     * those throw and are caught.
     */
    public static int getAlreadyUploadedOffset(ApparatusService.QueuedFile qf) {
            int offset = -1;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpHead httphead = new HttpHead ( qf.getUrl() );
            HttpResponse response = httpclient.execute(httphead);
            httpclient.getConnectionManager().shutdown();

            if ( response.getStatusLine().getStatusCode()==201 ||  response.getStatusLine().getStatusCode()==200) {
              Header loc = response.getFirstHeader("Offset");
              String offset_str = loc.getValue();
              offset=Integer.parseInt(offset_str, 10);
              Log.d(TAG, "got offset:" + offset_str);
            } else {
              Log.e(TAG, "Got unexpected status from getAlreadyUploadedOffset: status "  + response.getStatusLine().getStatusCode() );
            }
        } catch (Exception e) {
            Log.e(TAG, "caught: " + e + "in getAlreadyUploadedOffset(" + qf.getUrl() + ")");
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return offset;
    }

    /**
     * Returns total_size when every chunk is accepted; otherwise it returns the offset reached
     * before the failing chunk, so the caller can tell how far the server got.
     */
    public static int upload(ApparatusService.QueuedFile qf) {
        int total_size = (int) qf.getFileLength();
        int offset;

        // get the offset from the server for the upload; when it is unknown (-1), start from 0, as
        // uploadChunk does.
        offset = Math.max(getAlreadyUploadedOffset(qf), 0);
        Log.d(TAG, "Offset returned as " + offset + " with total size at " + total_size );

        // Example: total 2,500,000 with server offset 1,048,576 needs two chunks, of 1,048,576 and
        // then 402,848 bytes, ending at 2,500,000.
        while (offset < total_size) {
            int dataSize = uploadChunk(qf, total_size, offset);
            Log.d(TAG, "bytes uploaded returned as " + dataSize);

            // if any chunk returned failed
            if(dataSize < 1) {
                 Log.e(TAG, "uploadChunk returned:" + dataSize);
                 return offset;
            }

            offset = offset + dataSize; 
            Log.d(TAG, "Setting new offset as " + offset);
        }

        return total_size;
    }

    /**
     * Reads the bytes from offset up to last_offset into a buffer and PUTs them with headers that
     * repeat the offset and the final length. It returns the chunk length only on a 200 response
     * and -1 otherwise.
     */
    public static int uploadChunk(ApparatusService.QueuedFile qf, int total_size, int offset) {
        int last_offset;
        int data_chunk_size = -1;

        // checks
        if (offset < 0) offset = 0;

        // set data chunk size for upload
        last_offset = total_size;  // this is the last byte, or the end of the file. (off by 1)

        // Only a remainder larger than MAX_BUFFER_SIZE is cut short; for example, offset 0 of
        // 2,500,000 gives last_offset 1,048,576.
        if (total_size-offset > MAX_BUFFER_SIZE) {
            last_offset = offset + MAX_BUFFER_SIZE;
        }
            data_chunk_size = last_offset - offset;
        Log.v(TAG, "Start upload chunk process for file:" + qf.getFilePath() + " total-size:" + total_size + " offset:" + offset + " data chunk size: " + data_chunk_size);

        byte [] buf = new byte[data_chunk_size];

        // upload actual bytes
        try {
            HttpClient httpclient = new DefaultHttpClient();

            HttpPut httpput = new HttpPut ( qf.getUrl() );
            // The file is opened read-only for each chunk and closed by try-with-resources before
            // the request is sent.
            try (RandomAccessFile f = new RandomAccessFile(qf.getFilePath(), "r")) {

                f.skipBytes(offset);
                f.read(buf, 0, last_offset-offset);
            } catch (EOFException e) {
                Log.e(TAG, "EOFException while reading from:" + offset + " to:" + last_offset + " of file:" + qf.getFilePath());
                Log.e(TAG, Log.getStackTraceString(e));
            }

            httpput.setEntity(new ByteArrayEntity(buf));
            httpput.addHeader("Offset",""+offset);
            httpput.addHeader("Content-Type", "application/offset+octet-stream");
            httpput.addHeader("Final-Length",""+total_size);
            httpput.addHeader("X-File-Type",qf.getFileType());
            httpput.addHeader("X-File-Format",qf.getFileFormat());

            HttpResponse response = httpclient.execute(httpput);
            httpclient.getConnectionManager().shutdown();

            if (response.getStatusLine().getStatusCode()==200) {
                Log.e(TAG, " upload ok!");
                return (last_offset - offset);
            }
            else {
                // Error handling
                Log.e(TAG, " bad response code:" + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "caught: " + e + "in upload(" + qf.getFilePath() + "," + qf.getUrl() + ")");
        }

        return -1;
    }

}

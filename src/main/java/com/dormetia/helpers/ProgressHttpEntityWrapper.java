package com.dormetia.helpers;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an entity and reports, while it is written, the percentage of its bytes written so far.
 * 100 means the whole body has been sent; the server may still be working on it.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    public interface ProgressCallback {
        void progress(float percent);
    }

    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // getContentLength() is negative when the length is unknown. Then report() stays silent
        // and only finish() reports, giving 100.
        ProgressOutputStream progressOut = new ProgressOutputStream(out, getContentLength());
        super.writeTo(progressOut);
        // The flush comes before finish, so 100 is reported only after the bytes have been pushed
        // to the underlying stream.
        progressOut.flush();
        progressOut.finish();
    }

    private class ProgressOutputStream extends FilterOutputStream {

        private final long total;
        private long written;
        /**
         * Starts at -1 so the first write always reports, even when it rounds down to 0 percent.
         */
        private int lastReported = -1;

        ProgressOutputStream(OutputStream out, long total) {
            super(out);
            this.total = total;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
            report();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // FilterOutputStream's own array write goes byte by byte, so this override passes the
            // block on in one call and counts it once.
            written += len;
            report();
        }

        /**
         * An entity of unknown length reports 100 only once it has been written in full.
         */
        void finish() {
            if (lastReported < 100) {
                lastReported = 100;
                if (progressCallback != null)
                    progressCallback.progress(100f);
            }
        }

        // Reports only when the whole-number percentage changes, so the callback is not flooded.
        private void report() {
            if (total <= 0 || progressCallback == null)
                return;
            // The cap covers more bytes being written than the declared length. For example, 250
            // of 1000 bytes gives 25.0 and is reported as whole number 25.
            float percent = Math.min(100f, written * 100f / total);
            int whole = (int) percent;
            if (whole != lastReported) {
                lastReported = whole;
                progressCallback.progress(percent);
            }
        }
    }
}

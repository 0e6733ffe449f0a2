/*
 * Replaces the memory-mapped read with a positional file read, so that archive signature checks
 * can run under Robolectric. The bytes are passed straight to the digester.
 */
package android.util.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: Robolectric can't map an archive into memory, so its signed blocks are read through a channel. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(DataDigester digester, long offset, int size) throws Exception {
        // Reads through the file descriptor held in the real object's mFd field.
        FileChannel channel = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A positional read at mFilePosition plus offset, e.g. 1000 + 24 starts at byte 1024, and
        // it does not move the channel's own position.
        channel.read(buffer, ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset);
        // Flip so the digester sees the bytes just read, from 0 up to the count read.
        buffer.flip();
        digester.consume(buffer);
    }
}

/*
 * Native operations the allocator needs: setup, mapping flash per instance, size and page size,
 * and buffers over ranges.
 */
package com.welmerix.rubix.cache.flash;

import java.nio.ByteBuffer;

public interface INativeHelper {

    public void init();

    public ByteBuffer allocateByteBuffer(long offset, int length);

    public long getFlashSize();

    public int getPageSize();

    public boolean mmapFlash(String instanceId);

    public void unmapFlash();
}

/*
 * Preallocates a fixed set of NAL objects, each with its own large byte buffer, and puts all of
 * them in the free queue. The pending queue starts empty, and both queues are lock-free
 * ConcurrentLinkedQueues.
 */
package app.render;

import com.evvirex.cloudlarkxrkit.vrcontexts.NAL;

import java.util.concurrent.ConcurrentLinkedQueue;

// NAL 缓冲池：预先分配 100 个 NAL 对象，每个对象带 100000 字节的缓冲区
public class NalBufferPool {
    public final ConcurrentLinkedQueue<NAL> freeBuffers = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<NAL> pendingBuffers = new ConcurrentLinkedQueue<>();

    public NalBufferPool() {
        for (int i = 0; i < 100; i++) {
            NAL buffer = new NAL();
            buffer.buf = new byte[100000];
            freeBuffers.add(buffer);
        }
    }
}

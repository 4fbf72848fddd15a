package app.render;

import java.util.concurrent.atomic.AtomicLongArray;

// 包装一个长度为 4096 的原子 long 数组
public class LongSlotArray {
    /**
     * Holds 4096 slots, all zero at start; atomic access lets threads share them without locks.
     */
    public final AtomicLongArray timestamps = new AtomicLongArray(4096*1);
}
